/*
 * Dialog preference for the theme choice, stored as the text of the checked radio button.
 * onCreateDialogView keeps the RadioGroup; onBindDialogView checks the button whose label matches
 * the stored text; onDialogClosed saves the checked label when confirmed.
 */
package com.quasarel.wifiinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class RadioGroupPreferenceTheme extends DialogPreference {

    /**
     * Set when the dialog view is created; the helper methods read it afterwards.
     */
    private RadioGroup radioGroup;

    public RadioGroupPreferenceTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_radio_layout_theme);
    }

    /**
     * Save the chosen RadioButton
     */
    @Override
    protected void onDialogClosed (boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Saves only on a positive close with persistence enabled and after change listeners
        // approve the value.
        if (positiveResult && shouldPersist()){
            String checkedValue = getCheckedValue();
            if (callChangeListener(checkedValue)){
                persistString(checkedValue);
            }
        }
    }

    /**
     * Returns the text of the checked RadioButton
     */
    private String getCheckedValue() {
        // Find checked RadioButton
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) radioGroup.findViewById(checkedRadioButtonId);
        // Convert value into String
        return radioButton.getText().toString();
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupTheme);
        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Select chosen RadioButton
        String savedValue = getPersistedString("radioLight");
        checkButtonByText(savedValue);
    }

    /**
     * Select chosen RadioButton
     */
    private void checkButtonByText(String savedValue) {
        // Only direct RadioButton children are compared; each one whose text matches gets checked.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View childAt = radioGroup.getChildAt(i);
            if (childAt instanceof RadioButton) {
                RadioButton button = (RadioButton) childAt;
                if (button.getText().equals(savedValue)) {
                    button.setChecked(true);
                }
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default value as a String.
        return  a.getString(index);
    }

}
