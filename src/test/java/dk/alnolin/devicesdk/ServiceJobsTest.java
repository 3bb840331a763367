package dk.alnolin.devicesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.unity.LegoServiceWrapperImpl;

import hub.HubStandIn;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The service jobs, through LegoServiceWrapperImpl down to the hub stand-in: service data, input
 * formats, commands and the values each sensor reports to Unity.
 */
public class ServiceJobsTest extends HubTestBase {

    private static final String ADDRESS = "00:11:22:33:44:05";

    private LegoServiceWrapperImpl services;
    private HubStandIn hub;

    @Before
    public void attachIOs() {
        // JUnit runs HubTestBase's @Before first, so this is the fresh wrapper after the
        // singletons were cleared.
        services = LegoServiceWrapperImpl.getInstance();
        hub = hub(ADDRESS, "1.0.3.0").attach(1, 0, HubStandIn.IO_TYPE_MOTOR).attach(2, 1, HubStandIn.IO_TYPE_TILT_SENSOR)
                .attach(50, 50, HubStandIn.IO_TYPE_RGB_LIGHT).attach(51, 51, HubStandIn.IO_TYPE_PIEZO)
                .attach(52, 52, HubStandIn.IO_TYPE_VOLTAGE).attach(53, 53, HubStandIn.IO_TYPE_CURRENT);
        // Mode 0 index 3 comes back as DefaultColorIndex.
        hub.setValues(50, 0, 3);
        hub.setValues(2, 0, 10f, -5f);
    }

    @Test
    public void updateServiceDataAndUpdateInputFormat() {
        connect(hub);
        services.updateServiceData(ADDRESS, "1");
        services.updateServiceData(ADDRESS, "2");
        services.updateServiceData(ADDRESS, "50");
        // Connect id 2, mode 1, unit 2, delta 5, notifications on, written as 01 02, then 02, type
        // 0x22, 01, 05 00 00 00, 02, 01.
        services.updateInputFormat(ADDRESS, "2", "1", "2", "5", true);
        idle();

        List<JSONObject> serviceData = received("LEServiceUpdateServiceData");
        JSONObject motor = (JSONObject) serviceData.get(0).get("ServiceData");
        // json-simple parses whole numbers as Long and decimals as Double.
        assertEquals(0L, motor.get("MotorDirection"));
        JSONObject angle = (JSONObject) ((JSONObject) serviceData.get(1).get("ServiceData")).get("Angle");
        assertEquals(10.0, angle.get("X"));
        assertEquals(3L, ((JSONObject) serviceData.get(2).get("ServiceData")).get("DefaultColorIndex"));
        assertTrue(writes(HubStandIn.INPUT_COMMAND).contains("01 02 02 22 01 05 00 00 00 02 01"));
        assertEquals(1L, ((JSONObject) last("LEServiceDidUpdateInputFormat").get("NewInputFormat")).get("Mode"));
    }

    @Test
    public void motorCommandsAreWrittenInOrderWithThePowerOffset() {
        connect(hub);
        // Queued back to back, while the first write is still unanswered.
        services.run(ADDRESS, "1", "2", "50");
        services.run(ADDRESS, "1", "1", "150");
        services.brake(ADDRESS, "1");
        services.drift(ADDRESS, "1");
        idle();

        // Power 50 in direction 2 is 0x44 (68), power 150 in direction 1 is 0x9C (-100 as a signed
        // byte), brake 0x7F and drift 0x00.
        assertEquals("[01 01 01 44, 01 01 01 9C, 01 01 01 7F, 01 01 01 00]", writes(HubStandIn.OUTPUT_COMMAND).toString());
        // After drift the old value is the brake's 127.
        assertEquals(127L, last("LEServiceDidUpdateValueData").get("OldValue"));
    }

    @Test
    public void writeDataGoesToTheServicesConnectIdBeforeAnyInputFormat() {
        connect(hub);
        LegoService motor = LegoDeviceManagerImpl.getInstance().allDevices().get(0).getServices().get(0);
        motor.writeData(new byte[]{0x44, 0x11});
        idle();

        // Connect id 1, the byte 5, length 2, then the payload.
        assertEquals("01 05 02 44 11", lastWrite(HubStandIn.OUTPUT_COMMAND));
    }

    @Test
    public void lightWritesIndexColorDefaultAndOffInTheirModes() {
        connect(hub);
        services.changeColorIndex(ADDRESS, "50", "9");
        idle();
        // 0x32 is connect id 50, 04 the RGB command, then one index byte.
        assertEquals("32 04 01 09", lastWrite(HubStandIn.OUTPUT_COMMAND));
        assertEquals(9L, last("LERGBLightDidUpdateColorIndex").get("NewColorIndex"));
        services.changeColorToDefault(ADDRESS, "50");
        idle();
        assertEquals("32 04 01 03", lastWrite(HubStandIn.OUTPUT_COMMAND));
        services.switchOff(ADDRESS, "50");
        idle();
        assertEquals("32 04 01 00", lastWrite(HubStandIn.OUTPUT_COMMAND));

        // Setting a color first writes mode 1 to the light: connect id 0x32, type 0x17, mode 1.
        services.changeColor(ADDRESS, "50", "{\"R\":1.0,\"G\":0.5,\"B\":0.0,\"A\":1.0}");
        idle();
        assertTrue(writes(HubStandIn.INPUT_COMMAND).contains("01 02 32 17 01 01 00 00 00 00 01"));
        // G 0.5 becomes 0x7F (127); alpha is not sent.
        assertEquals("32 04 03 FF 7F 00", lastWrite(HubStandIn.OUTPUT_COMMAND));
        assertEquals(1.0, ((JSONObject) last("LERGBLightDidUpdateColor").get("NewColor")).get("R"));
        services.changeColorToDefault(ADDRESS, "50");
        idle();
        // In color mode the default is 00 00 FF.
        assertEquals("32 04 03 00 00 FF", lastWrite(HubStandIn.OUTPUT_COMMAND));
        services.switchOff(ADDRESS, "50");
        idle();
        assertEquals("32 04 03 00 00 00", lastWrite(HubStandIn.OUTPUT_COMMAND));
    }

