/*
 * Delivers device manager events to listeners by posting one runnable per event to the shared
 * handler. Each runnable loops over the listener set as it stands when it runs. Callers therefore
 * return before any listener is called. The set is backed by a ConcurrentHashMap, so listeners may
 * register or unregister during a delivery loop without a ConcurrentModificationException.
 */
package dk.alnolin.devicesdk.device;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class DeviceManagerCallbackHelper {

    /**
     * A set, so registering the same listener twice keeps one entry and it is called once per
     * event.
     */
    private final Set<DeviceManagerCallbackListener> callbackListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<DeviceManagerCallbackListener, Boolean>());

    protected void registerCallbackListener(final DeviceManagerCallbackListener callback) {
        callbackListeners.add(callback);
    }

    /**
     * Also drops the listener from events already posted but not yet run, since the loop reads the
     * set only at run time.
     */
    protected void unregisterCallbackListener(final DeviceManagerCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    protected void performDeviceAppearedCallback(final LegoDevice device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Arguments were captured as finals when the event was posted; a listener added
                // between post and run still receives this event.
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDeviceAppeared(device);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDeviceDisappearedCallback(final LegoDevice device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDeviceDisappeared(device);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performWillStartConnectingToDeviceCallback(final LegoDevice device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onWillStartConnectingToDevice(device);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * The flag and the error are passed to every listener as given.
     */
    protected void performDidFailToConnectToDevice(final LegoDevice device, final boolean autoReconnect, final LDSDKError error) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFailToConnectToDevice(device, autoReconnect, error);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidDisconnectFromDevice(final LegoDevice device, final boolean autoReconnect, final LDSDKError error) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidDisconnectFromDevice(device, autoReconnect, error);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidStartInterrogatingDevice(final LegoDevice device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidStartInterrogatingDevice(device);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    protected void performDidFinishInterrogatingDevice(final LegoDevice device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (DeviceManagerCallbackListener callbackListener : callbackListeners) {
                    callbackListener.onDidFinishInterrogatingDevice(device);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Post the runnable through the shared handler.
     */
    private void postRunnableFromSuitedHandler(final Runnable runnable) {
        // Every event goes through this one call, so all of them use the same handler.
        HandlerHelper.getInstance().post(runnable);
    }
}
