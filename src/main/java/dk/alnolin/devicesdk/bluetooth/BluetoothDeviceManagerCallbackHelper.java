/*
 * Fans device-manager events out to every registered LegoBluetoothDeviceManagerCallbackListener.
 * Listeners join and leave a concurrent set, and each perform method captures its arguments in a
 * Runnable. That Runnable loops over the set and calls one listener method, and it is handed to
 * the shared HandlerHelper instead of calling listeners inline. The set is read when the Runnable
 * runs, not when it is posted, so a listener added or removed in between may or may not get that
 * event.
 */
package dk.alnolin.devicesdk.bluetooth;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BluetoothDeviceManagerCallbackHelper {

    /**
     * A set view over a ConcurrentHashMap, so adds and removes can happen from any thread while a
     * posted Runnable iterates, without ConcurrentModificationException. A listener registered
     * twice is held once, and the map rejects a null listener with a NullPointerException.
     */
    private final Set<LegoBluetoothDeviceManagerCallbackListener> callbackListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<LegoBluetoothDeviceManagerCallbackListener, Boolean>());

    protected void registerCallbackListener(final LegoBluetoothDeviceManagerCallbackListener callback) {
        callbackListeners.add(callback);
    }

    protected void unregisterCallbackListener(final LegoBluetoothDeviceManagerCallbackListener callback) {
        // Removing a listener that was never added does nothing; a Runnable already iterating may
        // still call the removed listener.
        callbackListeners.remove(callback);
    }

    protected void performDeviceDidAppearCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        // The arguments are final so the anonymous Runnable can capture them; listeners get the
        // values passed to this call, not whatever the caller holds later.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Listeners are called in the map's iteration order, not in registration order.
                for (LegoBluetoothDeviceManagerCallbackListener listener : callbackListeners) {
                    listener.onDeviceDidAppear(legoBluetoothDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDeviceDidDisappearCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDeviceDidDisappear(legoBluetoothDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performWillStartConnectingToDeviceCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onWillStartConnectingToDevice(legoBluetoothDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidStartInterrogatingDeviceCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidStartInterrogatingDevice(legoBluetoothDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidFinishInterrogatingDeviceCallback(final LegoBluetoothDevice legoBluetoothDevice) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFinishInterrogatingDevice(legoBluetoothDevice);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * autoReconnect and deviceError are forwarded unchanged to each listener; this helper does not
     * interpret them.
     */
    protected void performDidDisconnectFromDeviceCallback(final LegoBluetoothDevice legoBluetoothDevice,
                                                          final boolean autoReconnect, final LDSDKError deviceError) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidDisconnectFromDevice(legoBluetoothDevice, autoReconnect, deviceError);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidFailToConnectToDeviceCallback(final LegoBluetoothDevice legoBluetoothDevice,
                                                           final boolean autoReconnect, final LDSDKError deviceError) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (LegoBluetoothDeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFailToConnectToDevice(legoBluetoothDevice, autoReconnect, deviceError);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Post the runnable through the shared handler.
     *
     * @param runnable Runnable
     */
    private void postRunnableFromSuitedHandler(final Runnable runnable) {
        // Every perform method funnels through here, so changing which queue or thread runs the
        // callbacks only needs a change in this line.
        HandlerHelper.getInstance().post(runnable);
    }
}