    @Test
    public void piezoPlaysClampedFrequencyAndNoteAndStops() {
        connect(hub);
        services.playFrequency(ADDRESS, "51", "2000", "100");
        services.playNote(ADDRESS, "51", "10", "4", "500");
        services.stopPlaying(ADDRESS, "51");
        idle();

        // 2000 Hz goes out clamped to 0x05DC (1500) and 100 ms as 0x0064, little-endian; note 10
        // in octave 4 is 0x01B8 (440 Hz); stop is command 03 with no payload.
        assertEquals("[33 02 04 DC 05 64 00, 33 02 04 B8 01 F4 01, 33 03 00]", writes(HubStandIn.OUTPUT_COMMAND).toString());
    }

    @Test
    public void motionSensorReportsDistanceAndCountInTheirModes() {
        // While disconnected, detach and attach only swap the entry, so connect id 1 comes up as a
        // motion sensor.
        hub.detach(1);
        hub.attach(1, 0, HubStandIn.IO_TYPE_MOTION_SENSOR);
        hub.setValues(1, 0, 4.5f);
        hub.setValues(1, 1, 7f);
        connect(hub);
        assertEquals(4.5, last("LEMotionSensorDidUpdateDistance").get("NewDistance"));

        services.setMotionSensorMode(ADDRESS, "1", "1");
        idle();
        assertEquals(7L, last("LEMotionSensorDidUpdateCount").get("Count"));
    }

    @Test
    public void tiltSensorReportsAngleDirectionAndCrashInTheirModes() {
        // Direction 3 in mode 1, crash counts 1, 0 and 3 in mode 2.
        hub.setValues(2, 1, 3);
        hub.setValues(2, 2, 1f, 0f, 3f);
        connect(hub);
        JSONObject angle = (JSONObject) last("LETiltSensorDidUpdateAngle").get("NewAngle");
        assertEquals(-5.0, angle.get("Y"));

        services.setTiltSensorMode(ADDRESS, "2", "1");
        idle();
        assertEquals(3L, last("LETiltSensorDidUpdateDirection").get("NewDirection"));

        services.setTiltSensorMode(ADDRESS, "2", "2");
        idle();
        JSONObject crash = (JSONObject) last("LETiltSensorDidUpdateCrash").get("NewCrash");
        assertEquals(3L, crash.get("Z"));
    }

    @Test
    public void voltageAndCurrentSensorsReportMilliVoltsAndMilliAmps() {
        hub.setValues(52, 0, 9600f);
        hub.setValues(53, 0, 120f);
        connect(hub);

        assertEquals(9600.0, last("LEVoltageSensorDidUpdateMilliVolts").get("MilliVolts"));
        assertEquals(120.0, last("LECurrentSensorDidUpdateMilliAmp").get("MilliAmp"));
        // Both sensors send value data, so pick connect id 52's.
        JSONObject valueData = received("LEServiceDidUpdateValueData").stream()
                .filter(data -> data.get("ConnectID").equals(52L)).findFirst().get();
        assertEquals(9600.0, valueData.get("NewValue"));
    }

    @Test
    public void oneValueMessageCarriesTheValuesOfSeveralIOs() {
        connect(hub);
        // Revision 1, then connect id and little-endian float for 52 and for 53: 1 + 5 + 5 bytes.
        ByteBuffer message = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        message.put((byte) 1).put((byte) 52).putFloat(9000f).put((byte) 53).putFloat(100f);
        hub.notify(HubStandIn.INPUT_VALUE, message.array());
        idle();

        assertEquals(9000.0, last("LEVoltageSensorDidUpdateMilliVolts").get("MilliVolts"));
        assertEquals(100.0, last("LECurrentSensorDidUpdateMilliAmp").get("MilliAmp"));
    }

    @Test
    public void valueOfANewFormatRevisionMakesTheSdkReadTheFormatAgain() {
        connect(hub);
        // Values sent from now on carry revision 2, unlike the format the SDK holds.
        hub.setFormatRevision(2);
        hub.setValues(52, 0, 9000f);
        idle();

        // 01 01 34 reads connect id 52's format again.
        assertTrue(writes(HubStandIn.INPUT_COMMAND).contains("01 01 34"));
        assertEquals(2L, ((JSONObject) last("LEServiceDidUpdateInputFormat").get("NewInputFormat")).get("Revision"));
        assertEquals(9000.0, last("LEVoltageSensorDidUpdateMilliVolts").get("MilliVolts"));
    }

    /**
     * Each write becomes space-joined upper-case hex, negative bytes unsigned, so {1, -100} reads
     * 01 9C; a characteristic never written gives an empty list.
     */
    private List<String> writes(UUID characteristic) {
        List<String> writes = new ArrayList<>();
        for (byte[] write : hub.written(characteristic)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : write) {
                hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b));
            }
            writes.add(hex.toString());
        }
        return writes;
    }

    /**
     * Throws when nothing was written there.
     */
    private String lastWrite(UUID characteristic) {
        List<String> writes = writes(characteristic);
        return writes.get(writes.size() - 1);
    }
}
