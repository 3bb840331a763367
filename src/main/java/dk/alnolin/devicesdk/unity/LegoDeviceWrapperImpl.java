package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.services.LegoService;

/**
 * This class wraps the device API for Unity and forwards device callbacks to Unity.
 */
public class LegoDeviceWrapperImpl implements LegoDeviceWrapper, DeviceCallbackListener
{
    // region Singleton declaration
    private static LegoDeviceWrapperImpl instance = null;

    /**
     * Lazy singleton, not thread safe. Its constructor also pulls in the manager wrapper
     * singleton, which in turn refers back to this one, so the constructor stores the instance
     * before it fetches the other wrappers.
     */
    public static LegoDeviceWrapperImpl getInstance()
    {
        if(instance == null)
            instance = new LegoDeviceWrapperImpl();

        return instance;
    }
    // endregion

    // region Properties
    private LegoDeviceManagerWrapperImpl deviceManagerWrapper;
    /**
     * Attached to each service as it is added so that service events reach Unity.
     */
    private LegoServiceWrapperImpl serviceWrapper;
    private WrapperSerialization wrapperSerialization;
    private UnityInvoker unityInvoker;
    // endregion

    // region Constructors
    private LegoDeviceWrapperImpl()
    {
        this(null, null, new WrapperSerialization(), new UnityInvoker());
        instance = this;
        this.deviceManagerWrapper = LegoDeviceManagerWrapperImpl.getInstance();
        this.serviceWrapper = LegoServiceWrapperImpl.getInstance();
    }

    LegoDeviceWrapperImpl(LegoDeviceManagerWrapperImpl deviceManagerWrapper, LegoServiceWrapperImpl serviceWrapper,
                          WrapperSerialization wrapperSerialization, UnityInvoker unityInvoker)
    {
        this.deviceManagerWrapper = deviceManagerWrapper;
        this.serviceWrapper = serviceWrapper;
        this.wrapperSerialization = wrapperSerialization;
        this.unityInvoker = unityInvoker;
    }
    // endregion

    /**
     * Changes the device name
     * @param legoDeviceID to change name for. This is the ID string from the LegoDevice object.
     * @param name the new name
     */
    @Override
    public void changeDeviceName(String legoDeviceID, String name)
    {
        // A device that cannot be found is ignored, and only a warning is logged.
        LegoDevice legoDevice = deviceManagerWrapper.findDevice(legoDeviceID);

        if (legoDevice != null)
            legoDevice.setName(name);
    }

    // region Device did callbacks

    @Override
    public void didUpdateDeviceInfo(LegoDevice legoDevice, DeviceInfo deviceInfo, LDSDKError error)
    {
        // TODO: Serialize error
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidUpdateDeviceInfo,
                wrapperSerialization.serializeDevice(legoDevice));
    }

    /**
     * The name change is reported through this callback, not by changeDeviceName.
     */
    @Override
    public void didChangeNameFrom(LegoDevice legoDevice, String oldName, String newName)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidChangeName,
                wrapperSerialization.serializeDeviceNameChange(legoDevice, oldName, newName));
    }

    @Override
    public void didChangeButtonState(LegoDevice legoDevice, boolean pushed)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidChangeButtonState,
                wrapperSerialization.serializeDeviceButtonStateChange(legoDevice, pushed));
    }

    @Override
    public void didUpdateBatteryLevel(LegoDevice legoDevice, int level)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidUpdateBatteryLevel,
                wrapperSerialization.serializeDeviceBatteryLevel(legoDevice, level));
    }

    @Override
    public void didUpdateLowVoltageState(LegoDevice legoDevice, boolean lowVoltage)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidUpdateLowVoltageState,
                wrapperSerialization.serializeDeviceLowVoltage(legoDevice, lowVoltage));
    }

    @Override
    public void didAddService(LegoDevice legoDevice, LegoService service)
    {
        // Registered before Unity is told, so that no event from the new service is missed.
        service.registerCallbackListener(this.serviceWrapper);
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidAddService,
                wrapperSerialization.serializeService(service));
    }

    @Override
    public void didRemoveService(LegoDevice legoDevice, LegoService service)
    {
        // The flag passed to serializeService here is what distinguishes a removed service from an
        // added one.
        service.unregisterCallbackListener(this.serviceWrapper);
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidRemoveService,
                wrapperSerialization.serializeService(service, true));
    }

    @Override
    public void didFailToAddServiceWithError(LegoDevice legoDevice, LDSDKError error)
    {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEDeviceDidFailToAddServiceWithError,
                wrapperSerialization.serializeDeviceError(legoDevice, error));
    }
    // endregion
}
