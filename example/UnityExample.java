import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.devicesdk.unity.LegoDeviceManagerWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoDeviceWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoLoggerWrapperImpl;
import dk.alnolin.devicesdk.unity.LegoServiceWrapperImpl;

import hub.HubStandIn;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays Unity's part: it calls the SDK's wrappers as the Unity engine does, with Robolectric as
 * the Android host and the hub stand-in as the hub. It prints each message Unity receives
 * ("Unity <- ...") and each write the hub receives ("Hub <- ...").
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Service ids as the wrapper calls take them, as strings; each equals the port number passed
     * as the first argument of the matching attach call below.
     */
    private static final String MOTOR = "1";
    private static final String TILT_SENSOR = "2";
    private static final String LIGHT = "50";
    private static final String PIEZO = "51";

    private final HubStandIn hub = new HubStandIn("90:84:2B:00:00:01", "Smart Hub", "1.0.3.0", "0.4.0.0", "2.0.0.0", "Hub maker");
    /**
     * How many writes of each characteristic have been printed so far, so each idle prints only
     * the writes that came after.
     */
    private final Map<UUID, Integer> printedWrites = new HashMap<>();

    @Test
    public void playUnitysPart() {
        // The host: Bluetooth is on. The hub: a motor on port 1, a tilt sensor on port 2, and its
        // own light, piezo, voltage and current sensors.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hub.attach(1, 0, HubStandIn.IO_TYPE_MOTOR).attach(2, 1, HubStandIn.IO_TYPE_TILT_SENSOR)
                .attach(50, 50, HubStandIn.IO_TYPE_RGB_LIGHT).attach(51, 51, HubStandIn.IO_TYPE_PIEZO)
                .attach(52, 52, HubStandIn.IO_TYPE_VOLTAGE).attach(53, 53, HubStandIn.IO_TYPE_CURRENT);
        hub.setValues(2, 0, 12f, -4f);
        hub.setValues(2, 1, 4);
        hub.setValues(50, 0, 3);
        hub.setValues(52, 0, 9600f);
        hub.setValues(53, 0, 120f);

        step("setContext, scan; the hub advertises");
        LegoDeviceManagerWrapperImpl manager = LegoDeviceManagerWrapperImpl.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        // Scanning starts before the hub advertises, so the scan callback is already registered
        // when the advertisement comes in.
        manager.scan();
        hub.advertise();
        idle();
        List<String[]> messages = UnityPlayer.messages;
        // The device id is read from the JSON in the third element of the most recent message;
        // this needs at least one message and a string DeviceID field, or the get or the cast
        // throws.
        String id = (String) ((JSONObject) JSONValue.parse(messages.get(messages.size() - 1)[2])).get("DeviceID");

        step("connectToDevice " + id);
        manager.connectToDevice(id);
        idle();

        step("getAllDevices");
        System.out.println("Unity got: " + manager.getAllDevices());

        step("changeDeviceName Rover");
        LegoDeviceWrapperImpl.getInstance().changeDeviceName(id, "Rover");
        idle();

        LegoServiceWrapperImpl services = LegoServiceWrapperImpl.getInstance();
        step("updateServiceData of the motor, the tilt sensor and the light");
        services.updateServiceData(id, MOTOR);
        services.updateServiceData(id, TILT_SENSOR);
        services.updateServiceData(id, LIGHT);
        idle();

        step("updateInputFormat: tilt sensor to mode 1 (tilt), unit 2 (SI), delta interval 1, notifications on");
        services.updateInputFormat(id, TILT_SENSOR, "1", "2", "1", true);
        idle();

        step("motor run right (2) at 50, brake, drift");
        // No idle between these three, so their writes print together after the one idle below.
        services.run(id, MOTOR, "2", "50");
        services.brake(id, MOTOR);
        services.drift(id, MOTOR);
        idle();

        step("light changeColor {R:1, G:0.5, B:0, A:1}, changeColorIndex 9, changeColorToDefault, switchOff");
        services.changeColor(id, LIGHT, "{\"R\":1.0,\"G\":0.5,\"B\":0.0,\"A\":1.0}");
        idle();
        // Idle after each light call, so each call's writes are printed before the next call is
        // made.
        services.changeColorIndex(id, LIGHT, "9");
        idle();
        services.changeColorToDefault(id, LIGHT);
        idle();
        services.switchOff(id, LIGHT);
        idle();

        step("piezo playNote A (10) in octave 4 for 500 ms, stopPlaying");
        services.playNote(id, PIEZO, "10", "4", "500");
        services.stopPlaying(id, PIEZO);
        idle();

        step("the motor on port 1 is swapped for a motion sensor; setMotionSensorMode 1 (count)");
        hub.detach(1);
        // The port keeps number 1, so MOTOR is still the id passed below, now for the motion
        // sensor; the idle before the mode change lets the main looper handle whatever the swap
        // queued.
        hub.attach(1, 0, HubStandIn.IO_TYPE_MOTION_SENSOR);
        hub.setValues(1, 1, 7f);
        idle();
        services.setMotionSensorMode(id, MOTOR, "1");
        idle();

        step("setTiltSensorMode 2 (crash)");
        hub.setValues(2, 2, 1f, 0f, 3f);
        services.setTiltSensorMode(id, TILT_SENSOR, "2");
        idle();

        step("setLogLevel 2 (info); the SDK's log lines are shown from here on");
        LegoLoggerWrapperImpl.getInstance().setLogLevel(2);
        // Robolectric's shadowed android.util.Log output goes to standard output from here, so the
        // SDK's log lines appear among the printed lines.
        ShadowLog.stream = System.out;

        step("disconnectDevice");
        manager.disconnectDevice(id);
        idle();
    }

    private void step(String description) {
        System.out.println();
        System.out.println("== " + description);
    }

    /** Runs what is due on the main looper, then prints what the hub was written since. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        printWrites("Name", HubStandIn.NAME);
        // Characteristics are printed in this fixed order, so within one idle, writes are grouped
        // by characteristic rather than shown in the order they were made.
        printWrites("InputCommand", HubStandIn.INPUT_COMMAND);
        printWrites("OutputCommand", HubStandIn.OUTPUT_COMMAND);
    }

    private void printWrites(String characteristic, UUID uuid) {
        List<byte[]> writes = hub.written(uuid);
        // Starts at the first write not yet printed; zero the first time a characteristic is seen.
        for (int i = printedWrites.getOrDefault(uuid, 0); i < writes.size(); i++) {
            StringBuilder bytes = new StringBuilder();
            for (byte b : writes.get(i)) {
                // Each byte as two uppercase hex digits; Formatter treats a negative byte as
                // unsigned, so (byte) -1 prints as FF, and a write of 0x05, 0x00 prints as "Hub <-
                // Name 05 00".
                bytes.append(String.format(" %02X", b));
            }
            System.out.println("Hub <- " + characteristic + bytes);
        }
        printedWrites.put(uuid, writes.size());
    }
}
