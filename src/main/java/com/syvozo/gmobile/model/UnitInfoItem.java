/*
 * A plain pair of label text and value strings, set by the constructor.
 */
package com.syvozo.gmobile.model;

public class UnitInfoItem {

    public String text;
    public String value;

    public UnitInfoItem(String text, String value){
        this.text = text;
        this.value = value;
    }


}
