package dk.alnolin.devicesdk.unity;

/**
 * Operations on a single device, which is looked up by its ID string.
 */
public interface LegoDeviceWrapper
{
    /**
     * Changes the device name
     * @param legoDeviceID to change name for. This is the ID string from the LegoDevice object.
     * @param name the new name
     */
    void changeDeviceName(String legoDeviceID, String name);
}
