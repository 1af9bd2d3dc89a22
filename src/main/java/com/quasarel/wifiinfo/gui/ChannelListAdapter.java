/*
 * Binds one list row per channel of the selected Wi-Fi band, showing the channel number and a
 * rating label and colour derived from the HitCounter count at the same index. The band is read
 * live from the two radio buttons on every getView call, so rows follow the current selection
 * without rebuilding the adapter. getItem, getCount and getView all read the items field, which
 * setItems can swap out.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quasarel.wifiinfo.R;

import java.util.ArrayList;
import java.util.Locale;

import app.diagnostics.HitCounter;

public class ChannelListAdapter extends ArrayAdapter<HitCounter> {
    private Context context;
    private ArrayList<HitCounter> items;
    private RadioButton radio5GHz;
    private RadioButton radio6GHz;
    /**
     * When true and the 2.4 GHz band is selected, getView hides the rating of every channel except
     * 1, 6 and 11.
     */
    private boolean onlyNonOverlapping;
    private String theme;

    private class ChannelRowHolder {
        TextView channelText;
        TextView ratingText;
    }

    public ChannelListAdapter(Context context, int resource, ArrayList<HitCounter> items, String theme, boolean onlyNonOverlapping, RadioButton radio5GHz, RadioButton radio6GHz) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.theme = theme;
        this.onlyNonOverlapping = onlyNonOverlapping;
        this.radio5GHz = radio5GHz;
        this.radio6GHz = radio6GHz;
    }

    @Override
    public HitCounter getItem(int i) {
        return this.items.get(i);
    }

    /**
     * Replaces only this field, which getItem, getCount and getView read. It does not call
     * notifyDataSetChanged, so the list view redraws with the new data only when something else
     * triggers it.
     */
    public void setItems(ArrayList<HitCounter> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ChannelRowHolder holder;
        // A new view stores its holder as its tag, so a recycled view reuses the two TextViews
        // without calling findViewById again.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (this.theme.equals("dark")) {
                view = layoutInflater.inflate(R.layout.channel_rating_row_dark, null);
            } else {
                view = layoutInflater.inflate(R.layout.channel_rating_row, null);
            }
            holder = new ChannelRowHolder();
            holder.channelText = (TextView) view.findViewById(R.id.channel_text);
            holder.ratingText = (TextView) view.findViewById(R.id.channel_rating);
            view.setTag(holder);
        } else {
            holder = (ChannelRowHolder) view.getTag();
        }
        // the channel number of the row depends on the selected band
        int channel = i + 1;
        // Default for the 5 GHz and 6 GHz bands is a three-digit number; 2.4 GHz switches to two
        // digits, so row 0 shows "01".
        String format = "%03d";
        if (this.radio5GHz.isChecked()) {
            Integer[] channels = NetworkMonitorTask.CHANNELS_5GHZ_PRIMARY;
            // Rows past the end of the primary 5 GHz channel table are returned without their text
            // being set.
            if (i >= channels.length) {
                return view;
            }
            channel = channels[i];
        } else if (!this.radio6GHz.isChecked()) {
            format = "%02d";
        } else {
            // 6 GHz rows are labelled only up to index 59. Later rows are returned without their
            // text being set.
            if (i > 59) {
                return view;
            }
            // Row 0 maps to channel 1, and each further row adds one CHANNEL_STEP_6GHZ.
            channel = NetworkMonitorTask.CHANNEL_STEP_6GHZ * i + 1;
        }
        holder.channelText.setText(String.format(Locale.US, format, channel));
        // The count for row i is used as is, so the items list must hold one entry per row in the
        // same order as the channel mapping above.
        int count = this.items.get(i).getCount();
        // rating from 0 to 10, lower with more networks on the channel
        int rating = 10 - (count > 10 ? 10 : count);
        String ratingLabel;
        int color;
        // Counts map to labels as follows: 0 to 2 gives excellent, 3 to 4 good, 5 to 6 average, 7
        // to 8 poor, and 9 or more very poor. For example, count 3 gives rating 7, which is good,
        // and count 12 is clamped to 10, giving rating 0, which is very poor.
        if (rating >= 8) {
            ratingLabel = this.context.getString(R.string.channel_rating_excellent);
            color = ContextCompat.getColor(this.context, R.color.channel_rating_excellent);
        } else if (rating >= 6) {
            ratingLabel = this.context.getString(R.string.channel_rating_good);
            color = ContextCompat.getColor(this.context, R.color.channel_rating_good);
        } else if (rating >= 4) {
            ratingLabel = this.context.getString(R.string.channel_rating_average);
            color = ContextCompat.getColor(this.context, R.color.channel_rating_average);
        } else if (rating >= 2) {
            ratingLabel = this.context.getString(R.string.channel_rating_poor);
            color = ContextCompat.getColor(this.context, R.color.channel_rating_poor);
        } else {
            ratingLabel = this.context.getString(R.string.channel_rating_very_poor);
            color = ContextCompat.getColor(this.context, R.color.channel_rating_very_poor);
        }
        holder.ratingText.setText(ratingLabel);
        holder.ratingText.setTextColor(color);
        // on 2.4 GHz the rating can be limited to the non-overlapping channels 1, 6 and 11
        if (!this.radio5GHz.isChecked() && !this.radio6GHz.isChecked() && this.onlyNonOverlapping && channel != 1 && channel != 6 && channel != 11) {
            // Alpha 0 hides the label but keeps its space, so the row layout does not shift.
            holder.ratingText.setAlpha(0.0f);
            return view;
        }
        // Restores visibility, because a recycled view may still carry alpha 0 from a hidden
        // channel row.
        holder.ratingText.setAlpha(1.0f);
        return view;
    }
}
