/*
 * Builds the concrete service object for a connected IO port by switching on the connection's type
 * enum and calling that class's static createService. It then attaches the owning device to the
 * result.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class LegoServiceFactory {

    public static LegoService create(ConnectInfo connectInfo, IO io, LegoDevice device) {
        // Both checks come before the switch, so a missing IO or ConnectInfo yields null plus an
        // error log instead of an exception. A null device is not checked and is passed on to
        // setDevice as is.
        if(io == null || connectInfo == null ) {
            LDSDKLogger.e("Cannot instantiate service with null IO object or ConnectInfo");
            return null;
        }
        LegoService result;
        // Switching on an enum throws a NullPointerException if getTypeEnum returns null.
        switch (connectInfo.getTypeEnum()) {
            case IO_TYPE_GENERIC:
                result = GenericService.createService(connectInfo, io);
                break;
            case IO_TYPE_MOTION_SENSOR:
                result = MotionSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_TILT_SENSOR:
                result = TiltSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_PIEZO_TONE_PLAYER:
                result = PiezoTonePlayer.createService(connectInfo, io);
                break;
            case IO_TYPE_MOTOR:
                result = Motor.createService(connectInfo, io);
                break;
            case IO_TYPE_CURRENT:
                result = CurrentSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_VOLTAGE:
                result = VoltageSensor.createService(connectInfo, io);
                break;
            case IO_TYPE_RGB_LIGHT:
                result = RGBLight.createService(connectInfo,io);
                break;
            // Any type without its own case still gets a usable GenericService, so result is never
            // null by the time setDevice runs.
            default:
                result = GenericService.createService(connectInfo, io);
                break;
        }
        result.setDevice(device);
        return result;
    }
}
