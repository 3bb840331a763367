/*
 * Fans device-level events out to every registered DeviceCallbackListener: info updates, button
 * state, low voltage, battery level, name changes, and services added, removed or failed. Callers
 * manage the concurrent listener set through the public register and unregister methods. Each
 * perform method captures its arguments in a Runnable that iterates the set and calls one listener
 * method, then posts it to the shared HandlerHelper. The set is read when the Runnable runs, so
 * membership at that moment decides who receives the event.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCallbackHelper {

    /**
     * Backed by a ConcurrentHashMap, so registration on one thread and iteration in a posted
     * Runnable can overlap without ConcurrentModificationException. Duplicates collapse to one
     * entry, and null is rejected with a NullPointerException.
     */
    private final Set<DeviceCallbackListener> callbackListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<DeviceCallbackListener, Boolean>());

    /**
     * Public, unlike the perform methods, so outside code can subscribe, while only this package
     * and subclasses can fire events.
     */
    public void registerCallbackListener(final DeviceCallbackListener callback) {
        callbackListeners.add(callback);
    }

    public void unregisterCallbackListener(final DeviceCallbackListener callback) {
        callbackListeners.remove(callback);
    }


    /**
     * deviceInfo and deviceError are passed through as given; listeners receive both and decide
     * which applies.
     */
    protected void performDidUpdateDeviceInfoCallback(final LegoDevice device, final DeviceInfo deviceInfo, final LDSDKError deviceError) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Listeners are called one after another in the map's iteration order; a listener
                // that throws ends the loop, so later listeners miss this event.
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateDeviceInfo(device, deviceInfo, deviceError);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidChangeButtonStateCallback(final LegoDevice device, final boolean isButtonPressed) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didChangeButtonState(device, isButtonPressed);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidUpdateLowVoltageStateCallback(final LegoDevice device, final boolean lowVoltage) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateLowVoltageState(device, lowVoltage);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidUpdateBatteryLevelCallback(final LegoDevice device, final int batteryLevel) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didUpdateBatteryLevel(device, batteryLevel);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Both the old and the new name are captured when the event is posted, so listeners get the
     * pair as it was when the change was reported.
     */
    protected void performDidChangeNameCallback(final LegoDevice device, final String oldName, final String newName) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didChangeNameFrom(device, oldName, newName);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidFailToAddServiceWithErrorCallback(final LegoDevice device, final LDSDKError deviceError) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didFailToAddServiceWithError(device, deviceError);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidRemoveServiceCallback(final LegoDevice device, final LegoService legoService) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didRemoveService(device, legoService);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidAddServiceCallback(final LegoDevice device, final LegoService legoService) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didAddService(device, legoService);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    // CALLBACK WRAPPERS

    /**
     * Post the runnable through the shared handler.
     *
     * @param runnable Runnable
     */
    private void postRunnableFromSuitedHandler(final Runnable runnable) {
        // Every perform method posts through this single point, so HandlerHelper alone decides
        // where listeners run.
        HandlerHelper.getInstance().post(runnable);
    }
}
