package dk.alnolin.devicesdk.device;

/**
 * The values of the device information service, kept as the strings read from the device. A
 * revision that has not been read yet is null.
 */
public class DeviceInfo {

    /**
     * Kept as the raw strings. Each getter parses its string again on every call.
     */
    private String firmwareRevisionString;
    private String hardwareRevisionString;
    private String softwareRevisionString;
    private String manufacturerName;

    public void setFirmwareRevisionString(String firmwareRevisionString) {
        this.firmwareRevisionString = firmwareRevisionString;
    }

    public void setHardwareRevisionString(String hardwareRevisionString) {
        this.hardwareRevisionString = hardwareRevisionString;
    }

    public void setSoftwareRevisionString(String softwareRevisionString) {
        this.softwareRevisionString = softwareRevisionString;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public Revision getFirmwareRevision() {
        return revisionFromString(firmwareRevisionString);
    }

    public Revision getHardwareRevision() {
        return revisionFromString(hardwareRevisionString);
    }

    public Revision getSoftwareRevision() {
        return revisionFromString(softwareRevisionString);
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    /**
     * The hardware revision is optional, so it is not needed for the info to be complete.
     */
    public boolean isComplete() {
        // True once firmware, software and manufacturer are all set, in any order. Setting one of
        // them back to null makes the info incomplete again.
        return firmwareRevisionString != null && softwareRevisionString != null && manufacturerName != null;
    }

    private static Revision revisionFromString(String revisionString) {
        // A null string gives a null revision without calling createFromString.
        return revisionString != null ? Revision.createFromString(revisionString) : null;
    }
}
