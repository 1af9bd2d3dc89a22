// Stand-in for de.mrapp.android.androidseekbarpreference.SeekBarPreference (Michael Rapp's
// AndroidSeekBarPreference): a dialog with a SeekBar that picks a whole value from min to max and
// persists it as a float on OK. min and max are plain (namespace-less) float attributes of the XML
// element, e.g. min="30.0" max="100.0"; the default is android:defaultValue. setSuffix sets the unit
// and setPrefix the text shown before the value (the app passes "-" for the stored dBm magnitudes).
package de.mrapp.android.androidseekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference {

    private final float min;
    private final float max;
    private float value;
    private String suffix = "";
    private String prefix = "";
    private SeekBar seekBar;
    private TextView valueView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeFloatValue(null, "min", 0);
        max = attrs.getAttributeFloatValue(null, "max", 100);
        value = min;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        setSummary(format(value));
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        setSummary(format(value));
    }

    private String format(float number) {
        String text = number == (int) number ? Integer.toString((int) number) : Float.toString(number);
        return (prefix + text + " " + suffix).trim();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        value = restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue;
        setSummary(format(value));
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // DialogPreference puts the dialog message into the view with this id.
        TextView message = new TextView(getContext());
        message.setId(android.R.id.message);
        layout.addView(message);
        valueView = new TextView(getContext());
        layout.addView(valueView);
        seekBar = new SeekBar(getContext());
        seekBar.setMax((int) (max - min));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueView.setText(format(min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(seekBar);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar.setProgress((int) (value - min));
        valueView.setText(format(min + seekBar.getProgress()));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        float chosen = min + seekBar.getProgress();
        if (positiveResult && callChangeListener(chosen)) {
            value = chosen;
            persistFloat(value);
            setSummary(format(value));
        }
    }
}
