package com.quasarel.wifiinfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Says what the pro version adds and opens its store listing. Nothing is bought here.
 */
public class Donate extends Activity {

    private static final String PRO_PACKAGE = "com.quasarel.wifiinfoPro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);
        findViewById(R.id.donate_open_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreListing();
            }
        });
    }

    private void openStoreListing() {
        try {
            // Opens the store app when one exists, and otherwise the web page of the same listing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE)));
        } catch (ActivityNotFoundException exception) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PRO_PACKAGE)));
        }
    }
}
