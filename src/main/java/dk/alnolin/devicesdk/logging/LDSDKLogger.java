package dk.alnolin.devicesdk.logging;

/**
 * Class used for logging from the SDK.
 */
public final class LDSDKLogger {

    /**
     * Created lazily by getInstance. The level and the custom logger are static, so every instance
     * shares them.
     */
    private static LDSDKLogger instance;

    /**
     * Enum used to specify the loggers level.
     * Will decide from which log level the logger will report logs.
     */
    public enum LoggerLevel {

        LOGGER_LEVEL_VERBOSE(0),
        LOGGER_LEVEL_DEBUG(1),
        LOGGER_LEVEL_INFO(2),
        LOGGER_LEVEL_WARN(3),
        LOGGER_LEVEL_ERROR(4);

        private int value;

        LoggerLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Determines {@link LoggerLevel} from a provided integer value.
         * @param value An integer representing a LoggerLevel.
         * @return The determined LoggerLevel.
         */
        public static LoggerLevel fromInteger(int value) {
            // Maps the numbers 0 to 4 to levels. The mapping matches each level's value field.
            LoggerLevel level;

            switch (value) {
                case 0:
                    level = LOGGER_LEVEL_VERBOSE;
                    break;

                case 1:
                    level = LOGGER_LEVEL_DEBUG;
                    break;

                case 2:
                    level = LOGGER_LEVEL_INFO;
                    break;

                case 3:
                    level = LOGGER_LEVEL_WARN;
                    break;

                case 4:
                    level = LOGGER_LEVEL_ERROR;
                    break;

                // Unknown values fall back to verbose
                default:
                    // This warning is only emitted when the current level is WARN or lower, which
                    // the ERROR default filters out.
                    LDSDKLogger.w(
                            String.format(
                                "Reached default case when trying to determine LoggerLevel for value: %s. Level set to %s", value, LoggerLevel.LOGGER_LEVEL_VERBOSE.name()
                            )
                    );
                    level = LOGGER_LEVEL_VERBOSE;
                    break;
            }
            return level;
        }
    }

    private static CustomLogger customLogger = null;
    /**
     * Only errors are reported until setLogLevel lowers the threshold.
     */
    private static LoggerLevel loggerLevel = LoggerLevel.LOGGER_LEVEL_ERROR;

    public static synchronized LDSDKLogger getInstance() {
        if (instance == null) {
            instance = new LDSDKLogger();
        }
        return instance;
    }

    /** Set the custom logger to use with this object. */
    public void setCustomLogger(CustomLogger customLogger) {
        // The logger is stored statically, so it replaces the one used by every instance. Passing
        // null falls back to the default Android logger at the next log call.
        LDSDKLogger.customLogger = customLogger;
    }

    /**
     * Set loggers level.
     * @param level {@link LoggerLevel} enum indicating which log level to use.
     */
    public void setLogLevel(LoggerLevel level) {
        loggerLevel = level;
    }

    /** Get loggers level. */
    public LoggerLevel getLoggerLevel() {
        return loggerLevel;
    }

    /**
     * Report log of {@link LoggerLevel#LOGGER_LEVEL_VERBOSE} level.
     * @param msg Message to report to logger.
     */
    public static void v(String msg) {
        log(LoggerLevel.LOGGER_LEVEL_VERBOSE, msg);
    }

    /**
     * Report log of {@link LoggerLevel#LOGGER_LEVEL_DEBUG} level.
     * @param msg Message to report to logger.
     */
    public static void d(String msg) {
        log(LoggerLevel.LOGGER_LEVEL_DEBUG, msg);
    }

    /**
     * Report log of {@link LoggerLevel#LOGGER_LEVEL_INFO} level.
     * @param msg Message to report to logger.
     */
    public static void i(String msg) {
        log(LoggerLevel.LOGGER_LEVEL_INFO, msg);
    }

    /**
     * Report log of {@link LoggerLevel#LOGGER_LEVEL_WARN} level.
     * @param msg Message to report to logger.
     */
    public static void w(String msg) {
        log(LoggerLevel.LOGGER_LEVEL_WARN, msg);
    }

    /**
     * Report log of {@link LoggerLevel#LOGGER_LEVEL_ERROR} level.
     * @param msg Message to report to logger.
     */
    public static void e(String msg) {
        log(LoggerLevel.LOGGER_LEVEL_ERROR, msg);
    }

    /** Report an exception if log level is set to {@link LoggerLevel#LOGGER_LEVEL_ERROR} or below */
    public static void e(Exception e) {
        // A default logger is created lazily, so logging works without any setup.
        if (customLogger == null) {
            customLogger = new DefaultAndroidCustomLogger();
        }
        // ERROR is the highest level, so this check passes for every level that can be set.
        if (loggerLevel.ordinal() <= LoggerLevel.LOGGER_LEVEL_ERROR.ordinal()) {
            customLogger.error(e);
        }
    }

    private static void log(LoggerLevel level, String msg) {
        if (customLogger == null) {
            customLogger = new DefaultAndroidCustomLogger();
        }
        // A message is reported when its level is at or above the configured threshold. For
        // example, with the threshold at INFO, debug is dropped and warn is logged.
        if (loggerLevel.ordinal() <= level.ordinal()) {
            switch (level) {

                case LOGGER_LEVEL_VERBOSE:
                    customLogger.verbose(msg);
                    break;

                case LOGGER_LEVEL_DEBUG:
                    customLogger.debug(msg);
                    break;

                case LOGGER_LEVEL_INFO:
                    customLogger.info(msg);
                    break;

                case LOGGER_LEVEL_WARN:
                    customLogger.warn(msg);
                    break;

                case LOGGER_LEVEL_ERROR:
                    customLogger.error(msg);
                    break;
            }
        }
    }
}
