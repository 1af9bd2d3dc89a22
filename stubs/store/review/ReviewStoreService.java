package store.review;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the app store's in-app review service (the store is a host this machine lacks).
 * It belongs to the store, not to the app: it is not in the app's manifest; tests and the launcher
 * register it for the intent app.review.ReviewService binds (action
 * ReviewService.ACTION_BIND_REVIEW_SERVICE, package ReviewService.STORE_PACKAGE).
 * A request message carries the asking package under "package_name" and a replyTo Messenger. The
 * reply's data holds "confirmation_intent" (a PendingIntent opening that package's store page, where
 * the user rates it) and "is_review_no_op".
 */
public class ReviewStoreService extends Service {

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::answer));

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    private boolean answer(Message request) {
        String packageName = request.getData().getString("package_name");
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        Bundle info = new Bundle();
        info.putParcelable("confirmation_intent", PendingIntent.getActivity(this, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
        info.putBoolean("is_review_no_op", false);
        Message reply = Message.obtain();
        reply.setData(info);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            // The asking app is gone; nobody waits for the answer.
        }
        return true;
    }
}
