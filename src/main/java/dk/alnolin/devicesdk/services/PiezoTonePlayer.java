/*
 * Plays tones on a piezo buzzer port by writing a frequency and duration, or a stop command,
 * through the IO object. Notes are turned into frequencies with equal temperament, relative to A4
 * at 440 Hz, and then go through the same clamping as raw frequencies.
 */
package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

public class PiezoTonePlayer extends LegoService {

    private static final String SERVICE_PIEZO_TONE_PLAYER_NAME = "Piezo";

    /**
     * Upper caps only. playFrequency lowers larger values to these, and smaller or negative values
     * pass through unchanged.
     */
    public static final int PIEZO_TONE_MAX_FREQUENCY = 1500;
    public static final int PIEZO_TONE_MAX_DURATION = 65536;

    /**
     * Values 1 to 12 are semitone steps from C. playNote measures every note's distance from A,
     * which is 10.
     */
    public enum PiezoTonePlayerNote {
        PIEZO_NOTE_C(1),
        PIEZO_NOTE_CIS(2),
        PIEZO_NOTE_D(3),
        PIEZO_NOTE_DIS(4),
        PIEZO_NOTE_E(5),
        PIEZO_NOTE_F(6),
        PIEZO_NOTE_FIS(7),
        PIEZO_NOTE_G(8),
        PIEZO_NOTE_GIS(9),
        PIEZO_NOTE_A(10),
        PIEZO_NOTE_AIS(11),
        PIEZO_NOTE_B(12);

        private int value;
        PiezoTonePlayerNote(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Out-of-range values log a warning and fall back to C instead of failing.
         */
        public static PiezoTonePlayerNote fromInteger(int note) {
            switch (note) {
                case 1:
                    return PIEZO_NOTE_C;
                case 2:
                    return PIEZO_NOTE_CIS;
                case 3:
                    return PIEZO_NOTE_D;
                case 4:
                    return PIEZO_NOTE_DIS;
                case 5:
                    return PIEZO_NOTE_E;
                case 6:
                    return PIEZO_NOTE_F;
                case 7:
                    return PIEZO_NOTE_FIS;
                case 8:
                    return PIEZO_NOTE_G;
                case 9:
                    return PIEZO_NOTE_GIS;
                case 10:
                    return PIEZO_NOTE_A;
                case 11:
                    return PIEZO_NOTE_AIS;
                case 12:
                    return PIEZO_NOTE_B;
            }
            LDSDKLogger.w(String.format("Reached default case when trying to determine Piezo Node for value: %s note was set to %s", note, PIEZO_NOTE_C.name()));
            return PIEZO_NOTE_C;
        }

    }

    protected PiezoTonePlayer(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static PiezoTonePlayer createService(ConnectInfo connectInfo, IO io) {
        return new PiezoTonePlayer(connectInfo, io);
    }

    /**
     * Get the name of the specific service
     * @return The name of the service in readable text e.g. "Motion Sensor"
     */
    @Override
    public String getServiceName() {
        return SERVICE_PIEZO_TONE_PLAYER_NAME;
    }


    /**
     * Values above the caps are clamped with a warning, not rejected. For example,
     * playFrequency(2000, 70000) writes 1500 Hz for 65536.
     */
    public void playFrequency(int frequency, int duration) {
        if (frequency > PIEZO_TONE_MAX_FREQUENCY) {
            LDSDKLogger.w(String.format("Cannot play frequenzy %d, max supported frequency is %d", frequency, PIEZO_TONE_MAX_FREQUENCY));
            frequency = PIEZO_TONE_MAX_FREQUENCY;
        }

        if (duration > PIEZO_TONE_MAX_DURATION) {
            LDSDKLogger.w(String.format("Cannot play piezo tone with duration %d ms, max supported frequency is %d ms", duration, PIEZO_TONE_MAX_DURATION));
            duration = PIEZO_TONE_MAX_DURATION;
        }

        getIo().writePiezoToneFrequency(frequency, duration, getConnectInfo().getConnectId());
    }

    /**
     * The octave checks only log warnings; the note is still computed and played, and
     * playFrequency clamps any result above 1500 Hz. A null note throws a NullPointerException
     * when its value is read.
     */
    public void playNote(PiezoTonePlayerNote note, int octave, int duration) {
        if (octave > 6) {
            LDSDKLogger.w(String.format("Highest supported note is F# in 6th octave - invalid octave: %d", octave));
        }

        if (octave == 6 && note.getValue() > PiezoTonePlayerNote.PIEZO_NOTE_FIS.getValue()) {
            LDSDKLogger.w("Cannot play note. Highest supported note is F# in 6th octave");
        }

        double a4Frequency = 440.0;

        int octaveDistance = octave - 4;

        // Semitones away from A4. For C5: 1 - 10 + 12·1 = 3. For F#6: 7 - 10 + 24 = 21.
        float aDistance = note.getValue() - PiezoTonePlayerNote.PIEZO_NOTE_A.getValue() + (12 * octaveDistance);

        // Each semitone multiplies by 2^(1/12). C5 gives 440·2^(3/12) ≈ 523.25. F#6 gives ≈
        // 1479.98, just under the cap, while G6 would give ≈ 1567.98 and be clamped to 1500.
        double frequency =  a4Frequency * (Math.pow(Math.pow(2.0, (1.0 / 12.0)), aDistance));

        // Math.round gives the nearest whole hertz, so C5 is sent as 523 and F#6 as 1480.
        playFrequency((int) Math.round(frequency),duration);
    }


    /**
     * Sends only a stop for this port.
     */
    public void stopPlaying() {
        getIo().writePiezoToneStop(getConnectInfo().getConnectId());
    }
}
