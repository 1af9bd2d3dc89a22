/*
 * Pairs a string resource id with a drawable resource id for one IconListAdapter row.
 */
package com.quasarel.wifiinfo.gui;

public class IconItem {
    public int textResId;
    public int iconResId;

    public IconItem(int textResId, int iconResId) {
        this.textResId = textResId;
        this.iconResId = iconResId;
    }
}
