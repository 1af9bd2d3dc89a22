package app.review;

import android.app.Activity;

import app.tasks.PendingTask;

/**
 * Interface for the Play Core In-App Review API.
 */
public interface ReviewApi {
    
    /**
     * Make a request for a {@link ReviewInfoBase} object.
     *
     * @return a {@link PendingTask} with the {@link ReviewInfoBase}.
     */
    PendingTask requestReviewInfo();

    /**
     * Launches the In-App Review UI flow and returns control once the user has finished
     * with it.
     * 
     * @param activity the client activity.
     * @param reviewInfo the {@link ReviewInfoBase} object.
     * @return a {@link PendingTask} that completes once the launched review flow has finished.
     */
    PendingTask launchReviewFlow(Activity activity, ReviewInfoBase reviewInfo);
}
