/*
 * Holds one host found on the network: its address, a numeric type code, name, first-seen time
 * stamp, MAC, manufacturer, note, tag, enabled flag, ping time and a priority. Several accessors
 * read fields whose names differ from their own, so follow the field each one touches. The
 * is-predicates all test the one status code, so changing that code changes every type answer at
 * once. Sorting goes through compareTo to getLastOctet.
 */
package app.diagnostics;

/**
 * Ordered by the last number of the address only. Entries with the same last number, or with no
 * four-part address, compare as equal. The field names are the keys of the stored host JSON.
 */
public class DeviceEntry implements Comparable {
    /**
     * Backs getAddress and setAddress; likewise path backs the first-seen time stamp, label the
     * MAC, hint the manufacturer and deadline the ping time.
     */
    private String version = "";
    /**
     * A new entry's code 4 leaves every isStatus and device-type predicate false until setStatus
     * runs.
     */
    private int status = 4;
    private String name = "";
    private String path = "";
    private String label = "";
    private String hint = "";
    private String note = "";
    /**
     * Written by setTag; no method here reads it.
     */
    private String tag = "";
    private boolean enabled = true;
    /**
     * Stays -1 until setPingTime is called.
     */
    private long deadline = -1;

    /**
     * Starts at 4 and can only be raised to 100 through setPriorityMax; nothing here lowers it
     * again.
     */
    private int priority = 4;

    public String getAddress() {
        return this.version;
    }

    public int getStatus() {
        return this.status;
    }

    public String getName() {
        return this.name;
    }

    public String getFirstSeenTimeStamp() {
        return this.path;
    }

    // Last number of a dotted four-part value, or 0 if it has no such form
    public int getLastOctet() {
        String value = this.version;
        // A null or empty address also gives 0.
        if (value != null && !value.isEmpty()) {
            // split takes a regex, so the dot is escaped; trailing empty parts are dropped, so
            // "10.0.0." yields 3 parts and the method returns 0.
            String[] parts = this.version.split("\\.");
            if (parts.length == 4) {
                try {
                    return Integer.parseInt(parts[3]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public String getMac() {
        return this.label;
    }

    public String getManufacturer() {
        return this.hint;
    }

    public String getNote() {
        return this.note;
    }

    public long getPingTime() {
        return this.deadline;
    }

    /**
     * Each isStatus predicate tests one code; together they cover 0 to 24 except 4, the default.
     */
    public boolean isStatusSeven() {
        return this.status == 7;
    }

    public boolean isStatusFive() {
        return this.status == 5;
    }

    public boolean isStatusThirteen() {
        return this.status == 13;
    }

    public boolean isStatusTwo() {
        return this.status == 2;
    }

    public boolean isStatusTwelve() {
        return this.status == 12;
    }

    public boolean isStatusTwentyTwo() {
        return this.status == 22;
    }

    public boolean isStatusSixteen() {
        return this.status == 16;
    }

    public boolean isStatusTwentyFour() {
        return this.status == 24;
    }

    public boolean isStatusSeventeen() {
        return this.status == 17;
    }

    public boolean isStatusTwentyThree() {
        return this.status == 23;
    }

    public boolean isStatusEleven() {
        return this.status == 11;
    }

    public boolean isStatusSix() {
        return this.status == 6;
    }

    public boolean isStatusThree() {
        return this.status == 3;
    }

    public boolean isPriorityMax() {
        return this.priority == 100;
    }

    public boolean isStatusFifteen() {
        return this.status == 15;
    }

    public boolean isStatusNineteen() {
        return this.status == 19;
    }

    public boolean isStatusEight() {
        return this.status == 8;
    }

    public boolean isStatusTwenty() {
        return this.status == 20;
    }

    public boolean isStatusEighteen() {
        return this.status == 18;
    }

    public boolean isStatusFourteen() {
        return this.status == 14;
    }

    public boolean isStatusTwentyOne() {
        return this.status == 21;
    }

    public boolean isStatusOne() {
        return this.status == 1;
    }

    public boolean isStatusZero() {
        return this.status == 0;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isStatusNine() {
        return this.status == 9;
    }

    public boolean isStatusTen() {
        return this.status == 10;
    }

    public void setAddress(String address) {
        // No format check: any string is stored, and getLastOctet decides later whether it has
        // four parts.
        this.version = address;
    }

    public void setPriorityMax() {
        this.priority = 100;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirstSeenTimeStamp(String firstSeenTimeStamp) {
        this.path = firstSeenTimeStamp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMac(String mac) {
        this.label = mac;
    }

    public void setManufacturer(String manufacturer) {
        this.hint = manufacturer;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPingTime(long pingTime) {
        this.deadline = pingTime;
    }

    public int compareLastOctet(DeviceEntry deviceEntry) {
        // Ascending by last number via subtraction: .42 against .7 gives 35, positive, so the .42
        // entry sorts after the .7 entry.
        return getLastOctet() - deviceEntry.getLastOctet();
    }

    @Override
    public int compareTo(Object other) {
        // A non-DeviceEntry argument throws ClassCastException and null throws
        // NullPointerException, so a sorted list must hold only DeviceEntry objects.
        return compareLastOctet((DeviceEntry) other);
    }

    // Device types of the network report, by the type codes of NewHostProperties.
    public boolean isMobile() {
        return this.status == 5;
    }

    public boolean isComputer() {
        return this.status == 3 || this.status == 11;
    }

    /**
     * isServer, isNas and isStorage all test code 7, so one such entry answers true to all three;
     * isSmartSpeaker and isVoiceAssistant likewise share 17.
     */
    public boolean isServer() {
        return this.status == 7;
    }

    public boolean isNas() {
        return this.status == 7;
    }

    public boolean isTablet() {
        return this.status == 14;
    }

    public boolean isTv() {
        return this.status == 8;
    }

    public boolean isPrinter() {
        return this.status == 2;
    }

    public boolean isPhone() {
        return this.status == 10;
    }

    public boolean isStorage() {
        return this.status == 7;
    }

    public boolean isCamera() {
        return this.status == 9;
    }

    public boolean isMediaPlayer() {
        return this.status == 22;
    }

    public boolean isGameConsole() {
        return this.status == 21;
    }

    public boolean isSmartSpeaker() {
        return this.status == 17;
    }

    public boolean isWatch() {
        return this.status == 18;
    }

    public boolean isRobotVacuum() {
        return this.status == 20;
    }

    public boolean isVoiceAssistant() {
        return this.status == 17;
    }

    public boolean isRaspberryPi() {
        return this.status == 12;
    }

    public boolean isIotDevice() {
        // Four codes count as IoT; each of them also answers its own isStatus predicate, such as
        // 13 for isStatusThirteen.
        return this.status == 13 || this.status == 15 || this.status == 16 || this.status == 19;
    }
}
