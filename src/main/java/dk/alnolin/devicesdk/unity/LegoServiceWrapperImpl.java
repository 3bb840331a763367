/*
 * Bridges string commands from Unity to device services and forwards service events back to Unity.
 * Each command method resolves a service by device and service ID through the device manager
 * wrapper and casts it to the expected service type. It then parses its string arguments into ints
 * or enum values and calls the service; a service that cannot be found makes the call do nothing.
 * The listener callbacks go the other way: each turns its event into a map with
 * WrapperSerialization and passes it to UnityInvoker under a name from UnitySDKCallbacks. All of
 * this runs through one lazily built singleton.
 */
package dk.alnolin.devicesdk.unity;

import android.util.Log;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.CurrentSensor;
import dk.alnolin.devicesdk.services.CurrentSensorCallbackListener;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.MotionSensorCallbackListener;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.RGBLightCallbackListener;
import dk.alnolin.devicesdk.services.ServiceCallbackListener;
import dk.alnolin.devicesdk.services.TiltSensor;
import dk.alnolin.devicesdk.services.TiltSensorCallbackListener;
import dk.alnolin.devicesdk.services.VoltageSensor;
import dk.alnolin.devicesdk.services.VoltageSensorCallbackListener;

import org.json.simple.parser.ParseException;

/**
 * Implementation of LegoServiceWrapper that is used when connecting to Unity.
 */
public class LegoServiceWrapperImpl implements ServiceCallbackListener, CurrentSensorCallbackListener, MotionSensorCallbackListener, RGBLightCallbackListener, TiltSensorCallbackListener, VoltageSensorCallbackListener, LegoServiceWrapper {
    /**
     * Assigned only once construction gets past building the UnityInvoker; getInstance returns
     * this same object on every later call.
     */
    private static LegoServiceWrapperImpl instance = null;

    /**
     * If building the UnityInvoker throws, the RuntimeException reaches the caller and instance is
     * left null, so the next call tries again from scratch.
     */
    public static LegoServiceWrapperImpl getInstance() {
        if (instance == null)
            instance = new LegoServiceWrapperImpl();
        return instance;
    }

	/**
	 * Source of every service lookup below. Command methods call findService on it without a null
	 * check, so an object built with a null wrapper must not receive commands.
	 */
	private LegoDeviceManagerWrapperImpl deviceManagerWrapper;
    private UnityInvoker unityInvoker;
    /**
     * Turns services and their changes into maps for Unity, and parses the JSON colour text in
     * changeColor.
     */
    private WrapperSerialization wrapperSerialization;
    
    /**
     * Building the singleton also builds a UnityInvoker, whose constructor throws a
     * RuntimeException when the UnityPlayer class cannot be found. The other wrappers refer back
     * to this singleton while they are built, so the instance is stored before they are fetched.
     */
    private LegoServiceWrapperImpl() {
    	this(null, new WrapperSerialization(), new UnityInvoker());
    	instance = this;
    	this.deviceManagerWrapper = LegoDeviceManagerWrapperImpl.getInstance();
    }
    
    /**
     * Uses the three collaborators as given and leaves the static instance untouched, so objects
     * built this way are separate from the singleton.
     */
    LegoServiceWrapperImpl(LegoDeviceManagerWrapperImpl deviceManagerWrapper, WrapperSerialization wrapperSerialization, UnityInvoker unityInvoker) {
    	this.deviceManagerWrapper = deviceManagerWrapper;
        this.wrapperSerialization = wrapperSerialization;
        this.unityInvoker = unityInvoker;
    }

