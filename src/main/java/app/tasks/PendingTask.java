package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation that completes later, successfully or not.
 */
public final class PendingTask<T> {

    public interface OnCompleteListener<T> {
        void onComplete(PendingTask<T> task);
    }

    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;
    private T result;

    /**
     * Runs the listener on the main thread once the task completes, or at once if it already has.
     */
    public void addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!this.complete) {
                this.listeners.add(listener);
                return;
            }
        }
        listener.onComplete(this);
    }

    public synchronized boolean isSuccessful() {
        return this.successful;
    }

    public synchronized T getResult() {
        return this.result;
    }

    void complete(T result, boolean successful) {
        synchronized (this) {
            this.complete = true;
            this.successful = successful;
            this.result = result;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (OnCompleteListener<T> listener : this.listeners) {
            mainHandler.post(() -> listener.onComplete(this));
        }
    }
}
