package com.google.android.play.core.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Stand-in for Play Core's dialog host activity (artifact com.google.android.play:core-common, on
 * Google Maven, which this machine cannot reach). It sends the store's confirmation intent and
 * reports the outcome to the caller's result receiver: 1 confirmed, 2 canceled, 3 error.
 */
public class PlayCoreDialogWrapperActivity extends Activity {

    private ResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        getWindow().getDecorView().setSystemUiVisibility(intent.getIntExtra("window_flags", 0));
        this.resultReceiver = intent.getParcelableExtra("result_receiver");
        PendingIntent confirmation = intent.getParcelableExtra("confirmation_intent");
        if (confirmation == null) {
            report(3);
            return;
        }
        try {
            startIntentSenderForResult(confirmation.getIntentSender(), 0, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            report(3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        report(resultCode == RESULT_OK ? 1 : 2);
    }

    private void report(int code) {
        if (this.resultReceiver != null) {
            this.resultReceiver.send(code, null);
        }
        finish();
    }
}
