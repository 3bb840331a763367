package dk.alnolin.devicesdk.unity;

/**
 * Lets Unity set the SDK log level as an integer.
 */
public interface LegoLoggerWrapper
{
    /**
     * Sets the global SDK logging level
     * @param level the new logging level
     */
    void setLogLevel(int level);
}
