package dk.alnolin.devicesdk.unity;

import android.content.Context;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;

/**
 *  This class is a convenience wrapper of the LegoDeviceManager class. It is discovering
 *  Bluetooth Low Energy peripherals which supports the LEGO Wireless Protocol for Android.
 *  This SDK allows you to control the found devices, get sensor data and much more.
 *
 *  To discover devices, call [scan()].
 *  It is recommended to stop the scan process as soon as you connect to the device by calling
 *  the stopScanning() method.
 *
 *  For each new device discovered by the manager a LegoDevice object is created and passed to
 *  the onDeviceAppeared() callback.
 *
 *  To connect to a device, call connectToDevice(String legoDeviceID).
 */
public class LegoDeviceManagerWrapperImpl implements LegoDeviceManagerWrapper, DeviceManagerCallbackListener
{
    // region Singleton declaration
    private static LegoDeviceManagerWrapperImpl instance = null;

    /**
     * Lazy singleton without synchronization; two threads calling it first at once could each
     * build an instance.
     */
    public static LegoDeviceManagerWrapperImpl getInstance()
    {
        if(instance == null)
            instance = new LegoDeviceManagerWrapperImpl();

        return instance;
    }
    // endregion

    // region Properties
    private Context context;
    private LegoDeviceManager deviceManager;
    private LegoDeviceWrapperImpl deviceWrapper;
    private WrapperSerialization wrapperSerialization;
    private UnityInvoker unityInvoker;

    @Override
    public Context getContext()
    {
        return this.context;
    }

    @Override
    public void setContext(Context context)
    {
        this.context = context;
    }
    // endregion

    // region Constructors
    private LegoDeviceManagerWrapperImpl()
    {
        // The device wrapper singleton's own constructor calls back into getInstance, so this
        // instance is stored before the device wrapper is fetched.
        this(LegoDeviceManagerImpl.getInstance(), null, new WrapperSerialization(), new UnityInvoker());
        instance = this;
        this.deviceWrapper = LegoDeviceWrapperImpl.getInstance();
    }

    LegoDeviceManagerWrapperImpl(LegoDeviceManager deviceManager, LegoDeviceWrapperImpl deviceWrapper, WrapperSerialization wrapperSerialization, UnityInvoker unityInvoker)
    {
        this.deviceManager = deviceManager;
        // Registers this object as a listener before the constructor finishes, so callbacks can
        // reach a partly built wrapper.
        this.deviceManager.registerCallbackListener(this);

        this.deviceWrapper = deviceWrapper;

        this.wrapperSerialization = wrapperSerialization;
        this.unityInvoker = unityInvoker;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs only when the object is collected, and the static instance keeps it reachable.
        this.deviceManager.unregisterCallbackListener(this);
        super.finalize();
    }
    // endregion

    // region Device manager wrapper overrides
    @Override
    public void scan()
    {
        // Failures are logged and swallowed, so the Unity caller gets no error back.
        try {
            deviceManager.scan(context);
        }
        catch (Exception e)
        {
            LDSDKLogger.e(String.format("Scanning for devices could not be started: %s", e.getMessage()));
        }
    }

    @Override
    public void stopScanning()
    {
        try {
            deviceManager.stopScanning();
        }
        catch (Exception e)
        {
            LDSDKLogger.e(String.format("Scanning for devices could not be stopped: %s", e.getMessage()));
        }
    }

    @Override
    public void connectToDevice(String legoDeviceID)
    {
        LegoDevice legoDevice = findDevice(legoDeviceID);

        // An unknown ID does nothing apart from the warning logged by findDevice.
        if(legoDevice != null)
            deviceManager.connectToDevice(context, legoDevice);
    }

    @Override
    public void disconnectDevice(String legoDeviceID)
    {
        LegoDevice legoDevice = findDevice(legoDeviceID);

        if(legoDevice != null)
            deviceManager.cancelDeviceConnection(legoDevice);
    }

    @Override
    public String getAllDevices()
    {
        // Serializes every device the manager knows of, not only the connected ones.
        return wrapperSerialization.mapToJSONString(
            wrapperSerialization.serializeDevices(deviceManager.allDevices()));
    }
    // endregion

    // region Procedures
    public LegoDevice findDevice(String legoDeviceID)
    {
        // A linear search over all devices on every call; a null ID throws NullPointerException.
        for (LegoDevice device : deviceManager.allDevices())
        {
            if (legoDeviceID.equals(device.getDeviceId()))
                return device;
        }

        LDSDKLogger.w(String.format("Device not found: %s", legoDeviceID));
        return null;
    }

    /**
     * Returns null when the device or the service is missing, but throws when connectID is not an
     * integer.
     */
    public LegoService findService(String legoDeviceID, String connectID) throws LDSDKError
    {
        LegoDevice legoDevice = findDevice(legoDeviceID);

        if (legoDevice == null)
            return null;

        int serviceConnectID = 0;
        try
        {
            // connectID comes from Unity as a string, for example "1" becomes 1.
            serviceConnectID = Integer.parseInt(connectID);
        }
        catch (NumberFormatException e)
        {
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR,
                    String.format("Invalid service connect ID: %s", connectID));
        }

        for (LegoService service : legoDevice.getServices())
        {
            // Services are matched on connect ID alone, so the first match wins.
            if (serviceConnectID == service.getConnectInfo().getConnectId())
                return service;
        }

        LDSDKLogger.w(String.format("Service not found for device %s: %s", legoDeviceID, connectID));
        return null;
    }
    // endregion

    // region Unity invoker
    private void invokeUnityMethod(String name, LegoDevice device)
    {
        unityInvoker.invokeMethod(name, wrapperSerialization.serializeDevice(device));
    }
    // endregion

    // region Device manager callbacks
    @Override
    public void onDeviceAppeared(LegoDevice device)
    {
        // Each new device reports its own events through the shared device wrapper.
        device.registerCallbackListener(this.deviceWrapper);
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDeviceDidAppear, device);
    }

    @Override
    public void onDeviceDisappeared(LegoDevice device)
    {
        // Unregisters from the same wrapper that onDeviceAppeared registered.
        device.unregisterCallbackListener(this.deviceWrapper);
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDeviceDidDisappear, device);
    }

    @Override
    public void onWillStartConnectingToDevice(LegoDevice device)
    {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerWillStartConnectingToDevice, device);
    }

    @Override
    public void onDidFailToConnectToDevice(LegoDevice device, boolean willAutoReconnect, LDSDKError error)
    {
        // TODO: Serialize error
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidFailToConnectToDevice, device);
    }

    @Override
    public void onDidDisconnectFromDevice(LegoDevice device, boolean willAutoReconnect, LDSDKError error)
    {
        // TODO: Serialize error
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidDisconnectFromDevice, device);
    }

    @Override
    public void onDidStartInterrogatingDevice(LegoDevice device)
    {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidStartInterrogatingDevice, device);
    }

    @Override
    public void onDidFinishInterrogatingDevice(LegoDevice device)
    {
        invokeUnityMethod(UnitySDKCallbacks.LEDeviceManagerDidFinishInterrogatingDevice, device);
    }
    // endregion
}
