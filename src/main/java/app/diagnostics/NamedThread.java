/*
 * Abstract thread base that keeps a name in its own field, never passed to Thread.
 */
package app.diagnostics;

public abstract class NamedThread extends Thread {
    private String threadName;

    public NamedThread(String threadName) {
        this.threadName = threadName;
    }

    public String getThreadName() {
        return this.threadName;
    }
}
