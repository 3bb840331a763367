package dk.alnolin.devicesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.unity.LegoDeviceWrapperImpl;

import hub.HubStandIn;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device jobs, through the Unity wrappers down to the hub stand-in: scan, list, connect,
 * disconnect, rename, the hub's own state, and attached IOs.
 */
public class DeviceJobsTest extends HubTestBase {

    private static final String ADDRESS = "00:11:22:33:44:01";

    @Test
    public void scanReportsAdvertisingHubsOnly() {
        // Scanning starts before the hub advertises so that the scan callback is already
        // registered to receive the advertisement.
        manager.scan();
        hub(ADDRESS, "1.0.3.0").advertise();
        // A device without the hub's service data, advertising only its name.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Feeds a raw advertisement carrying a single name entry (length 5, then type 0x09,
            // then four name bytes) straight to every registered scan callback. Because it lacks
            // the hub's service data, the manager must ignore it.
            callback.onLeScan(ShadowBluetoothDevice.newInstance("00:11:22:33:44:99"), -50, new byte[]{5, 0x09, 'L', 'a', 'm', 'p'});
        }
        // Appear events are posted, so nothing reaches Unity until the looper runs.
        idle();

        List<JSONObject> appeared = received("LEDeviceManagerDeviceDidAppear");
        assertEquals(1, appeared.size());
        assertEquals(ADDRESS, appeared.get(0).get("DeviceID"));
        assertEquals("Hub 01", appeared.get(0).get("DeviceName"));
    }

    @Test
    public void silentHubDisappearsAndAppearsAgainWhenItAdvertises() {
        HubStandIn hub = hub(ADDRESS, "1.0.3.0");
        manager.scan();
        hub.advertise();
        idle();
        // After 4 seconds without a new advertisement, the hub must still count as present.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(received("LEDeviceManagerDeviceDidDisappear").isEmpty());

        // By 11 seconds in total, the hub must have disappeared, so the silence timeout lies after
        // 4 and by 11 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(ADDRESS, last("LEDeviceManagerDeviceDidDisappear").get("DeviceID"));

        hub.advertise();
        idle();
        // The second advertisement after the disappearance produces a second appear message, not a
        // duplicate entry that is ignored.
        assertEquals(2, received("LEDeviceManagerDeviceDidAppear").size());
    }

    @Test
    public void getAllDevicesListsEachKnownHub() {
        manager.scan();
        hub(ADDRESS, "1.0.3.0").advertise();
        hub("00:11:22:33:44:02", "1.0.3.0").advertise();
        idle();

        // getAllDevices returns a JSON array string. The order checked is the order in which the
        // hubs advertised.
        JSONArray devices = (JSONArray) JSONValue.parse(manager.getAllDevices());
        assertEquals(2, devices.size());
        assertEquals(ADDRESS, ((JSONObject) devices.get(0)).get("DeviceID"));
        assertEquals("00:11:22:33:44:02", ((JSONObject) devices.get(1)).get("DeviceID"));
    }

    @Test
    public void connectInterrogatesTheHubAndReportsItsDeviceInfo() {
        connect(hub(ADDRESS, "1.0.3.0"));

        List<String> methods = methods();
        int willStart = methods.indexOf("LEDeviceManagerWillStartConnectingToDevice");
        int started = methods.indexOf("LEDeviceManagerDidStartInterrogatingDevice");
        int deviceInfo = methods.indexOf("LEDeviceDidUpdateDeviceInfo");
        int finished = methods.indexOf("LEDeviceManagerDidFinishInterrogatingDevice");
        // indexOf gives -1 for a missing message, so any absent step breaks this strict chain. The
        // 0 < willStart check requires some message to come before the connect starts.
        assertTrue(methods.toString(), 0 < willStart && willStart < started && started < deviceInfo && deviceInfo < finished);
        // Interrogation must finish exactly once per connect.
        assertEquals(finished, methods.lastIndexOf("LEDeviceManagerDidFinishInterrogatingDevice"));

        JSONObject info = (JSONObject) last("LEDeviceDidUpdateDeviceInfo").get("DeviceInfo");
        assertEquals("1.0.3.0", info.get("FirmwareRevision"));
        assertEquals("0.4.0.0", info.get("HardwareRevision"));
        assertEquals("Hub maker", info.get("ManufacturerName"));
        // JSON numbers parse as Long, and ConnectedState is the DeviceState ordinal, so 4 is
        // DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED.
        assertEquals(4L, last("LEDeviceManagerDidFinishInterrogatingDevice").get("ConnectedState"));
    }

    @Test
    public void hubWithNewerFirmwareMajorGetsAnErrorAndNoServices() {
        // Firmware major 2 is refused while major 1 is accepted. A motor is attached so that the
        // absence of any service-added message shows the refusal stops interrogation.
        HubStandIn hub = hub(ADDRESS, "2.0.0.0").attach(1, 0, HubStandIn.IO_TYPE_MOTOR);
        manager.scan();
        hub.advertise();
        idle();
        List<Object[]> calls = new ArrayList<>();
        // The device only exists after the scan has seen it, so the recorder can only be
        // registered between scanning and connecting.
        manager.findDevice(ADDRESS).registerCallbackListener(recorder(DeviceCallbackListener.class, calls));
        manager.connectToDevice(ADDRESS);
        idle();

        assertEquals("didUpdateDeviceInfo", calls.get(0)[0]);
        // The first device callback carries the error as its third argument.
        assertEquals(LDSDKError.ErrorCode.BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION, ((LDSDKError) calls.get(0)[3]).getErrorCode());
        assertTrue(received("LEDeviceDidAddService").isEmpty());
        assertTrue(received("LEDeviceManagerDidFinishInterrogatingDevice").isEmpty());
    }

    @Test
    public void hubThatNeverAnswersFailsAfterTheConnectTimeout() {
        HubStandIn hub = hub(ADDRESS, "1.0.3.0");
        // A silent hub never answers, so only the connect timeout can end the attempt.
        hub.setSilent(true);
        List<Object[]> calls = new ArrayList<>();
        LegoDeviceManagerImpl.getInstance().registerCallbackListener(recorder(DeviceManagerCallbackListener.class, calls));
        connect(hub);
        // No failure after 9 seconds, and a failure by 11 seconds, places the default connect
        // request timeout in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(received("LEDeviceManagerDidFailToConnectToDevice").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ADDRESS, last("LEDeviceManagerDidFailToConnectToDevice").get("DeviceID"));
        Object[] failure = calls.get(calls.size() - 1);
        assertEquals("onDidFailToConnectToDevice", failure[0]);
        // failure[3] is the error argument of onDidFailToConnectToDevice(device,
        // willAutoReconnect, error).
        assertEquals(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_TIMEOUT, ((LDSDKError) failure[3]).getErrorCode());
    }

    @Test
    public void disconnectDeviceReportsTheDisconnect() {
        HubStandIn hub = connect(hub(ADDRESS, "1.0.3.0"));
        manager.disconnectDevice(ADDRESS);
        idle();

        // 0 is the ordinal of DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING, so a requested
        // disconnect does not leave the hub counted as advertising.
        assertEquals(0L, last("LEDeviceManagerDidDisconnectFromDevice").get("ConnectedState"));
        assertFalse(hub.isConnected());
    }

    @Test
    public void lostConnectionIsReportedAndReconnectedWhenEnabled() {
        // Reconnect must be enabled before the connection is lost, because the manager decides at
        // disconnect time.
        LegoDeviceManagerImpl.getInstance().setAutomaticReconnectOnConnectionLostEnabled(true);
        List<Object[]> calls = new ArrayList<>();
        LegoDeviceManagerImpl.getInstance().registerCallbackListener(recorder(DeviceManagerCallbackListener.class, calls));
        HubStandIn hub = connect(hub(ADDRESS, "1.0.3.0"));
        hub.dropConnection();
        idle();

        Object[] disconnect = calls.stream().filter(call -> call[0].equals("onDidDisconnectFromDevice")).findFirst().get();
        // disconnect[2] is willAutoReconnect. There are two finish messages: one from the first
        // connect and one from the reconnect.
        assertEquals(true, disconnect[2]);
        assertEquals(2, received("LEDeviceManagerDidFinishInterrogatingDevice").size());
        assertTrue(hub.isConnected());
    }

    @Test
    public void changeDeviceNameWritesTheNameAndTellsUnity() {
        HubStandIn hub = connect(hub(ADDRESS, "1.0.3.0"));
        LegoDeviceWrapperImpl.getInstance().changeDeviceName(ADDRESS, "Rover");
        idle();

        // The name is written as its bare UTF-8 bytes, with no length prefix or terminator.
        assertArrayEquals("Rover".getBytes(StandardCharsets.UTF_8), hub.written(HubStandIn.NAME).get(0));
        assertEquals("Hub 01", last("LEDeviceDidChangeName").get("OldDeviceName"));
        assertEquals("Rover", last("LEDeviceDidChangeName").get("DeviceName"));
    }

    @Test
    public void refusedNameIsReadBackFromTheHub() {
        HubStandIn hub = connect(hub(ADDRESS, "1.0.3.0"));
        hub.setWriteStatus(BluetoothGatt.GATT_FAILURE);
        LegoDeviceWrapperImpl.getInstance().changeDeviceName(ADDRESS, "Rover");
        // Queued while the first write is unanswered: the refusal must not stall the queue.
        LegoDeviceWrapperImpl.getInstance().changeDeviceName(ADDRESS, "Rover 2");
        idle();

        // Both queued writes reach the hub, which shows the first refusal did not block the
        // second.
        assertEquals(2, hub.written(HubStandIn.NAME).size());
        List<JSONObject> changes = received("LEDeviceDidChangeName");
        assertEquals("Rover", changes.get(0).get("DeviceName"));
        // The first change message reports the requested name. After the refusal, the name read
        // back from the hub ("Hub 01") is reported last.
        assertEquals("Hub 01", changes.get(changes.size() - 1).get("DeviceName"));
    }

    @Test
    public void buttonBatteryAndLowVoltageReachUnity() {
        HubStandIn hub = connect(hub(ADDRESS, "1.0.3.0"));
        hub.pressButton(true);
        hub.setBatteryLevel(42);
        hub.setLowVoltage(true);
        idle();

        assertEquals(true, last("LEDeviceDidChangeButtonState").get("ButtonState"));
        // Boolean states arrive as JSON booleans, and the battery level arrives as a Long.
        assertEquals(42L, last("LEDeviceDidUpdateBatteryLevel").get("BatteryLevel"));
        assertEquals(true, last("LEDeviceDidUpdateLowVoltageState").get("LowVoltageState"));
    }

    @Test
    public void attachedIOsBecomeTheirServicesAndDetachedOnesAreRemoved() {
        // Type 99 is not a known IO type, so it must become a generic IO service. The expected
        // names follow the attach order.
        HubStandIn hub = hub(ADDRESS, "1.0.3.0").attach(1, 0, HubStandIn.IO_TYPE_MOTOR).attach(2, 1, HubStandIn.IO_TYPE_TILT_SENSOR)
                .attach(3, 2, HubStandIn.IO_TYPE_MOTION_SENSOR).attach(4, 3, 99).attach(50, 50, HubStandIn.IO_TYPE_RGB_LIGHT)
                .attach(51, 51, HubStandIn.IO_TYPE_PIEZO).attach(52, 52, HubStandIn.IO_TYPE_VOLTAGE).attach(53, 53, HubStandIn.IO_TYPE_CURRENT);
        connect(hub);
        List<String> names = new ArrayList<>();
        for (JSONObject service : received("LEDeviceDidAddService")) {
            names.add((String) service.get("ServiceName"));
        }
        assertEquals(Arrays.asList("Motor", "Tilt Sensor", "Motion Sensor", "Generic IO", "RGB Light", "Piezo",
                "Voltage Sensor", "Current Sensor"), names);

        // The hub repeats an attach notification: the service is added once.
        hub.notify(HubStandIn.ATTACHED_IO, new byte[]{1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
        hub.detach(2);
        // A 4-byte attached-IO notification is shorter than an attach needs, so it must produce an
        // add failure mentioning the size instead of a service.
        hub.notify(HubStandIn.ATTACHED_IO, new byte[]{5, 1, 4, 1});
        idle();

        // Still 8: the repeated attach added nothing.
        assertEquals(8, received("LEDeviceDidAddService").size());
        // Detaching the IO with connect ID 2 removes the service with that ID, which parses as 2L.
        assertEquals(2L, last("LEDeviceDidRemoveService").get("ConnectID"));
        assertTrue(((String) last("LEDeviceDidFailToAddServiceWithError").get("Error")).contains("size 4"));
    }
}
