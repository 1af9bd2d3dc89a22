/*
 * One pool job per Service. It tells the listener the service is being probed and runs HostProbe
 * on the service URL. It then copies the timings, resolved address and any error texts into the
 * Service, numbers it, and reports it again. Both reports go through onServiceComplete and carry
 * this same Service instance, so the listener sees the same object before and after its fields
 * change.
 */
package app.internet;

import java.net.UnknownHostException;

public final class ProbeTask extends ServiceThread {
    private final Service service;
    private final ScanExecutor executor;

    public ProbeTask(Service service, ScanExecutor executor) {
        super(service);
        this.service = service;
        this.executor = executor;
    }

    @Override
    public void run() {
        // Checked once, before any work; when set, neither report is sent.
        if (this.executor.isStopped()) {
            return;
        }

        // Empty public info makes the receiver skip the label update, and mask 4 forces finished
        // to false.
        this.executor.getListener().onServiceComplete(new StatusUpdate(new PublicInternetInfo("", ""), this.service, false, 4, null));

        try {
            HostProbe ipInfo = new HostProbe(this.service.getUrl());
            this.service.setSelected(true);
            this.service.setHttpMs(ipInfo.getHttpResult().getDurationMs());
            this.service.setPingMs(ipInfo.getPingResult().getDurationMs());
            this.service.setDetails(ipInfo.getHostAddress());
            // Error texts are appended, each ending in a newline, so the log gathers the HTTP
            // error and then the ping error.
            if (ipInfo.getHttpResult().getError().length() > 0) {
                this.service.setLog(service.getLog() + ipInfo.getHttpResult().getError() + "\n");
            }

            if (ipInfo.getPingResult().getError().length() > 0) {
                this.service.setLog(service.getLog() + ipInfo.getPingResult().getError() + "\n");
            }

        } catch(UnknownHostException uhx) {
            uhx.printStackTrace();
            // No newline is added here, and the timings keep the -1 values set by the Service
            // constructor.
            this.service.setLog(service.getLog() + uhx.getMessage());
        }

        // The count of finished pool tasks plus one becomes the progress value. For example, if
        // three tasks had completed, this service gets index 4.
        this.service.setIndex(this.executor.getExecutor().getCompletedTaskCount() + 1L);
        this.service.setDone(true);
        this.executor.getListener().onServiceComplete(new StatusUpdate(new PublicInternetInfo("", ""), this.service, false, 4, null));
    }
}
