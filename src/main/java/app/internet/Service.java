/*
 * Mutable record of one probed site: its URL, a short logo text, resolved address, ping and HTTP
 * times in milliseconds, progress index, done and selected flags, and an accumulated error log.
 * Probe threads write these fields while the UI thread reads them, and the class itself does no
 * locking. Times start at -1, the same value probes record for an unreachable host, so an unprobed
 * service and a failed one show the same number.
 */
package app.internet;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Service {

    private String url;
    private String logo;
    private String details;
    private long pingMs;
    private long httpMs;
    private long index;
    private boolean done;
    private boolean selected;
    private String log;

    public final String getUrl() {
         return this.url;
    }
    public final String getDetails() {
        return this.details;
    }
    public final void setDetails(String details) {
        this.details = details;
    }
    public final long getPingMs() {
         return this.pingMs;
    }
    public final void setPingMs(long pingMs) {
        this.pingMs = pingMs;
    }
    public final long getHttpMs() {
         return this.httpMs;
    }
    public final void setHttpMs(long httpMs) {
        this.httpMs = httpMs;
    }
    public final String getLogo() {
         return this.logo;
    }
    public final long getIndex() {
         return this.index;
    }
    public final void setIndex(long index) {
        this.index = index;
    }
    public final boolean isDone() {
         return this.done;
    }
    public final void setDone(boolean done) {
        this.done = done;
    }
    public final void setSelected(boolean selected) {
        this.selected = selected;
    }
    public final String getLog() {
         return this.log;
    }
    public final void setLog(String log) {
        this.log = log;
    }

    public Service(String url, String logo) {
        this.url = url;
        this.logo = logo;
        // -1 is also the value HostProbe records for an unreached target.
        this.pingMs = -1L;
        this.httpMs = -1L;
        // Log and details start as "", so ProbeTask can append to the log and the UI can show
        // details before any probe.
        this.log = "";
        this.details = "";
    }

    // the set bits of mask select the default values
    public Service(String serviceUrl, String serviceLogo, int mask, DefaultConstructorMarker dcMarker) {
        // For example, ServiceScanner passes a null logo with mask 2, so the logo becomes "" and
        // the result is a Service with an empty URL and empty logo.
        this(serviceUrl, ( (mask & 2) != 0 ) ? "" : serviceLogo);
    }
}
