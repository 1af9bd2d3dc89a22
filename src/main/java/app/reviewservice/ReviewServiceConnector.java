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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.tasks.PendingTaskSource;

/**
 * Binds the store's review service while requests wait for an answer. The waiting tasks fail when
 * the service cannot be bound or goes away.
 */
public final class ReviewServiceConnector implements ServiceConnection {

    private final Context context;
    private final Intent serviceIntent;
    private final Set<PendingTaskSource<?>> pendingTasks = new HashSet<>();
    /** Requests made while the binding is under way. */
    private final List<Message> queued = new ArrayList<>();
    private boolean bound;
    private Messenger service;

    public ReviewServiceConnector(Context context, Intent serviceIntent) {
        this.context = context;
        this.serviceIntent = serviceIntent;
    }

    /**
     * Sends the request to the service, binding it first if needed; the answer goes to callback.
     */
    public void send(PendingTaskSource<?> task, Bundle request, ReviewServiceCallback callback) {
        Message message = Message.obtain();
        message.setData(request);
        message.replyTo = callback.messenger;
        this.pendingTasks.add(task);
        if (this.service != null) {
            deliver(Collections.singletonList(message));
            return;
        }
        this.queued.add(message);
        if (!this.bound) {
            this.bound = true;
            if (!this.context.bindService(this.serviceIntent, this, Context.BIND_AUTO_CREATE)) {
                drop();
            }
        }
    }

    /**
     * Called once the task has its answer; the service is unbound when no task waits.
     */
    public void removePendingTask(PendingTaskSource<?> task) {
        this.pendingTasks.remove(task);
        if (this.pendingTasks.isEmpty() && this.bound) {
            unbind();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (binder == null) {
            drop();
            return;
        }
        this.service = new Messenger(binder);
        deliver(this.queued);
        this.queued.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (this.bound) {
            drop();
        }
    }

    private void deliver(List<Message> messages) {
        try {
            for (Message message : messages) {
                this.service.send(message);
            }
        } catch (RemoteException e) {
            drop();
        }
    }

    /** The service cannot be reached: unbinds and fails every waiting task. */
    private void drop() {
        if (this.bound) {
            unbind();
        }
        this.queued.clear();
        for (PendingTaskSource<?> task : this.pendingTasks) {
            task.fail();
        }
        this.pendingTasks.clear();
    }

    private void unbind() {
        this.bound = false;
        this.service = null;
        this.context.unbindService(this);
    }
}
