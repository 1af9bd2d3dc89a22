/*
 * Builds tasks that are already complete, so any listener added later runs at once.
 */
package app.tasks;

public final class PendingTasks {

    /** An already successful task. */
    public static <T> PendingTask<T> forResult(T result) {
        PendingTaskSource<T> source = new PendingTaskSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
