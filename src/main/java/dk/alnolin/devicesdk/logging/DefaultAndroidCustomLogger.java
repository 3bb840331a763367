package dk.alnolin.devicesdk.logging;

import android.util.Log;

/**
 * The logger LDSDKLogger uses when no custom logger is set; it writes to the Android log.
 */
class DefaultAndroidCustomLogger implements CustomLogger {

    /**
     * Every SDK message shares this tag, so the output can be filtered as one stream.
     */
    private static final String TAG = "LEGODeviceSDK";

    @Override
    public void verbose(String msg) {
        Log.v(TAG, msg);
    }

    @Override
    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void info(String msg) {
        Log.i(TAG, msg);
    }

    @Override
    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    @Override
    public void error(String msg) {
        Log.e(TAG, msg);
    }

    @Override
    public void error(Exception e) {
        // getMessage may be null; String.valueOf turns that into the text "null" so the log call
        // always gets a string.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
