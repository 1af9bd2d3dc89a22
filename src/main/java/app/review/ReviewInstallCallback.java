/*
 * Completes a review-info request by reading the confirmation PendingIntent and no-op flag from
 * the service's bundle and setting a ReviewInfoImpl as the task result.
 */
package app.review;

import android.app.PendingIntent;
import android.os.Bundle;

import app.reviewservice.ServiceLogger;
import app.tasks.PendingTaskSource;

final class ReviewInstallCallback extends ReviewCallbackBase {

    ReviewInstallCallback(ReviewService reviewService, PendingTaskSource callback, String name) {
        super(reviewService, new ServiceLogger("OnRequestInstallCallback"), callback);
    }


    @Override
    public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
        super.onGetLaunchReviewFlowInfo(bundle);

        // A bundle without confirmation_intent gives null here, so the ReviewInfoImpl constructor
        // throws NullPointerException and no result is set.
        PendingIntent intent = (PendingIntent)bundle.get("confirmation_intent");
        boolean isReviewNoOp = bundle.getBoolean("is_review_no_op");
        ReviewInfoImpl reviewInfo = new ReviewInfoImpl(intent, isReviewNoOp);
        completer.setResult(reviewInfo);
    }

}
