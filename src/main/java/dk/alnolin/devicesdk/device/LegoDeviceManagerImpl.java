/*
 * Acts as the single entry point for finding and connecting to devices: one lazily created
 * process-wide instance passes scan, connect, cancel and query calls to a Bluetooth device
 * manager. It then passes that manager's device events on to listeners kept in callbackHelper. The
 * Bluetooth manager is created only by scan, so before the first scan the device queries return
 * empty lists and connect and cancel have nothing to delegate to. Timeout and auto-reconnect
 * settings are stored here and copied to the Bluetooth manager on every scan, and on every change
 * once it exists, so values set before scanning still take effect.
 */
package dk.alnolin.devicesdk.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import dk.alnolin.devicesdk.BuildConfig;
import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerCallbackListener;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerImpl;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LegoDeviceManagerImpl implements LegoDeviceManager, LegoBluetoothDeviceManagerCallbackListener
{
    /**
     * Null until the first scan; other methods either check it for null or expect scan to have
     * run.
     */
    private LegoBluetoothDeviceManagerImpl bluetoothDeviceManager;

    /**
     * Devices reported as appeared and not yet reported as gone, kept current by the appear and
     * disappear callbacks below.
     */
    private final Set<LegoBluetoothDevice> devices = new HashSet<LegoBluetoothDevice>();

    private static LegoDeviceManager instance = null;
    /**
     * Default connect timeout, passed to the Bluetooth manager at each scan until
     * setConnectRequestTimeoutInterval changes it.
     */
    private long connectRequestTimeoutInterval = 10000L;
    private boolean automaticReconnectOnConnectionLostEnabled;
    /**
     * Holds the listeners registered on this manager and receives each event forwarded from the
     * Bluetooth manager.
     */
    private DeviceManagerCallbackHelper callbackHelper;

    /**
     * Creates the instance on the first call and returns that same one afterwards, so all callers
     * share its settings and listeners.
     */
    public static LegoDeviceManager getInstance()
    {
        if (instance == null)
        {
            instance = new LegoDeviceManagerImpl();
        }

        return instance;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private LegoDeviceManagerImpl()
    {
        callbackHelper = new DeviceManagerCallbackHelper();
        // Every part of the SDK posts its callbacks through this one handler on the main thread.
        HandlerHelper.getInstance().setMainHandler(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void scan(Context context) throws IllegalStateException
    {
        // Created only once; if the adapter wrapper throws IllegalStateException, the field stays
        // null and the exception reaches the caller, so a later scan tries again.
        if (bluetoothDeviceManager == null)
        {
            bluetoothDeviceManager = new LegoBluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(context.getApplicationContext()));
        }

        // Settings made before the manager existed are pushed now, and again on every scan, so the
        // manager matches this object's fields.
        bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        // Registering before the scan starts lets appear events from this scan reach this object.
        bluetoothDeviceManager.registerCallbackListener(this);
        bluetoothDeviceManager.scan(context);
    }

    @Override
    public void stopScanning()
    {
        if (bluetoothDeviceManager != null)
        {
            bluetoothDeviceManager.stopScanning();
        }
    }

    @Override
    public void connectToDevice(Context context, LegoDevice device)
    {
        // Only Bluetooth devices are handled; any other LegoDevice, or null, fails instanceof and
        // is only logged. The manager must already exist, which only scan arranges.
        if (device instanceof LegoBluetoothDevice)
        {
            bluetoothDeviceManager.connectToDevice(context.getApplicationContext(), (LegoBluetoothDevice) device);
        }
        else
        {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public void setConnectRequestTimeoutInterval(long timeoutInterval)
    {
        connectRequestTimeoutInterval = timeoutInterval;
        // Stored even without a manager so that the next scan applies it.
        if (bluetoothDeviceManager != null)
        {
            bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        }
    }

    @Override
    public long getConnectRequestTimeoutInterval()
    {
        return connectRequestTimeoutInterval;
    }

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean enabled)
    {
        automaticReconnectOnConnectionLostEnabled = enabled;
        if (bluetoothDeviceManager != null)
        {
            bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        }
    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled()
    {
        return automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public void cancelDeviceConnection(LegoDevice device)
    {
        if (device instanceof LegoBluetoothDevice)
        {
            bluetoothDeviceManager.cancelDeviceConnection((LegoBluetoothDevice) device);
        }
        else
        {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    @Override
    public List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState connectionState)
    {
        // Before any scan there is nothing to query, so an empty immutable list is returned.
        if (bluetoothDeviceManager != null)
        {
            return bluetoothDeviceManager.devicesInState(connectionState);
        }

        return Collections.emptyList();
    }

    @Override
    public List<? extends LegoDevice> allDevices()
    {
        if (bluetoothDeviceManager != null)
        {
            return bluetoothDeviceManager.allDevices();
        }

        return Collections.emptyList();
    }

    @Override
    public void registerCallbackListener(DeviceManagerCallbackListener callbackListener)
    {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener)
    {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    /**
     * Reports the version name from the SDK's generated build configuration.
     */
    @Override
    public String getSDKVersion()
    {
        return BuildConfig.VERSION_NAME;
    }

    //Delegate methods

    @Override
    public void onDeviceDidAppear(LegoBluetoothDevice device)
    {
        // Stored before listeners are told; a device already in the set is not added a second
        // time.
        devices.add(device);
        callbackHelper.performDeviceAppearedCallback(device);
    }

    @Override
    public void onDeviceDidDisappear(LegoBluetoothDevice device)
    {
        // Removing a device that is not in the set leaves the set unchanged, but listeners are
        // still told.
        devices.remove(device);
        callbackHelper.performDeviceDisappearedCallback(device);
    }

    @Override
    public void onWillStartConnectingToDevice(LegoBluetoothDevice device)
    {
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
    }

    @Override
    public void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error)
    {
        // autoReconnect and error are passed through unchanged so listeners can act on them.
        callbackHelper.performDidFailToConnectToDevice(device, autoReconnect, error);
    }

    @Override
    public void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean autoReconnect, LDSDKError error)
    {
        callbackHelper.performDidDisconnectFromDevice(device, autoReconnect, error);
    }

    @Override
    public void onDidStartInterrogatingDevice(LegoBluetoothDevice device)
    {
        callbackHelper.performDidStartInterrogatingDevice(device);
    }

    @Override
    public void onDidFinishInterrogatingDevice(LegoBluetoothDevice device)
    {
        callbackHelper.performDidFinishInterrogatingDevice(device);
    }

    /**
     * Wraps the Android Bluetooth adapter for the given context; the IllegalStateException
     * declared here is passed on by scan.
     */
    private AndroidBluetoothAdapterWrapper getAndroidBluetoothAdapter(Context applicationContext) throws IllegalStateException
    {
        return new AndroidBluetoothAdapterWrapperImpl(applicationContext);
    }
}
