package com.quasarel.wifiinfo.gui;

/**
 * Pairs a string resource id (textResId) with a drawable resource id (iconResId) for one
 * IconListAdapter row.
 */
public class IconItem {
    public int textResId;
    public int iconResId;

    public IconItem(int i, int i2) {
        this.textResId = i;
        this.iconResId = i2;
    }
}
