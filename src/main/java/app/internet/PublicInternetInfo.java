/*
 * Pair of the device's public IP address and its reverse-resolved host name. An empty IP marks an
 * update that carries no address news, which the scanner's UI then ignores.
 */
package app.internet;

public final class PublicInternetInfo {

    private String publicIp;
    private String publicHostname;

    public PublicInternetInfo(String publicIp, String publicHostname) {
        this.publicIp = publicIp;
        this.publicHostname = publicHostname;
    }

    public final String getPublicHostname() {
         return publicHostname;
    }

    public final String getPublicIp() {
         return publicIp;
    }
}
