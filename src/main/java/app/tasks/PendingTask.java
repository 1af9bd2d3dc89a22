package app.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation that completes later, successfully or not. It is completed and
 * listened to on the main thread, where the review callbacks arrive.
 */
public final class PendingTask<T> {

    public interface OnCompleteListener<T> {
        void onComplete(PendingTask<T> task);
    }

    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;
    private T result;

    /** Runs the listener once the task completes, or at once if it already has. */
    public void addOnCompleteListener(OnCompleteListener<T> listener) {
        if (this.complete) {
            listener.onComplete(this);
        } else {
            this.listeners.add(listener);
        }
    }

    public boolean isSuccessful() {
        return this.successful;
    }

    public T getResult() {
        return this.result;
    }

    void complete(T result, boolean successful) {
        this.complete = true;
        this.successful = successful;
        this.result = result;
        for (OnCompleteListener<T> listener : this.listeners) {
            listener.onComplete(this);
        }
    }
}
