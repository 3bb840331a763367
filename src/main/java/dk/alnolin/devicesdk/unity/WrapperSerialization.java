/*
 * Turns SDK devices, services and their change events into nested String-keyed maps, and converts
 * between those maps and JSON text. Device and full service snapshots build the whole structure.
 * Each service change event instead starts from the basic service map of DeviceID and ConnectID
 * and adds the event's own keys. Per-type service data is chosen by an instanceof chain and
 * attached under ServiceData when there is any. Colors travel as R, G, B and A fractions from 0 to
 * 1, which parseJSONObject and deserializeColor read back in.
 */
package dk.alnolin.devicesdk.unity;

import android.graphics.Color;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.CurrentSensor;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.services.VoltageSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Has no fields, so one instance can serve any number of calls, and every call builds new maps.
 */
public class WrapperSerialization {
    public Map<String, Object> serializeDevice(LegoDevice device) {
        Map<String, Object> deviceInfo = new HashMap<String, Object>();
        // Null device-info values become empty strings through objectToString, so every DeviceInfo
        // entry is a string.
        deviceInfo.put("FirmwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getFirmwareRevision()));
        deviceInfo.put("HardwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getHardwareRevision()));
        deviceInfo.put("SoftwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getSoftwareRevision()));
        deviceInfo.put("ManufacturerName", WrapperUtils.objectToString(device.getDeviceInfo().getManufacturerName()));

        Map<String, Object> json = new HashMap<String, Object>();
        json.put("DeviceName", WrapperUtils.objectToString(device.getName()));
        json.put("DeviceID", device.getDeviceId());
        json.put("DeviceInfo", deviceInfo);
        json.put("ButtonPressed", device.isButtonPressed());
        // A null battery level is sent as 0, the same value an empty battery would report.
        json.put("BatteryLevel", device.getBatteryLevel() != null ? device.getBatteryLevel().intValue() : 0);
        // The connect state is sent as its enum ordinal, so reordering that enum's constants
        // changes the numbers receivers see.
        json.put("ConnectedState", device.getConnectState().ordinal());
        return json;
    }

    /**
     * Keeps the input order with one map per device; an empty list gives an empty list.
     */
    public List<Map<String, Object>> serializeDevices(List<? extends LegoDevice> devices) {
        List<Map<String, Object>> serializedDevices = new ArrayList<Map<String, Object>>();
        for (LegoDevice device: devices) {
           serializedDevices.add(serializeDevice(device));
        }
        return serializedDevices;
    }

    public Map<String, Object> serializeDeviceNameChange(LegoDevice device, String oldName, String newName) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("DeviceID", device.getDeviceId());
        // Null names are sent as empty strings rather than left out, so both name keys are always
        // present.
        data.put("OldDeviceName", WrapperUtils.objectToString(oldName));
        data.put("DeviceName", WrapperUtils.objectToString(newName));
        return data;
    }

    public Map<String, Object> serializeDeviceButtonStateChange(LegoDevice device, boolean pressed) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("DeviceID", device.getDeviceId());
        data.put("ButtonState", pressed);
        return data;
    }

    public Map<String, Object> serializeDeviceBatteryLevel(LegoDevice device, int level) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("DeviceID", device.getDeviceId());
        data.put("BatteryLevel", level);
        return data;

    }

