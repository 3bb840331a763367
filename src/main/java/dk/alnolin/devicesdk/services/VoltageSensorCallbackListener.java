/*
 * Adds one event to the common service events: each voltage update, already in millivolts.
 */
package dk.alnolin.devicesdk.services;

public interface VoltageSensorCallbackListener extends ServiceCallbackListener {

    public void didUpdateMilliVolts(VoltageSensor voltageSensor, float milliVolts);
}
