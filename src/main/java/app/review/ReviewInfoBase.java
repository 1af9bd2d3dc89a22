package app.review;

import android.app.PendingIntent;

/**
 * The store's answer to a review request, handed to {@link ReviewApi#launchReviewFlow}.
 */
public abstract class ReviewInfoBase {

    abstract PendingIntent getPendingIntent();

    abstract boolean isNoOp();
}
