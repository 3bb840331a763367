/*
 * Drives a motor port by writing a signed power value through the IO object. The sign encodes
 * direction, and two reserved values mean brake and drift. The last value sent is kept, fed back
 * as 4-byte little-endian value data so that normal value-change callbacks fire, and used by the
 * state getters. Before writing a real power, the device's firmware major version is checked to
 * decide whether an offset accompanies it.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Motor extends LegoService {

    /**
     * run clamps power above MOTOR_MAX_SPEED down to it. No lower bound is applied besides
     * treating 0 as drift.
     */
    public static final int MOTOR_MIN_SPEED = 1;
    public static final int MOTOR_MAX_SPEED = 100;

    /**
     * DRIFT and BRAKE are written without any offset. OFFSET is added to the write only for
     * non-reserved powers, and only on firmware major version 1 or later.
     */
    public static final int MOTOR_POWER_DRIFT = 0;
    public static final int MOTOR_POWER_BRAKE = 127;
    public static final int MOTOR_POWER_OFFSET = 35;

    private static final String SERVICE_MOTOR_NAME = "Motor";

    /**
     * Signed last value written: negative for left, positive for right. It starts at 0, so
     * isDrifting is true before any command is sent.
     */
    private int mostRecentSendPower;
    private MotorDirection direction = MotorDirection.MOTOR_DIRECTION_DRIFTING;

    protected Motor(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static Motor createService(ConnectInfo connectInfo, IO io){
        return new Motor(connectInfo, io);
    }

    public enum MotorDirection{
        MOTOR_DIRECTION_DRIFTING(0),
        MOTOR_DIRECTION_LEFT(1),
        MOTOR_DIRECTION_RIGHT(2),
        MOTOR_DIRECTION_BRAKING(3);

        private int value;
        MotorDirection(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        public static MotorDirection fromInteger(int value) {
            switch (value) {
                case 0:
                    return MOTOR_DIRECTION_DRIFTING;
                case 1:
                    return MOTOR_DIRECTION_LEFT;
                case 2:
                    return MOTOR_DIRECTION_RIGHT;
                case 3:
                    return MOTOR_DIRECTION_BRAKING;
            }
            LDSDKLogger.w(String.format("Reached default case when trying to determine MotorDirection for value: %s direction set to %s", value, MOTOR_DIRECTION_DRIFTING.name()));
            return MOTOR_DIRECTION_DRIFTING;
        }
    }


    @Override
    public String getServiceName() { return SERVICE_MOTOR_NAME; }

    /**
     * Reports magnitude only. For example, run(LEFT, 50) stores -50 and this returns 50. Brake
     * (127) and drift (0) both report 0.
     */
    public int getPower() {
        if (mostRecentSendPower == MOTOR_POWER_BRAKE || mostRecentSendPower == MOTOR_POWER_DRIFT) {
            return 0;
        }

        return Math.abs(mostRecentSendPower);
    }

    /**
     * Drifting until run or brake is called.
     */
    public MotorDirection getDirection() {
        return direction;
    }

    public boolean isBraking() {
         return (mostRecentSendPower == MOTOR_POWER_BRAKE);
    }

    public boolean isDrifting() {
        return (mostRecentSendPower == MOTOR_POWER_DRIFT);
    }

    /**
     * A power of 0 always drifts, whatever direction is given. For other powers, direction is
     * recorded only after the write. For example, run(RIGHT, 150) sends 100, and run(LEFT, 30)
     * sends -30.
     */
    public void run(MotorDirection direction, int power) {

        if (power == MOTOR_POWER_DRIFT) {
            drift();
        } else {
            int mappedPower = convertUnsignedMotorPowerToSigned(power, direction);
            sendPower(mappedPower);
            this.direction = direction;
        }
    }

    public void brake() {
        sendPower(MOTOR_POWER_BRAKE);
        direction = MotorDirection.MOTOR_DIRECTION_BRAKING;
    }

    public void drift() {
        sendPower(MOTOR_POWER_DRIFT);
        direction = MotorDirection.MOTOR_DIRECTION_DRIFTING;
    }

    /**
     * Only brake and drift go out without an offset. For other powers, the NullPointerException
     * catch covers a missing device, device info or firmware revision, and in that case the offset
     * stays 0.
     */
    private void sendPower(int power) {
        LDSDKLogger.d(String.format("Setting motor power %d for connectID %d", power, connectInfo.getConnectId()));

        if (power == MOTOR_POWER_BRAKE || power == MOTOR_POWER_DRIFT) {
            io.writeMotorPower(power, connectInfo.getConnectId());
        } else {
            int offset = 0;
            try {
                if(getDevice().getDeviceInfo().getFirmwareRevision().getMajorVersion() >= 1) {
                    offset = MOTOR_POWER_OFFSET;
                }
            }catch (NullPointerException e){
            }
            io.writeMotorPower(power, offset, connectInfo.getConnectId());
        }

        // Stored before the value data is fed back, so listeners called from
        // handleUpdatedValueData see the new state through getPower, isBraking and isDrifting.
        mostRecentSendPower = power;

        try {
            // Encodes the power as a 4-byte little-endian int; for example, -30 becomes E2 FF FF
            // FF. This runs the same value-data path as readings from the device.
            byte[] powerBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mostRecentSendPower).array();
            handleUpdatedValueData(powerBytes);
        } catch (LDSDKError e) {
            LDSDKLogger.e(e.getMessage());
        }


    }

    /**
     * Caps only the top. For example, 250 becomes 100, while values below 100 pass through
     * unchanged before LEFT negates them.
     */
    private int convertUnsignedMotorPowerToSigned(int power, MotorDirection direction) {

        int resultPower =  (power < MOTOR_MAX_SPEED) ? power : MOTOR_MAX_SPEED;

        if (direction == MotorDirection.MOTOR_DIRECTION_LEFT) {
            resultPower = -resultPower;
        }

        return resultPower;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
