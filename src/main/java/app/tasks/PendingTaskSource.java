/*
 * Owns one PendingTask and completes it, with a result or as failed; consumers get only the task
 * itself.
 */
package app.tasks;

/**
 * Completes its {@link PendingTask}.
 */
public final class PendingTaskSource<T> {

    private final PendingTask<T> task = new PendingTask<>();

    public PendingTask<T> getTask() {
        return this.task;
    }

    public void setResult(T result) {
        this.task.complete(result, true);
    }

    public void fail() {
        this.task.complete(null, false);
    }
}
