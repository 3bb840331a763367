package dk.alnolin.devicesdk.services;

import android.graphics.Color;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;

import java.util.List;

/**
 * The hub's light. In discrete mode it shows a color from the hub's own table, chosen by index
 * (0 is off); in absolute mode it shows any R, G, B color.
 */
public class RGBLight extends LegoService {

    private static final String SERVICE_RGB_LIGHT_NAME = "RGB Light";

    public enum RGBLightMode {

        RGB_LIGHT_MODE_DISCRETE(0),
        RGB_LIGHT_MODE_ABSOLUTE(1),
        /**
         * Value 2 is no mode of the light; it only marks a mode fromInteger does not know.
         */
        RGB_LIGHT_MODE_UNKNOWN(2);

        private int value;
        RGBLightMode(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        /**
         * Any mode other than 0 or 1 maps to RGB_LIGHT_MODE_UNKNOWN. It never throws.
         */
        public static RGBLightMode fromInteger(int mode) {
            switch (mode) {
                case 0:
                    return RGB_LIGHT_MODE_DISCRETE;
                case 1:
                    return RGB_LIGHT_MODE_ABSOLUTE;
            }
            return RGB_LIGHT_MODE_UNKNOWN;
        }
    }

    /**
     * The light shows blue by default; the first value read in absolute mode replaces this, and
     * the first value read in discrete mode gives the default color index.
     */
    private int defaultColor = Color.BLUE;
    private int defaultColorIndex;

    private RGBLight(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
        // Discrete mode reports one one-byte value, the color index; absolute mode reports three
        // one-byte values, R, G and B.
        addValidDataFormat(DataFormat.create("Discrete", RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                1, 1));
        addValidDataFormat(DataFormat.create("Absolute", RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue(), InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW,
                1, 3));
    }

    public static RGBLight createService(ConnectInfo connectInfo, IO io) {
        return new RGBLight(connectInfo, io);
    }

    @Override
    public String getServiceName() {
        return SERVICE_RGB_LIGHT_NAME;
    }

    /**
     * The default format uses discrete mode in raw units with notifications on, so the first value
     * read is the light's default color index.
     */
    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(),
                getConnectInfo().getType(), RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(), 1,
                InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, true);
    }

    private RGBLightMode getRGBMode() {
        return RGBLightMode.fromInteger(getInputFormatMode());
    }

    public void setRGBMode(RGBLightMode rgbLightMode) {
        updateCurrentInputFormatWithNewMode(rgbLightMode.getValue());
    }

    /**
     * Writes a packed color, switching the light to absolute mode first when it is in another
     * mode. The alpha channel is not sent.
     */
    public void setColor(int color) {
        // The mode checked is the one last recorded; the mode switch is sent only when it differs.
        if (getRGBMode() != RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            setRGBMode(RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE);
        }
        // Each channel is eight bits of the packed color, so 0xFF336699 sends 0x33, 0x66 and 0x99.
        io.writeColor(Color.red(color), Color.green(color), Color.blue(color), connectInfo.getConnectId());
    }

    /**
     * Writes a color index, switching the light to discrete mode first when it is in another mode.
     */
    public void setColorIndex(int colorIndex) {
        if (getRGBMode() != RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            setRGBMode(RGBLightMode.RGB_LIGHT_MODE_DISCRETE);
        }
        io.writeColorIndex(colorIndex, connectInfo.getConnectId());
    }

    /**
     * Black in absolute mode, color index 0 in any other mode.
     */
    public void switchOff() {
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            setColor(Color.BLACK);
        } else {
            setColorIndex(0);
        }
    }

    /**
     * Uses the default of the current mode; if that mode never gave the first value, it is still
     * blue or index 0.
     */
    public void switchToDefaultColor() {
        if (getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            setColor(defaultColor);
        } else {
            setColorIndex(defaultColorIndex);
        }
    }

    /**
     * The color last read in absolute mode; black in discrete mode or before any value.
     */
    public int getColor() {
        // The data set is only read in absolute mode; a set with any count but three gives black.
        List<Number> rgb = getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE ? getNumbersFromValueDataSet() : null;
        if (rgb == null || rgb.size() != 3) {
            return Color.BLACK;
        }
        // The mask keeps the low eight bits of each channel, so a value read back as -1 becomes
        // 255.
        return Color.rgb(rgb.get(0).intValue() & 0xFF, rgb.get(1).intValue() & 0xFF, rgb.get(2).intValue() & 0xFF);
    }

    /**
     * Gives 0 outside discrete mode or without a value, the same index as off.
     */
    private int getColorIndex() {
        Number colorIndex = getRGBMode() == RGBLightMode.RGB_LIGHT_MODE_DISCRETE ? getNumberFromValueData() : null;
        return colorIndex != null ? colorIndex.intValue() & 0xFF : 0;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getDefaultColorIndex() {
        return defaultColorIndex;
    }

    /**
     * The old color and index must be read before super stores the new data.
     */
    @Override
    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        // No stored value data means this is the first value the light has sent.
        boolean initialValue = getValueData() == null;
        // There is no old color on the first value, so listeners receive null as documented.
        Integer oldColor = initialValue ? null : getColor();
        int oldColorIndex = getColorIndex();
        super.handleUpdatedValueData(valueData);

        // Read once, so the default and the callback both follow the same mode.
        RGBLightMode mode = getRGBMode();
        if (initialValue) {
            if (mode == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
                defaultColor = getColor();
            } else {
                defaultColorIndex = getColorIndex();
            }
            // Fires before the value callback, so listeners have the default when the first update
            // arrives.
            callbackHelper.performRGBLightDefaultColorInitializedCallback(this);
        }

        // In an unknown mode the data is stored but neither color callback fires.
        if (mode == RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            callbackHelper.performRGBLightDidUpdateValueCallback(this, oldColor, getColor());
        } else if (mode == RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            callbackHelper.performRGBLightDidUpdateColorIndexCallback(this, oldColorIndex, getColorIndex());
        }
    }
}
