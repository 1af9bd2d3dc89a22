/*
 * Adapts a fixed array of IconItem entries to list rows that each show a text and an icon,
 * choosing the dark or light row layout from the theme string.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasarel.wifiinfo.MainActivity;
import com.quasarel.wifiinfo.R;

public class IconListAdapter extends BaseAdapter {
    private Context context;
    private IconItem[] items;
    private String theme;

    public IconListAdapter(Context context, IconItem[] items, String theme) {
        this.context = context;
        this.items = items;
        this.theme = theme;
    }

    @Override
    public IconItem getItem(int i) {
        return this.items[i];
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The text and icon are set on every call, so a recycled row never keeps the previous item's
     * content. Inflating with the parent and false gives the layout its parent's layout params
     * without attaching it.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (MainActivity.isDarkTheme(this.theme)) {
                rowView = layoutInflater.inflate(R.layout.support_dropdown_item_dark, viewGroup, false);
            } else {
                rowView = layoutInflater.inflate(R.layout.support_dropdown_item, viewGroup, false);
            }
        } else {
            rowView = view;
        }
        ((TextView) rowView.findViewById(R.id.text1)).setText(this.items[i].textResId);
        ((ImageView) rowView.findViewById(R.id.icon1)).setImageResource(this.items[i].iconResId);
        return rowView;
    }
}
