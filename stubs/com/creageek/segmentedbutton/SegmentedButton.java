// Stand-in for com.creageek.segmentedbutton.SegmentedButton (creageek's segmented-button library):
// a horizontal RadioGroup holding the RadioButtons of its layout.
package com.creageek.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedButton extends RadioGroup {

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
