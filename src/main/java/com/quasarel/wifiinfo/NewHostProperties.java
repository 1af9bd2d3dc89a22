/*
 * Mutable record of one network host: name, address, MAC, manufacturer, DNS name, ping time,
 * first-seen timestamp, a new-host flag and an int device-type code taken from the public
 * constants. A separate field marks records restored from preferences by holding
 * DEVICE_LOADED_FROM_PREFERENCES. Natural ordering compares the last dotted octet of the address,
 * so sorting a list orders hosts by that number.
 */
package com.quasarel.wifiinfo;

public class NewHostProperties implements Comparable<NewHostProperties> {
    private String name = null;
    private String address;
    private String mac;
    private String manufacturer;

    public static final int GATEWAY = 1;
    public static final int SMART_HOME_VOICE_SPEAKER = 17;
    public static final int DEVICE_LOADED_FROM_PREFERENCES = 100;
    /**
     * Starts at UNKNOWN (4); only markDeviceLoadedFromPreferences sets it to 100, which is the
     * value isDeviceLoadedFromPreferences tests for.
     */
    private int deviceLoadedFromPreferences = NewHostProperties.UNKNOWN;
    public static final int IPHONE = 10;


    /**
     * Holds -1 until setPingTime stores a measured value.
     */
    private long pingTime = -1L;
    private boolean isHostNew = true;
    private String firstSeenTimeStamp = "";
    private String dnsHostName;

    public boolean isDeviceLoadedFromPreferences() {
        return NewHostProperties.DEVICE_LOADED_FROM_PREFERENCES == this.deviceLoadedFromPreferences;
    }

    public void markDeviceLoadedFromPreferences() {
        this.deviceLoadedFromPreferences = NewHostProperties.DEVICE_LOADED_FROM_PREFERENCES;
    }

    public static final int APPLE_MACBOOK = 11;

    public String getDnsHostName() {
        return this.dnsHostName;
    }

    public static final int EBOOK = 14;
    public static final int GAME_CONSOLE = 21;
    public static final int SMART_BULB = 16;

    public int getDeviceType() {
        return this.deviceType;
    }


    public static final int SMART_TV = 8;

    public static final int NAS = 7;
    public static final int SMART_THERMOSTAT  = 19;

    public static final int RASPBERRY = 12;
    public static final int SMART_PLUG = 15;

    public static final int THIS_DEVICE = 0;


    /**
     * UNKNOWN is a compile-time constant, so using it before its declaration still yields 4.
     */
    private int deviceType = NewHostProperties.UNKNOWN;
    public static final int UNKNOWN = 4;

    public boolean isHostNew() {
        return this.isHostNew;
    }

    public static final int SMART_VACUUM_CLEANER = 20;

    public void setName(String n) {
        name = n;
    }

    /**
     * Difference of last octets: .10 against .3 gives 7, so .3 sorts first; addresses without four
     * parts or with a non-numeric last part count as 0.
     */
    public int compareTo(NewHostProperties host) { return (this.getLastOctet() - host.getLastOctet()); }

    public String getName() { return name; }
    public void setPingTime(long pingTime) { this.pingTime = pingTime; }

    public long getPingTime() { return pingTime; }
    public static final int SMART_BOX = 22;

    public void setAddress(String a) { address = a;  }

    public static final int AUTO_DETECTED = 6;
    public String getAddress() {
        return address;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setHostNew(boolean hostNew) {
        this.isHostNew = hostNew;
    }

    public static final int SMART_WATCH = 18;

    public void setFirstSeenTimeStamp(String firstSeenTimeStamp) {
        this.firstSeenTimeStamp = firstSeenTimeStamp;
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }

    public static final int AIR_CONDITIONER = 13;
    public void setDnsHostName(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }


    public static final int IP_CAMERA = 9;

    public String getFirstSeenTimeStamp() {
        return this.firstSeenTimeStamp;
    }

    public void setManufacturer(String m) {
        manufacturer = m;
    }

    public String getMac() {
        return mac;
    }

    public static final int PHONE = 5;
    public static final int COMPUTER = 3;

    public void setMac(String m) {
        mac = m;
    }

    public static final int PRINTER = 2;

    public int getLastOctet() {
        if (address != null && !address.isEmpty()) {
            String[] split = address.split("\\.");
            int lastOctetNumber = 0;
            if (split.length == 4) {
                try {
                    lastOctetNumber = Integer.parseInt(split[3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return lastOctetNumber;
            }
        }
        return 0;
    }
}
