/*
 * Counts app launches in private preferences and, from the third launch on, asks the review API
 * for review info, then starts the in-app review flow once that request succeeds.
 * maybeShowRatePrompt does the counting and starts the request. onReviewInfoReady runs later as
 * the completion listener of the returned task. The launch count is queued for saving whether or
 * not a review is requested.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.content.SharedPreferences;

import com.quasarel.wifiinfo.MainActivity;
import app.tasks.PendingTask;
import app.review.ReviewInfoBase;
import app.review.ReviewApi;
import app.review.ReviewManagerFactory;

public final class AppRater {
    public static final AppRater instance = new AppRater();
    private static String packageName = "";
    private static String lastText = "";

    private AppRater() {
        // trivial; no state init
    }

    public static final void maybeShowRatePrompt(MainActivity activity) {
        final ReviewApi reviewManager = ReviewManagerFactory.create(activity);
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        packageName = activity.getPackageName();
        // When the don't-show-again flag is true, the method returns before the counter is read or
        // written, so launches stop being counted.
        if (prefs.getBoolean("dontshowagain_20260116", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong("launch_count", 0L) + 1L;
        editor.putLong("launch_count", launchCount);

        // The stored count starts at 0, so the first launch stores 1 and the third launch (count
        // 3) is the first to request review info. Every later launch requests it again.
        if (launchCount >= 3L) {
            PendingTask task = reviewManager.requestReviewInfo();
            task.addOnCompleteListener(result -> onReviewInfoReady(reviewManager, activity, result));
        }

        // Persist launch counter
        editor.apply();
    }

    private static final void onReviewInfoReady(ReviewApi reviewManager, MainActivity activity, PendingTask task) {
        // Only a result for which task.isSuccessful() holds is handed to
        // reviewManager.launchReviewFlow; otherwise nothing happens.
        if (task.isSuccessful()) {
            reviewManager.launchReviewFlow(activity, (ReviewInfoBase) task.getResult());
        }
    }
}
