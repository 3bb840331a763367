package dk.alnolin.devicesdk.logging;

/**
 * Interface used for logging from API.
 */
public interface CustomLogger {
    /**
     * Implementations receive messages only after LDSDKLogger has filtered them by level.
     */
    void verbose(String msg);
    void debug(String msg);
    void info(String msg);
    void warn(String msg);
    void error(String msg);
    void error(Exception e);
}