    public Map<String, Object> serializeDeviceLowVoltage(LegoDevice device, boolean lowVoltage) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("DeviceID", device.getDeviceId());
        data.put("LowVoltageState", lowVoltage);
        return data;
    }

    public Map<String, Object> serializeDeviceError(LegoDevice device, LDSDKError error) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("DeviceID", device.getDeviceId());
        // Only the error's message is sent, with a null message becoming an empty string.
        data.put("Error", WrapperUtils.objectToString(error.getMessage()));
        return data;
    }

    /**
     * A null format yields an empty map rather than null, so callers can always nest the result
     * under a key.
     */
    public Map<String, Object> serializeInputFormat(InputFormat inputFormat) {
        Map<String, Object> json = new HashMap<String, Object>();
        if (inputFormat != null) {
            json.put("Revision", inputFormat.getRevision());
            json.put("ConnectID", inputFormat.getConnectId());
            // Type and unit are sent as their getValue codes, not as enum names or ordinals.
            json.put("TypeID", inputFormat.getType().getValue());
            json.put("Mode", inputFormat.getMode());
            json.put("DeltaInterval", inputFormat.getDeltaInterval());
            json.put("Unit", inputFormat.getUnit().getValue());
            json.put("NotificationsEnabled", inputFormat.isNotificationsEnabled());
        }

        return json;
    }

    public Map<String, Object> serializeService(LegoService service) {
        return serializeService(service, false);
    }

    /**
     * The full form nests ConnectInfo and both input formats. The basic form holds only the two
     * identifying IDs and is the starting map for every change event below.
     */
    public Map<String, Object> serializeService(LegoService service, boolean onlyBasicInfo) {
        Map<String, Object> json = new HashMap<String, Object>();

        // Only include basic service info, if requested
        if (onlyBasicInfo) {
            json.put("DeviceID", service.getDevice().getDeviceId());
            json.put("ConnectID", service.getConnectInfo().getConnectId());
        } else {
            Map<String, Object> connectInfo = new HashMap<String, Object>();
            connectInfo.put("ConnectID", service.getConnectInfo().getConnectId());
            connectInfo.put("HubIndex", service.getConnectInfo().getHubIndex());
            // The connect info's hardware and firmware versions go out under Revision keys, the
            // same names the device map uses.
            connectInfo.put("HardwareRevision", WrapperUtils.objectToString(service.getConnectInfo().getHardwareVersion()));
            connectInfo.put("SoftwareRevision", WrapperUtils.objectToString(service.getConnectInfo().getFirmwareVersion()));
            connectInfo.put("Type", service.getConnectInfo().getType().getValue());

            json.put("ServiceName", WrapperUtils.objectToString(service.getServiceName()));
            // Default and current formats are serialized separately, and either becomes an empty
            // map when it is null.
            json.put("DefaultInputFormat", serializeInputFormat(service.getDefaultInputFormat()));
            json.put("InputFormat", serializeInputFormat(service.getInputFormat()));
            json.put("IsInternalService", service.isInternalService());
            json.put("ConnectInfo", connectInfo);
            json.put("DeviceID", service.getDevice().getDeviceId());
        }

        return json;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceWithData(LegoService service) {
        // The ServiceData key is left out when serializeServiceData returns null, as for a piezo
        // tone player or any type outside its chain.
        Map<String, Object> serializedService = serializeService(service);
        Map<String, Object> serviceData = serializeServiceData(service);
        if (serviceData != null) {
            serializedService.put("ServiceData", serviceData);
        }
        return serializedService;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceData(LegoService service) {
        if (service instanceof Motor) {
            return serializeServiceData((Motor)service);
        } else if (service instanceof RGBLight) {
            return serializeServiceData((RGBLight)service);
        } else if (service instanceof MotionSensor) {
            return serializeServiceData((MotionSensor)service);
        } else if (service instanceof TiltSensor) {
            return serializeServiceData((TiltSensor)service);
        } else if (service instanceof VoltageSensor) {
            return serializeServiceData((VoltageSensor)service);
        } else if (service instanceof CurrentSensor) {
            return serializeServiceData((CurrentSensor)service);
        } else if (service instanceof PiezoTonePlayer) {
            return serializeServiceData((PiezoTonePlayer)service);
        }

        return null;
    }

    public Map<String, Object> serializeServiceData(Motor motor) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Power", motor.getPower());
        // The direction goes out as its getValue code next to the raw power value.
        data.put("MotorDirection", motor.getDirection().getValue());
        return data;
    }

    public Map<String, Object> serializeServiceData(RGBLight light) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Current and default colors become fraction maps through serializeColor, while the
        // default color index stays a plain int.
        data.put("Color", serializeColor(light.getColor()));
        data.put("DefaultColor", serializeColor(light.getDefaultColor()));
        data.put("DefaultColorIndex", light.getDefaultColorIndex());
        return data;
    }

    public Map<String, Object> serializeServiceData(MotionSensor motionSensor) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Count", motionSensor.getCount());
        data.put("Distance", motionSensor.getDistance());
        data.put("MotionSensorMode", motionSensor.getMotionSensorMode().getValue());
        return data;
    }

    public Map<String, Object> serializeServiceData(TiltSensor tiltSensor) {
        // The angle has only X and Y, while the crash value below also has Z; the angle and crash
        // change events use the same key sets.
        Map<String, Object> angle = new HashMap<String, Object>();
        angle.put("X", tiltSensor.getAngle().x);
        angle.put("Y", tiltSensor.getAngle().y);

        Map<String, Object> crash = new HashMap<String, Object>();
        crash.put("X", tiltSensor.getCrash().x);
        crash.put("Y", tiltSensor.getCrash().y);
        crash.put("Z", tiltSensor.getCrash().z);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("TiltSensorDirection", tiltSensor.getDirection().getValue());
        data.put("TiltSensorMode", tiltSensor.getTiltSensorMode().getValue());
        data.put("Angle", angle);
        data.put("Crash", crash);
        return data;
    }

    public Map<String, Object> serializeServiceData(VoltageSensor voltageSensor) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Only the current reading is sent, already converted by the sensor into millivolts.
        data.put("MilliVolts", voltageSensor.getValueAsMilliVolts());
        return data;
    }

    public Map<String, Object> serializeServiceData(CurrentSensor currentSensor) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("MilliAmp", currentSensor.getValueAsMilliAmps());
        return data;
    }

    public Map<String, Object> serializeServiceData(PiezoTonePlayer piezoTonePlayer) {
        // Returning null makes serializeServiceWithData leave out ServiceData for tone players.
        return null;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceValueDataChange(LegoService service, byte[] oldValue, byte[] newValue) {
        Map<String, Object> data = serializeService(service, true);
        // A service without an input format, such as a motor reporting the power it was sent, has
        // its value read as raw.
        InputFormat.InputFormatUnit unit = service.getInputFormat() != null ? service.getInputFormat().getUnit() : InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW;
        if (unit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE || unit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW) {
            if (oldValue != null) {
                Integer oldNumber = service.getIntegerFromData(oldValue);
                if (oldNumber != null) {
                    data.put("OldValue", oldNumber);
                }
            }
            if (newValue != null) {
                Integer newNumber = service.getIntegerFromData(newValue);
                if (newNumber != null) {
                    data.put("NewValue", newNumber);
                }
            }
        } else if (unit == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_SI) {
            if (oldValue != null) {
                Float oldNumber = service.getFloatFromData(oldValue);
                if (oldNumber != null) {
                    data.put("OldValue", oldNumber);
                }
            }
            if (newValue != null) {
                Float newNumber = service.getFloatFromData(newValue);
                if (newNumber != null) {
                    data.put("NewValue", newNumber);
                }
            }
        } else {
            LDSDKLogger.e("Cannot serialize value with unknown input format unit");
        }
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceInputFormatChange(LegoService service, InputFormat oldFormat, InputFormat newFormat) {
        Map<String, Object> data = serializeService(service, true);
        if (oldFormat != null) {
            data.put("OldInputFormat", serializeInputFormat(oldFormat));
        }
        data.put("NewInputFormat", serializeInputFormat(newFormat));
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceCurrentChange(CurrentSensor sensor, float milliAmps) {
        Map<String, Object> data = serializeService(sensor, true);
        // The float goes into the map boxed as a Float, so it is written to JSON as a decimal
        // number.
        data.put("MilliAmp", milliAmps);
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceDistanceChange(MotionSensor sensor, float oldDistance, float newDistance) {
        Map<String, Object> data = serializeService(sensor, true);
        // Both distances are always sent, since primitive floats cannot be null.
        data.put("OldDistance", oldDistance);
        data.put("NewDistance", newDistance);
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceCountChange(MotionSensor sensor, int count) {
        Map<String, Object> data = serializeService(sensor, true);
        data.put("Count", count);
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceColorChange(RGBLight rgbLight, Integer oldRGBColor, Integer newRGBColor) {
        Map<String, Object> data = serializeService(rgbLight, true);
        if (oldRGBColor != null) {
            data.put("OldColor", serializeColor(oldRGBColor));
        }
        data.put("NewColor", serializeColor(newRGBColor));
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceColorIndexChange(RGBLight rgbLight, int oldColorIndex, int newColorIndex) {
        Map<String, Object> data = serializeService(rgbLight, true);
        // Indexes are sent as plain ints, unlike colors, which are expanded into fraction maps.
        data.put("OldColorIndex", oldColorIndex);
        data.put("NewColorIndex", newColorIndex);
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceDirectionChange(TiltSensor sensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection) {
        Map<String, Object> data = serializeService(sensor, true);
        if (oldDirection != null) {
            data.put("OldDirection", oldDirection.getValue());
        }
        data.put("NewDirection", newDirection.getValue());
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceAngleChange(TiltSensor sensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle) {
        Map<String, Object> data = serializeService(sensor, true);
        if (oldAngle != null) {
            Map<String, Object> oldAngleDict = new HashMap<String, Object>();
            oldAngleDict.put("X", oldAngle.x);
            oldAngleDict.put("Y", oldAngle.y);
            data.put("OldAngle", oldAngleDict);
        }
        Map<String, Object> newAngleDict = new HashMap<String, Object>();
        newAngleDict.put("X", newAngle.x);
        newAngleDict.put("Y", newAngle.y);
        data.put("NewAngle", newAngleDict);
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceCrashChange(TiltSensor sensor, TiltSensor.TiltSensorCrash oldCrashValue, TiltSensor.TiltSensorCrash newCrashValue) {
        Map<String, Object> data = serializeService(sensor, true);
        if (oldCrashValue != null) {
            Map<String, Object> oldCrashDict = new HashMap<String, Object>();
            oldCrashDict.put("X", oldCrashValue.x);
            oldCrashDict.put("Y", oldCrashValue.y);
            oldCrashDict.put("Z", oldCrashValue.z);
            data.put("OldCrash", oldCrashDict);
        }
        Map<String, Object> newCrashDict = new HashMap<String, Object>();
        newCrashDict.put("X", newCrashValue.x);
        newCrashDict.put("Y", newCrashValue.y);
        newCrashDict.put("Z", newCrashValue.z);
        data.put("NewCrash", newCrashDict);
        return data;
    }

    @SuppressWarnings("unchecked") // Serialized objects are always <string, object> dictionaries
    public Map<String, Object> serializeServiceVoltageChange(VoltageSensor sensor, float milliVolts) {
        Map<String, Object> data = serializeService(sensor, true);
        // Like the current event, the reading is sent as it is, with no old value.
        data.put("MilliVolts", milliVolts);
        return data;
    }

    /**
     * Takes the 8-bit channels from a packed ARGB int and scales each to the range 0 to 1. For
     * example, 0xFF804000 gives A 1.0, R 128/255 ≈ 0.502, G 64/255 ≈ 0.251 and B 0.0.
     */
    public Map<String, Object> serializeColor(int color) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("R", Color.red(color) / 255.0);
        data.put("G", Color.green(color) / 255.0);
        data.put("B", Color.blue(color) / 255.0);
        data.put("A", Color.alpha(color) / 255.0);
        return data;
    }

    public String mapToJSONString(Map<String, Object> map) {
        // json-simple writes nested maps and lists recursively, which turns the nested snapshot
        // and event maps into nested JSON objects.
        return JSONObject.toJSONString(map);
    }

    public String mapToJSONString(List<Map<String, Object>> list) {
        // Same as above, but for a list such as the one serializeDevices returns, producing a JSON
        // array.
        return JSONArray.toJSONString(list);
    }

    /**
     * Malformed text throws ParseException. Valid JSON whose top level is not an object, such as
     * an array, string, number or literal, throws IllegalArgumentException. The cast works because
     * json-simple's JSONObject is a HashMap.
     */
    public Map<String, Object> parseJSONObject(String jsonString) throws ParseException {
        // Parse the JSON
        Object jsonObject = JSONValue.parseWithException(jsonString);

        // Must be a JSON object
        if ((jsonObject instanceof JSONObject) == false) {
            throw new IllegalArgumentException("Passed string is not a single JSON object");
        }

        return (Map<String, Object>)jsonObject;
    }

    /**
     * All four keys must hold numbers, otherwise IllegalArgumentException is thrown, including
     * when a key is missing. Each fraction is multiplied by 255 and truncated toward zero, so 0.5
     * becomes 127 and 1.0 becomes 255, and the results are then packed with Color.argb.
     */
    public int deserializeColor(Map<String, Object> color) throws IllegalArgumentException {
        if (!(color.get("A") instanceof Number && color.get("R") instanceof Number && color.get("G") instanceof Number && color.get("B") instanceof Number)) {
            throw new IllegalArgumentException("Color object does not contain ARGB number components");
        }
        return Color.argb((int)(((Number)color.get("A")).doubleValue()*255.0), (int)(((Number)color.get("R")).doubleValue()*255.0), (int)(((Number)color.get("G")).doubleValue()*255.0), (int)(((Number)color.get("B")).doubleValue()*255.0));
    }
}
