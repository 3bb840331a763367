/*
 * Callback interface for motion sensor listeners, which receive distance changes in detect mode
 * and the current count in count mode.
 */
package dk.alnolin.devicesdk.services;

public interface MotionSensorCallbackListener extends ServiceCallbackListener {

    public void didUpdateDistance(MotionSensor motionSensor, float oldDistance, float newDistance);

    public void didUpdateCount(MotionSensor motionSensor, int count);
}
