/*
 * Delivers service change events to every registered listener by wrapping each delivery in a
 * Runnable and posting it through the HandlerHelper singleton, so listeners run whenever and
 * wherever that helper executes posted work rather than on the caller's stack. The shared listener
 * set is read inside each Runnable when it runs, not when the event is raised. A listener added
 * after an event is raised but before its Runnable runs still receives it. The two generic events
 * go to all listeners. Each sensor-specific event goes only to listeners that also implement the
 * matching sub-interface.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This helper class delivers service callbacks to the registered listeners
 * by posting them through the shared HandlerHelper.
 */
class LegoServiceCallbackHelper {
    /**
     * Backed by a ConcurrentHashMap, so a listener may register or unregister while a posted
     * Runnable is iterating, without a ConcurrentModificationException; the iteration may or may
     * not see that change. Adding the same listener twice keeps one entry, and a null listener is
     * rejected by the map with a NullPointerException.
     */
    private final Set<ServiceCallbackListener> callbackListeners = Collections.newSetFromMap(new ConcurrentHashMap<ServiceCallbackListener, Boolean>());

    protected void registerCallbackListener(ServiceCallbackListener callback){
        callbackListeners.add(callback);
    }

    protected void unregisterCallbackListener(ServiceCallbackListener callback){
        callbackListeners.remove(callback);
    }

    /**
     * Returns the live set, not a copy, so anything a caller adds or removes through it changes
     * which listeners receive later deliveries.
     */
    public Set<ServiceCallbackListener> getCallbackListeners() {
        return callbackListeners;
    }

    /**
     * Old and new formats are captured in the Runnable as they are, so listeners see the objects
     * passed in here. Which listeners are notified is decided only when the Runnable runs.
     */
    protected void performDidUpdateInputFormatCallback(final LegoService service, final InputFormat oldFormat, final InputFormat inputFormat){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    callbackListener.didUpdateInputFormat(service, oldFormat, inputFormat);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * The arrays are handed to listeners by reference. If a caller changes their contents before
     * the posted Runnable runs, listeners see the changed bytes.
     */
    protected void performDidUpdateValueDataCallback(final LegoService service, final byte[] oldData, final byte[] valueData){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    callbackListener.didUpdateValueData(service, oldData, valueData);
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Every perform method funnels through here, so the thread and timing of all callbacks depend
     * solely on how HandlerHelper executes posted work.
     */
    private void postRunnableFromSuitedHandler(Runnable runnable) {
        HandlerHelper.getInstance().post(runnable);
    }

    /**
     * Listeners that implement only ServiceCallbackListener are skipped; only
     * MotionSensorCallbackListener implementations receive distance changes.
     */
    public void performDidUpdateMotionSensorDistanceCallback(final MotionSensor motionSensor, final float oldDistance, final float newDistance) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof MotionSensorCallbackListener) {
                        ((MotionSensorCallbackListener)callbackListener).didUpdateDistance(motionSensor, oldDistance, newDistance);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Unlike the distance event, only the new count is delivered, with no previous value.
     */
    public void performDidUpdateMotionSensorCountCallback(final MotionSensor motionSensor, final int count) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof MotionSensorCallbackListener) {
                        ((MotionSensorCallbackListener)callbackListener).didUpdateCount(motionSensor, count);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Carries no colour value; listeners read it from the RGBLight they are given.
     */
    public void performRGBLightDefaultColorInitializedCallback(final RGBLight rgbLight) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof RGBLightCallbackListener) {
                        ((RGBLightCallbackListener)callbackListener).didReadInitialColor(rgbLight);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Colours are boxed Integers and are passed through unchanged to RGBLightCallbackListener
     * implementations only.
     */
    public void performRGBLightDidUpdateValueCallback(final RGBLight rgbLight, final Integer oldColor, final Integer color) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof RGBLightCallbackListener) {
                        ((RGBLightCallbackListener)callbackListener).didUpdateRGBValue(rgbLight, oldColor, color);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Old and new colour indexes are passed as they are, with no range check here.
     */
    public void performRGBLightDidUpdateColorIndexCallback(final RGBLight rgbLight, final int oldColorIndex, final int newColorIndex) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof RGBLightCallbackListener) {
                        ((RGBLightCallbackListener)callbackListener).didUpdateRGBColorIndex(rgbLight, oldColorIndex, newColorIndex);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Tilt events in this and the next two methods reach only TiltSensorCallbackListener
     * implementations.
     */
    public void performDidUpdateTiltDirection(final TiltSensor tiltSensor, final TiltSensor.TiltSensorDirection oldDirection, final TiltSensor.TiltSensorDirection direction) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof TiltSensorCallbackListener) {
                        ((TiltSensorCallbackListener)callbackListener).didUpdateDirection(tiltSensor, oldDirection, direction);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    public void performDidUpdateTiltAngle(final TiltSensor tiltSensor, final TiltSensor.TiltSensorAngle oldAngle, final TiltSensor.TiltSensorAngle angle) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof TiltSensorCallbackListener) {
                        ((TiltSensorCallbackListener)callbackListener).didUpdateAngle(tiltSensor, oldAngle, angle);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    public void performDidUpdateTiltCrash(final TiltSensor tiltSensor, final TiltSensor.TiltSensorCrash oldCrash, final TiltSensor.TiltSensorCrash crash) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof TiltSensorCallbackListener) {
                        ((TiltSensorCallbackListener)callbackListener).didUpdateCrash(tiltSensor, oldCrash, crash);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Only the new reading is delivered, and only to VoltageSensorCallbackListener
     * implementations.
     */
    public void performDidUpdateMilliVolts(final VoltageSensor voltageSensor, final float milliVolts) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof VoltageSensorCallbackListener) {
                        ((VoltageSensorCallbackListener)callbackListener).didUpdateMilliVolts(voltageSensor, milliVolts);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }

    /**
     * Same shape as the voltage event: one new reading, delivered only to
     * CurrentSensorCallbackListener implementations.
     */
    public void performDidUpdateMilliAmps(final CurrentSensor currentSensor, final float milliAmps) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(ServiceCallbackListener callbackListener : callbackListeners){
                    if (callbackListener instanceof CurrentSensorCallbackListener) {
                        ((CurrentSensorCallbackListener)callbackListener).didUpdateMilliAmps(currentSensor, milliAmps);
                    }
                }
            }
        };
        postRunnableFromSuitedHandler(runnable);
    }
}
