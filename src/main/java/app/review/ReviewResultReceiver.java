/*
 * Receives the launched review UI's result on the given handler's thread and completes the task
 * with null for any result code or data, signalling only that the flow has ended.
 */
package app.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.tasks.PendingTaskSource;

final class ReviewResultReceiver extends ResultReceiver {

    final PendingTaskSource callback;

    ReviewResultReceiver(ReviewManagerImpl reviewManager, Handler handler, PendingTaskSource callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        this.callback.setResult(null);
    }

}