    /**
     * Sends a full snapshot of one service, including its data, to Unity as
     * LEServiceUpdateServiceData. An unknown device or service ID sends nothing, and an LDSDKError
     * raised inside the block is logged instead of thrown.
     */
    @Override
    public void updateServiceData(String deviceID, String serviceID) {
    	try {
    		LegoService service = deviceManagerWrapper.findService(deviceID, serviceID);
    		if (service == null)
    			return;
    		unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceUpdateServiceData, wrapperSerialization.serializeServiceWithData(service));
    	} catch (LDSDKError e) {
    		LDSDKLogger.e(String.format("Failed to update service data %s for device %s: %s", serviceID, deviceID, e.getMessage()));
        }
    }

    @Override
    public void updateInputFormat(String deviceID, String serviceID, String inputFormatMode, String inputFormatUnit, String inputFormatDeltaInterval, boolean inputFormatNotificationEnabled) {
    	try {
    		LegoService service = deviceManagerWrapper.findService(deviceID, serviceID);
    		if (service == null)
    			return;
    		// Every numeric input arrives as decimal text, and serviceID is also parsed and used
    		// as the first InputFormat argument, with the connect type taken from the found
    		// service. For example, mode "2", interval "5" and unit "1" become 2, 5 and
    		// InputFormatUnit.fromInteger(1). A non-numeric string throws NumberFormatException
    		// before updateInputFormat runs, so the error is only logged and the service is not
    		// updated.
    		InputFormat inputFormat = InputFormat.inputFormat(Integer.parseInt(serviceID), service.getConnectInfo().getType(), Integer.parseInt(inputFormatMode), Integer.parseInt(inputFormatDeltaInterval), InputFormat.InputFormatUnit.fromInteger(Integer.parseInt(inputFormatUnit)), inputFormatNotificationEnabled);
    		service.updateInputFormat(inputFormat);
    	} catch (LDSDKError e) {
    		LDSDKLogger.e(String.format("Failed to update input format of service %s for device %s: %s", serviceID, deviceID, e.getMessage()));
        } catch (NumberFormatException e) {
        	LDSDKLogger.e(e);
        }
    }

    /**
     * Here and in the command methods below, the cast throws ClassCastException if the ID names a
     * service of another type. Unlike in updateInputFormat, a NumberFormatException from parsing
     * is not caught here, except inside changeColor.
     */
    @Override
    public void run(String deviceID, String serviceID, String motorDirection, String motorSpeed) {
    	Motor motor = (Motor) deviceManagerWrapper.findService(deviceID, serviceID);
        // motorDirection is an integer code mapped through MotorDirection.fromInteger, and
        // motorSpeed is passed on as the parsed int.
        if (motor != null)
        	motor.run(Motor.MotorDirection.fromInteger(Integer.parseInt(motorDirection)), Integer.parseInt(motorSpeed));
    }

    @Override
    public void brake(String deviceID, String serviceID) {
    	Motor motor = (Motor) deviceManagerWrapper.findService(deviceID, serviceID);
        if (motor != null)
        	motor.brake();
    }

    @Override
    public void drift(String deviceID, String serviceID) {
    	Motor motor = (Motor) deviceManagerWrapper.findService(deviceID, serviceID);
        if (motor != null)
        	motor.drift();
    }

    @Override
    public void setRGBLightMode(String deviceID, String serviceID, String rgbLightMode) {
    	RGBLight light = (RGBLight) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (light != null)
    		light.setRGBMode(RGBLight.RGBLightMode.fromInteger(Integer.parseInt(rgbLightMode)));
    }
    
    @Override
    public void switchOff(String deviceID, String serviceID) {
    	RGBLight light = (RGBLight) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (light != null)
    		light.switchOff();
    }

    /**
     * Expects color as JSON object text. Malformed JSON is logged as a format error. An
     * IllegalArgumentException from deserializing or setting the colour, which also covers
     * NumberFormatException, is logged as an invalid colour.
     */
    @Override
    public void changeColor(String deviceID, String serviceID, String color) {
    	RGBLight light = (RGBLight) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (light == null)
    		return;
    	try {
    		light.setColor(wrapperSerialization.deserializeColor(wrapperSerialization.parseJSONObject(color)));
    	} catch (ParseException e) {
    		Log.e("LEGODeviceSDK", "Invalid color JSON format: " + color);
    	} catch (IllegalArgumentException e) {
    		Log.e("LEGODeviceSDK", "Invalid color: " + color);
    	}
    }

    @Override
    public void changeColorToDefault(String deviceID, String serviceID) {
    	RGBLight light = (RGBLight) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (light != null)
    		light.switchToDefaultColor();
    }

    /**
     * colorIndex is parsed as a plain int and passed to setColorIndex without any range check
     * here.
     */
    @Override
    public void changeColorIndex(String deviceID, String serviceID, String colorIndex) {
    	RGBLight light = (RGBLight) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (light != null)
    		light.setColorIndex(Integer.parseInt(colorIndex));
    }

    @Override
    public void setMotionSensorMode(String deviceID, String serviceID, String motionSensorMode) {
    	MotionSensor motionSensor = (MotionSensor) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (motionSensor != null)
    		motionSensor.setMotionSensorMode(MotionSensor.MotionSensorMode.fromInteger(Integer.parseInt(motionSensorMode)));
    }

    @Override
    public void setTiltSensorMode(String deviceID, String serviceID, String tiltSensorMode) {
    	TiltSensor tiltSensor = (TiltSensor) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (tiltSensor != null)
    		tiltSensor.setTiltSensorMode(TiltSensor.TiltSensorMode.fromInteger(Integer.parseInt(tiltSensorMode)));
    }

    /**
     * Frequency and time are parsed as ints and handed straight to playFrequency, with no range
     * check here.
     */
    @Override
    public void playFrequency(String deviceID, String serviceID, String frequency, String time) {
    	PiezoTonePlayer piezoTonePlayer = (PiezoTonePlayer) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (piezoTonePlayer != null)
    		piezoTonePlayer.playFrequency(Integer.parseInt(frequency), Integer.parseInt(time));
    }

    /**
     * note is an integer code mapped through PiezoTonePlayerNote.fromInteger, while octave and
     * time pass through as parsed ints.
     */
    @Override
    public void playNote(String deviceID, String serviceID, String note, String octave, String time) {
    	PiezoTonePlayer piezoTonePlayer = (PiezoTonePlayer) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (piezoTonePlayer != null)
    		piezoTonePlayer.playNote(PiezoTonePlayer.PiezoTonePlayerNote.fromInteger(Integer.parseInt(note)), Integer.parseInt(octave), Integer.parseInt(time));
    }

    @Override
    public void stopPlaying(String deviceID, String serviceID) {
    	PiezoTonePlayer piezoTonePlayer = (PiezoTonePlayer) deviceManagerWrapper.findService(deviceID, serviceID);
    	if (piezoTonePlayer != null)
    		piezoTonePlayer.stopPlaying();
    }

	/**
	 * From here on, each callback sends exactly one Unity message. It serializes the service
	 * together with the old and new values, where the callback supplies both, and sends them under
	 * the matching UnitySDKCallbacks name.
	 */
	@Override
	public void didUpdateValueData(LegoService service, byte[] oldValueData, byte[] newValueData) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateValueData, wrapperSerialization.serializeServiceValueDataChange(service, oldValueData, newValueData));
	}

	@Override
	public void didUpdateInputFormat(LegoService service, InputFormat oldInputFormat, InputFormat newInputFormat) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateInputFormat, wrapperSerialization.serializeServiceInputFormatChange(service, oldInputFormat, newInputFormat));
	}

	/**
	 * The current, count and voltage callbacks carry only the new reading, so Unity receives no
	 * previous value for them.
	 */
	@Override
	public void didUpdateMilliAmps(CurrentSensor currentSensor, float milliAmps) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LECurrentSensorDidUpdateMilliAmp, wrapperSerialization.serializeServiceCurrentChange(currentSensor, milliAmps));
	}

	@Override
	public void didUpdateDistance(MotionSensor motionSensor, float oldDistance, float newDistance) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LEMotionSensorDidUpdateDistance, wrapperSerialization.serializeServiceDistanceChange(motionSensor, oldDistance, newDistance));
	}

	@Override
	public void didUpdateCount(MotionSensor motionSensor, int count) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LEMotionSensorDidUpdateCount, wrapperSerialization.serializeServiceCountChange(motionSensor, count));
	}

	@Override
	public void didUpdateRGBValue(RGBLight rgbLight, Integer oldRGBValue, Integer newRGBValue) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LERGBLightDidUpdateColor, wrapperSerialization.serializeServiceColorChange(rgbLight, oldRGBValue, newRGBValue));
	}

	@Override
	public void didReadInitialColor(RGBLight service) {
		// No callback needed for this
	}

	@Override
	public void didUpdateRGBColorIndex(RGBLight rgbLight, int oldColorIndex, int newColorIndex) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LERGBLightDidUpdateColorIndex, wrapperSerialization.serializeServiceColorIndexChange(rgbLight, oldColorIndex, newColorIndex));
	}

	@Override
	public void didUpdateDirection(TiltSensor tiltSensor, TiltSensor.TiltSensorDirection oldDirection, TiltSensor.TiltSensorDirection newDirection) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LETiltSensorDidUpdateDirection, wrapperSerialization.serializeServiceDirectionChange(tiltSensor, oldDirection, newDirection));
	}

	@Override
	public void didUpdateAngle(TiltSensor tiltSensor, TiltSensor.TiltSensorAngle oldAngle, TiltSensor.TiltSensorAngle newAngle) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LETiltSensorDidUpdateAngle, wrapperSerialization.serializeServiceAngleChange(tiltSensor, oldAngle, newAngle));
	}

	@Override
	public void didUpdateCrash(TiltSensor tiltSensor, TiltSensor.TiltSensorCrash oldCrash, TiltSensor.TiltSensorCrash newCrash) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LETiltSensorDidUpdateCrash, wrapperSerialization.serializeServiceCrashChange(tiltSensor, oldCrash, newCrash));
	}

	@Override
	public void didUpdateMilliVolts(VoltageSensor voltageSensor, float milliVolts) {
		unityInvoker.invokeMethod(UnitySDKCallbacks.LEVoltageSensorDidUpdateMilliVolts, wrapperSerialization.serializeServiceVoltageChange(voltageSensor, milliVolts));
	}

}
