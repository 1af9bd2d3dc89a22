package app.review;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import app.tasks.PendingTask;
import app.tasks.PendingTaskSource;
import app.tasks.PendingTasks;

public final class ReviewManagerImpl implements ReviewApi {

    private final ReviewService manager;
    /**
     * Bound to the main looper, so the result receiver's callback runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ReviewManagerImpl(ReviewService manager) {
        this.manager = manager;
    }

    /**
     * Requests a {@link ReviewInfoBase} object to be used for starting the In-App Review flow using the
     * {@link #launchReviewFlow(Activity, ReviewInfoBase)} method.
     */
    @Override
    public final PendingTask<ReviewInfoBase> requestReviewInfo() {
        return this.manager.requestReviewInfo();
    }

    /**
     * Launches the In-App Review UI flow and returns control once the user has finished
     * with it.
     */
    @Override
    public final PendingTask<Void> launchReviewFlow(Activity activity, ReviewInfoBase reviewInfo) {
        // A no-op review completes at once without starting any UI.
        if (reviewInfo.isNoOp()) {
            return PendingTasks.forResult(null);
        }

         Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
        intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
        // The caller's system UI visibility flags are sent with the intent under window_flags.
        int visibility = activity.getWindow().getDecorView().getWindowSystemUiVisibility();
        intent.putExtra("window_flags", visibility);
        final PendingTaskSource callback = new PendingTaskSource();
        intent.putExtra("result_receiver", new ReviewResultReceiver(this, this.mainHandler, callback));
        activity.startActivity(intent);
        // The task stays pending until the receiver gets a result.
        return callback.getTask();
    }
}
