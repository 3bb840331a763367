package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.services.LegoService;

/**
 * Receives the events of one device, posted through the shared handler.
 */
public interface DeviceCallbackListener {

    /**
     * The error is set when the device's firmware is not supported, and is null otherwise.
     */
    void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error);

    void didChangeNameFrom(LegoDevice device, String oldName, String newName);

    void didChangeButtonState(LegoDevice device, boolean pressed);

    void didUpdateBatteryLevel(LegoDevice device, int batteryLevel);

    void didUpdateLowVoltageState(LegoDevice device, boolean lowVoltage);

    void didAddService(LegoDevice device, LegoService service);

    void didRemoveService(LegoDevice device, LegoService service);

    void didFailToAddServiceWithError(LegoDevice device, LDSDKError error);
}
