package app.reviewservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

/**
 * Receives the store review service's answer on the main thread.
 */
public abstract class ReviewServiceCallback {

    /** The reply address handed to the service; each reply's data goes to the callback. */
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), reply -> {
        onGetLaunchReviewFlowInfo(reply.getData());
        return true;
    }));

    public abstract void onGetLaunchReviewFlowInfo(Bundle bundle);
}
