/*
 * Receives the integer position of an item that was clicked.
 */
package com.syvozo.gmobile.util;

public interface OnItemClickListener {
    public void onItemClicked(int position);
}
