/*
 * Runs one ProbeTask per Service on a fixed pool, then shuts the pool down and sends the listener
 * one final update flagged finished. scanServices blocks its caller until every task ends or the
 * wait expires, so it belongs on a background thread. The pool is built once in the constructor
 * and shut down at the end of scanServices. A second call on the same instance therefore finds it
 * shut down, queues nothing and still reports finished.
 */
package app.internet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ScanExecutor {

    private final ServiceListener listener;
    private long keepAliveSeconds;
    private long awaitSeconds;
    private final int poolSize;


    private ThreadPoolExecutor executor;
    private boolean stopped;

    public ScanExecutor(ServiceListener listener) {
        this.listener = listener;
        this.keepAliveSeconds = 60L;
        this.awaitSeconds = 20L;
        this.poolSize = 100;
        // Core and maximum size are both 100 over an unbounded queue, so with the eight default
        // services every probe starts at once, and services past the hundredth would wait in the
        // queue.
        this.executor = new ThreadPoolExecutor(this.poolSize, this.poolSize, this.keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    public final String scanServices(ArrayList services) {
        this.executor.setKeepAliveTime(this.keepAliveSeconds, TimeUnit.SECONDS);
        Iterator iter = services.iterator();

        while(iter.hasNext()) {
            Service service = (Service) iter.next();
            // Stops submitting once the pool is shut down, for example by an earlier scan.
            if (this.executor.isShutdown()) {
                break;
            }

            ProbeTask probeTask = new ProbeTask(service, this);
            this.executor.execute(probeTask);
        }

        // wait for the probes, then report the end of the scan
        this.awaitShutdown(this.awaitSeconds);
        // An empty service URL and empty public IP tell the receiver that only the finished flag
        // matters, which fills the progress bar.
        this.listener.onServiceStatus(new StatusUpdate(new PublicInternetInfo("", ""), new Service("", ""), true));
        return "";
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    public final ServiceListener getListener() {
        return this.listener;
    }

    public final ThreadPoolExecutor getExecutor() {
        return this.executor;
    }

    /**
     * shutdown lets running and queued tasks finish. If they are not all done within the given
     * seconds (20 from scanServices), shutdownNow interrupts running tasks and drops queued ones,
     * and purge removes cancelled entries. An interrupt while waiting is printed and the method
     * returns, so the final report is still sent.
     */
    public final synchronized void awaitShutdown(Long seconds) {
        this.executor.shutdown();

        try {
            if (!this.executor.awaitTermination(seconds, TimeUnit.SECONDS)) {
                this.executor.shutdownNow();
                this.executor.purge();
            }
        } catch (InterruptedException iex) {
            iex.printStackTrace();
        }
    }
}
