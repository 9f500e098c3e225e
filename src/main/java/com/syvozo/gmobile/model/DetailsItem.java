/*
 * A plain pair of name and value strings, set by the constructor.
 */
package com.syvozo.gmobile.model;

public class DetailsItem {

    public String name;
    public String value;

    public DetailsItem(String n, String v){
        name = n;
        value = v;
        }


}
