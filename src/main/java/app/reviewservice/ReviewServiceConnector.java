package app.reviewservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.tasks.PendingTaskSource;

/**
 * Binds the store's review service for one request at a time (AppRater makes a new ReviewService for
 * each) and unbinds once it is answered. The task fails when the service cannot be reached.
 */
public final class ReviewServiceConnector implements ServiceConnection {

    private final Context context;
    private final Intent serviceIntent;
    private PendingTaskSource<?> task;
    private Message request;

    public ReviewServiceConnector(Context context, Intent serviceIntent) {
        this.context = context;
        this.serviceIntent = serviceIntent;
    }

    /** Binds the service and sends it the request; the answer goes to callback. */
    public void send(PendingTaskSource<?> task, Bundle request, ReviewServiceCallback callback) {
        this.task = task;
        this.request = Message.obtain();
        this.request.setData(request);
        this.request.replyTo = callback.messenger;
        if (!this.context.bindService(this.serviceIntent, this, Context.BIND_AUTO_CREATE)) {
            fail();
        }
    }

    /** Called once the task has its answer: unbinds the service. */
    public void removePendingTask(PendingTaskSource<?> task) {
        if (this.task == task) {
            this.task = null;
            this.context.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            if (binder != null) {
                new Messenger(binder).send(this.request);
                return;
            }
        } catch (RemoteException e) {
            // The service died before the request reached it.
        }
        fail();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fail();
    }

    private void fail() {
        PendingTaskSource<?> waiting = this.task;
        if (waiting != null) {
            removePendingTask(waiting);
            waiting.fail();
        }
    }
}
