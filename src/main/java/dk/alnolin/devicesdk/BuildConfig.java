package dk.alnolin.devicesdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dk.alnolin.devicesdk";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 24000;
    public static final String VERSION_NAME = "2.4.0";
    public static final String BLUETOOTH_DEVICE_FIRMWARE_VERSION = "1.0.3.0";
}
