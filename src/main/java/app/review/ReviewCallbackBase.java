/*
 * Shared base for review-service callbacks that holds the task source to complete, the owning
 * service and a logger. When launch-flow info arrives, it removes that task source from the
 * service connector's pending list and logs the event, before subclasses set a result.
 */
package app.review;

import android.os.Bundle;

import app.reviewservice.ReviewServiceCallback;
import app.reviewservice.ReviewServiceConnector;
import app.reviewservice.ServiceLogger;
import app.tasks.PendingTaskSource;

abstract class ReviewCallbackBase extends ReviewServiceCallback {

    final PendingTaskSource completer;
    final ReviewService owner;
    final ServiceLogger logger;

    ReviewCallbackBase(ReviewService reviewService, ServiceLogger logger, PendingTaskSource callback) {
        this.owner = reviewService;
        this.logger = logger;
        this.completer = callback;
    }

    @Override
    public void onGetLaunchReviewFlowInfo(Bundle bundle) {
        // A null connector means there is no pending list to remove the task source from.
        ReviewServiceConnector connector = this.owner.connector;
       if(connector != null) {
            connector.removePendingTask(this.completer);
        }

        this.logger.info("onGetLaunchReviewFlowInfo");
    }
}
