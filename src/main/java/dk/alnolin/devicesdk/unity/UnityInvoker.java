/*
 * Resolves UnityPlayer.UnitySendMessage once by reflection. It then uses that method to deliver a
 * named method call with a JSON string argument to the Unity object "LEGODeviceManager".
 */
package dk.alnolin.devicesdk.unity;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Utility class used when communicating with Unity SDK.
 */
public class UnityInvoker {
	private Method sendMessageMethod;
	private WrapperSerialization wrapperSerialization;
	
	public UnityInvoker() {
		this.wrapperSerialization = new WrapperSerialization();
		try {
			// The class is looked up by name, so it only has to exist at run time. If it or the
			// method is missing, construction fails.
			Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			this.sendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (Exception e) {
			Log.e("LEGODeviceSDK", "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + e.toString());
			throw new RuntimeException("Failed to initialize UnityInvoker", e);
		}
	}
	
	public void invokeMethod(String method, Map<String, Object> args) {
		Log.d("LEGODeviceSDK", "Invoke Unity method: " + method + " with data: " + ((args != null) ? args : "(none)"));
		try {
			// UnitySendMessage is static, hence the null receiver. A null args map sends an empty
			// string, and any failure is logged rather than thrown.
			this.sendMessageMethod.invoke(null, "LEGODeviceManager", method, (args != null) ? wrapperSerialization.mapToJSONString(args) : "");
		} catch (Exception e) {
			Log.e("LEGODeviceSDK", "Failed to invoke Unity method " + method + ": " + e.toString());
			e.printStackTrace();
		}
	}
}
