/*
 * Base for probe jobs: a Thread subclass that keeps the Service it works on. ProbeTask is handed
 * to a pool executor, so its run method executes on a pool thread.
 */
package app.internet;

public abstract class ServiceThread extends Thread {

    private final Service service;

    public ServiceThread(Service service) {
        this.service = service;
    }
}
