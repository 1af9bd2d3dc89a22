/*
 * Displays the data-access privacy screen: onCreate inflates its layout, keeps the main
 * LinearLayout in a field, and fills the wbPrivacy view inside it with two string resources joined
 * by a newline.
 */
package com.quasarel.wifiinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class DataAccessRationaleActivity extends Activity {

    private LinearLayout layoutMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_privacy_policy_data_access);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.mainLayout);
        this.layoutMain = linearLayout;
        View privacyView = linearLayout.findViewById(R.id.wbPrivacy);
        // Locale.US keeps the formatting independent of the device locale; the cast below requires
        // wbPrivacy to be a TextView.
        String privacyText = String.format(Locale.US, "%s\n%s", getString(R.string.text_data_access_privacy_second), getString(R.string.text_data_access_privacy_third));
        ((TextView) privacyView).setText(privacyText);
    }
}
