package dk.alnolin.devicesdk.bluetooth;

import android.util.SparseArray;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class manages a list of {@link IOCallbackListener}, and provides method to notify listeners.
 * Use this to wrap a {@link IOCallbackListener}, and then use this class in your {@link LegoBluetoothDevice} instead
 * of iterating the list itself.
 *
 * The method {@link #performDidReceiveValueDataCallback(dk.alnolin.devicesdk.input_output.IO, android.util.SparseArray)}
 * asks each {@link dk.alnolin.devicesdk.input_output.IOCallbackListener} for its connect info for the given IO,
 * and looks up the data payload stored under that connect id.
 * If a payload for a given id exists in the map, the value will be notified through
 * {@link dk.alnolin.devicesdk.input_output.IOCallbackListener#didReceiveValueData(dk.alnolin.devicesdk.input_output.IO, byte[])}.
 *
 */
public class IoCallbackHelper {

    /**
     * Backed by a ConcurrentHashMap so listeners can register or unregister while a posted
     * runnable iterates; iteration is weakly consistent and never throws
     * ConcurrentModificationException. Adding the same listener twice keeps one entry.
     */
    final private Set<IOCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<IOCallbackListener, Boolean>());

    /**
     * Register a {@link IOCallbackListener}
     */
    public void registerCallbackListener(IOCallbackListener callback) {
        callbackListeners.add(callback);
    }

    /**
     * Unregister a {@link IOCallbackListener}
     */
    public void unregisterCallbackListener(IOCallbackListener callback) {
        callbackListeners.remove(callback);
    }

    /**
     * The returned connect info is ignored here; every registered listener is asked on the handler
     * thread.
     */
    public void performDidRequestConnectInfo(final IO io) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    callbackListener.didRequestConnectInfo(io);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    public void performDidReceiveValueDataCallback(final IO io, final SparseArray<byte[]> idToValue) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Listeners are matched by connect id, so one IO can serve several listeners each
                // reading its own payload. A null connect info from a listener would throw and
                // stop the remaining listeners.
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    byte[] values = idToValue.get(connectInfo.getConnectId());
                    // No payload for this listener's id means nothing is delivered to it, which is
                    // normal when the map only holds some ids.
                    if (values == null) {
                        continue;
                    }
                    // Let the callbackListener interpret this data
                    callbackListener.didReceiveValueData(io, values);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    public void performDidReceiveInputFormatCallback(final IO io, final InputFormat format) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (IOCallbackListener callbackListener : callbackListeners) {
                    ConnectInfo connectInfo = callbackListener.didRequestConnectInfo(io);
                    // Only the listener whose connect id equals the format's id gets the format;
                    // all others are skipped.
                    if (connectInfo.getConnectId() != format.getConnectId()) {
                        continue;
                    }
                    // Let the callbackListener interpret this data
                    callbackListener.didReceiveInputFormat(io, format);
                }
            }
        };

        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * All callbacks run later on the HandlerHelper thread, not on the caller's thread, so
     * arguments are read when the runnable runs.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }
}
