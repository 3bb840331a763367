package dk.alnolin.devicesdk.unity;

/**
 * Every service call names its target by a device ID plus a connect ID given as a decimal string.
 */
public interface LegoServiceWrapper
{
    /**
     * Updates service characteristic information
     * @param legoDeviceID to update service for. This is the ID string from the LegoDevice object.
     * @param connectID of the service to update
     */
    void updateServiceData(String legoDeviceID, String connectID);

    /**
     * Updates an input format
     * @param legoDeviceID to update service input for. This is the ID string from the LegoDevice object.
     * @param connectID of the service to update
     * @param mode containing the new sensor mode, as a decimal string.
     * @param unit containing the new unit, as the decimal value of an InputFormatUnit.
     * @param deltaInterval the input format's delta interval, as a decimal string.
     * @param notify the notification on change value
     */
    void updateInputFormat(String legoDeviceID, String connectID, String mode, String unit, String deltaInterval, boolean notify);

    /**
     * Numeric arguments arrive as strings from Unity, and a connect ID that is not an integer
     * makes the lookup throw.
     */
    void run(String legoDeviceID, String connectID, String left, String right);

    void brake(String legoDeviceID, String connectID);

    void drift(String legoDeviceID, String connectID);

    /**
     * The mode is passed as a string.
     */
    void setRGBLightMode(String legoDeviceID, String connectID, String rgbLightMode);

    void switchOff(String legoDeviceID, String connectID);

    void changeColor(String legoDeviceID, String connectID, String color);

    void changeColorToDefault(String legoDeviceID, String connectID);

    void changeColorIndex(String legoDeviceID, String connectID, String index);

    void setMotionSensorMode(String legoDeviceID, String connectID, String motionSensorMode);

    void setTiltSensorMode(String legoDeviceID, String connectID, String tiltSensorMode);

    /**
     * Frequency and duration are both passed as strings.
     */
    void playFrequency(String legoDeviceID, String connectID, String frequency, String duration);

    /**
     * Note, octave and duration are passed as strings.
     */
    void playNote(String legoDeviceID, String connectID, String note, String octave, String duration);

    void stopPlaying(String legoDeviceID, String connectID);
}
