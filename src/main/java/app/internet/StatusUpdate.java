/*
 * One message from the scan to the UI: public address info, the Service concerned, and whether the
 * whole scan has finished. Receivers tell kinds apart by empty strings: an empty public IP means
 * no address news, and an empty service URL means no service news.
 */
package app.internet;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StatusUpdate {

    private PublicInternetInfo info;
    private Service service;
    private boolean finished;

    public final boolean isFinished() {
        return this.finished;
    }

    public final PublicInternetInfo getInfo() {
        return this.info;
    }

    public final Service getService() {
        return this.service;
    }

    public StatusUpdate(PublicInternetInfo internetInfo, Service service, boolean finished) {
        this.info = internetInfo;
        this.service = service;
        this.finished = finished;
    }

    // the set bits of mask select the default values
    public StatusUpdate(PublicInternetInfo info, Service service, boolean finished, int mask, DefaultConstructorMarker dcMarker) {
        // Mask 4 forces finished to false. ProbeTask and the scanner pass 4, so only the
        // three-argument constructor, used by ScanExecutor at the end, sets it true.
        this(info, service, (mask & 4) != 0 ? false : finished);

    }
}
