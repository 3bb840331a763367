package dk.alnolin.devicesdk.services;

/**
 * Each callback fires only in the mode that reports its kind of value.
 */
public interface TiltSensorCallbackListener extends ServiceCallbackListener {

    /**
     * The first direction update passes UNKNOWN as the old direction.
     */
    public void didUpdateDirection(TiltSensor tiltSensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection);

    /**
     * Each call gets new angle objects, so compare x and y, not references.
     */
    public void didUpdateAngle(TiltSensor tiltSensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle);

    public void didUpdateCrash(TiltSensor tiltSensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash);
}
