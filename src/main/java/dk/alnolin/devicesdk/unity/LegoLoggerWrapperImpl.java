package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * This class provides helper function for wrapping the logger API
 */
public class LegoLoggerWrapperImpl implements LegoLoggerWrapper
{
    // region Singleton declaration
    private static LegoLoggerWrapperImpl instance = null;

    /**
     * Lazy singleton, not thread safe.
     */
    public static LegoLoggerWrapperImpl getInstance()
    {
        if(instance == null)
            instance = new LegoLoggerWrapperImpl();

        return instance;
    }
    // endregion

    // region Properties
    private LDSDKLogger logger;
    // endregion

    // region Constructors
    private LegoLoggerWrapperImpl()
    {
        // Wraps the shared logger, so a level set here affects the whole SDK.
        this(LDSDKLogger.getInstance());
    }

    LegoLoggerWrapperImpl(LDSDKLogger logger)
    {
        this.logger = logger;
    }
    // endregion

    // region Logger wrapper overrides
    /**
     * Sets the global SDK logging level
     * @param level the new logging level
     */
    @Override
    public void setLogLevel(int level)
    {
        // The mapping from integer to level is left to LoggerLevel.fromInteger.
        this.logger.setLogLevel(LDSDKLogger.LoggerLevel.fromInteger(level));
    }
    // endregion
}
