package dk.alnolin.devicesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.unity.LegoDeviceManagerWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoDeviceWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoServiceWrapperImpl;

import hub.HubStandIn;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts each test as Unity starts the SDK: fresh singletons, Bluetooth on, and the manager
 * wrapper given the application context. The hub stand-in plays the hub.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestBase {

    protected LegoDeviceManagerWrapperImpl manager;

    @Before
    public void startSdk() throws Exception {
        // The SDK keeps its singletons in static instance fields. Without this reset, a test would
        // start with the devices and state the previous test left.
        for (Class<?> singleton : new Class<?>[]{LegoDeviceManagerImpl.class, LegoDeviceManagerWrapperImpl.class,
                LegoDeviceWrapperImpl.class, LegoServiceWrapperImpl.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // This list is static too, so received, last and methods see only this test's messages.
        UnityPlayer.messages.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = LegoDeviceManagerWrapperImpl.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of each message Unity received for the method, oldest first. */
    protected static List<JSONObject> received(String method) {
        List<JSONObject> data = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals(method)) {
                data.add((JSONObject) JSONValue.parse(message[2]));
            }
        }
        return data;
    }

    protected static JSONObject last(String method) {
        List<JSONObject> data = received(method);
        return data.isEmpty() ? null : data.get(data.size() - 1);
    }

    /** Each method name Unity received, in order. */
    protected static List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            methods.add(message[1]);
        }
        return methods;
    }

    /** A listener of the given type that records each call: its method name, then its arguments. */
    @SuppressWarnings("unchecked")
    protected static <T> T recorder(Class<T> type, List<Object[]> calls) {
        // hashCode and equals go by identity and are not recorded. Every other method returns
        // null, so a method with a primitive return type would make the proxy throw.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            List<Object> call = new ArrayList<>(Arrays.asList(args));
            call.add(0, method.getName());
            calls.add(call.toArray());
            return null;
        });
    }

    protected static HubStandIn hub(String address, String firmwareRevision) {
        // For "00:11:22:33:44:05" the name is "Hub 05". An address shorter than 15 characters
        // throws.
        return new HubStandIn(address, "Hub " + address.substring(15), firmwareRevision, "0.4.0.0", "2.0.0.0", "Hub maker");
    }

    /** Scans, lets the hub advertise, and connects to it once it has appeared, as Unity does. */
    protected HubStandIn connect(HubStandIn hub) {
        manager.scan();
        hub.advertise();
        idle();
        manager.connectToDevice(hub.getAddress());
        idle();
        return hub;
    }
}
