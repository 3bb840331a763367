package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.bluetooth.DeviceCallbackHelper;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state every device has; the Bluetooth device fills it from the advertisement and the
 * GATT characteristics.
 */
public abstract class LegoDeviceImpl implements LegoDevice {

    protected String name;
    /**
     * A new device starts disconnected and not advertising until the Bluetooth device moves it on.
     */
    protected DeviceState connectState = DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;
    protected List<LegoService> services = new ArrayList<>();
    /**
     * Null means the level has not been read yet, and getBatteryLevel passes that null on.
     */
    protected Integer batteryLevel;
    protected DeviceCallbackHelper callbackHelper = new DeviceCallbackHelper();
    /**
     * Category and supported functions stay null until the advertisement has been read.
     */
    protected DeviceCategory category;
    protected DeviceFunction supportedFunctions;
    protected int lastConnectedNetworkId;
    protected boolean buttonPressed;
    protected boolean lowVoltage;
    /**
     * Exists from the start, with every value unset, so a device that has only just appeared can
     * be serialized.
     */
    protected DeviceInfo deviceInfo = new DeviceInfo();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public boolean isButtonPressed() {
        return buttonPressed;
    }

    @Override
    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public DeviceState getConnectState() {
        return connectState;
    }

    @Override
    public List<LegoService> getServices() {
        // Returns the list itself, not a copy, so callers see later adds and removes.
        return services;
    }

    @Override
    public void registerCallbackListener(DeviceCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(DeviceCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }
}
