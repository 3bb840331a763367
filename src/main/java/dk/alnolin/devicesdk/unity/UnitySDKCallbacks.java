/*
 * Names of the Unity-side methods that UnityInvoker.invokeMethod calls on the "LEGODeviceManager"
 * object, grouped by the kind of object each event concerns. Each value is the same text as its
 * field name. Unity finds the receiving method by that text, so a changed value reaches a
 * different handler or none.
 */
package dk.alnolin.devicesdk.unity;

/**
 * List of all constants for Unity callbacks.
 */
class UnitySDKCallbacks {
	
	// LEDeviceManager
	static String LEDeviceManagerDeviceDidAppear = "LEDeviceManagerDeviceDidAppear";
	static String LEDeviceManagerDidStartInterrogatingDevice = "LEDeviceManagerDidStartInterrogatingDevice";
	static String LEDeviceManagerDeviceDidDisappear = "LEDeviceManagerDeviceDidDisappear";
	static String LEDeviceManagerDidFinishInterrogatingDevice = "LEDeviceManagerDidFinishInterrogatingDevice";
	static String LEDeviceManagerDidDisconnectFromDevice = "LEDeviceManagerDidDisconnectFromDevice";
	static String LEDeviceManagerDidFailToConnectToDevice = "LEDeviceManagerDidFailToConnectToDevice";
	static String LEDeviceManagerWillStartConnectingToDevice = "LEDeviceManagerWillStartConnectingToDevice";
	
	// LEDevice
	static String LEDeviceDidChangeName = "LEDeviceDidChangeName";
	static String LEDeviceDidUpdateBatteryLevel = "LEDeviceDidUpdateBatteryLevel";
	static String LEDeviceDidUpdateLowVoltageState = "LEDeviceDidUpdateLowVoltageState";
	static String LEDeviceDidChangeButtonState = "LEDeviceDidChangeButtonState";
	static String LEDeviceDidUpdateDeviceInfo = "LEDeviceDidUpdateDeviceInfo";
	static String LEDeviceDidAddService = "LEDeviceDidAddService";
	static String LEDeviceDidRemoveService = "LEDeviceDidRemoveService";
	static String LEDeviceDidFailToAddServiceWithError = "LEDeviceDidFailToAddServiceWithError";
	
	// LEService
	static String LEServiceUpdateServiceData = "LEServiceUpdateServiceData";
	/**
	 * Sent by didUpdateInputFormat with the old and new formats. LEServiceUpdateServiceData, by
	 * contrast, is a full service snapshot sent on request by updateServiceData.
	 */
	static String LEServiceDidUpdateInputFormat = "LEServiceDidUpdateInputFormat";
	/**
	 * Sent when a service's raw value data changes, with the old and new bytes serialized.
	 */
	static String LEServiceDidUpdateValueData = "LEServiceDidUpdateValueData";
	
	// LERGBLight
	static String LERGBLightDidUpdateColor = "LERGBLightDidUpdateColor";
	static String LERGBLightDidUpdateColorIndex = "LERGBLightDidUpdateColorIndex";
	
	// LEMotionSensor
	static String LEMotionSensorDidUpdateCount = "LEMotionSensorDidUpdateCount";
	/**
	 * Carries the old and new distance, whereas the count message above carries only the new
	 * count.
	 */
	static String LEMotionSensorDidUpdateDistance = "LEMotionSensorDidUpdateDistance";
	
	// LECurrentSensor
	static String LECurrentSensorDidUpdateMilliAmp = "LECurrentSensorDidUpdateMilliAmp";
	
	// LETiltSensor
	static String LETiltSensorDidUpdateDirection = "LETiltSensorDidUpdateDirection";
	/**
	 * Sent for crash changes; direction and angle changes each have their own message.
	 */
	static String LETiltSensorDidUpdateCrash = "LETiltSensorDidUpdateCrash";
	static String LETiltSensorDidUpdateAngle = "LETiltSensorDidUpdateAngle";
	
	// LEVoltageSensor
	static String LEVoltageSensorDidUpdateMilliVolts = "LEVoltageSensorDidUpdateMilliVolts";
	
}
