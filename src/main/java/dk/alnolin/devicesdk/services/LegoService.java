package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.input_output.DataFormat;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.IOCallbackListener;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * This class represents a service on the Lego device (motor, piezo element etc.) and is used when interacting
 * with that service.
 */
public class LegoService implements IOCallbackListener {
    /**
     * Hub indexes at or above 50 belong to internal services.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})

    /** The service ID of the first hub index that is used by internal services. */
    private static final int FIRST_INTERNAL_HUB_INDEX = 50;

    /** Contains information about the service such as hub index and connect ID. */
    protected ConnectInfo connectInfo;

    /** The device the service belongs to. */
    private LegoDevice device;

    protected IO io;

    /** Contains valid ways to interpret the received service value data.
     To verify that the value is valid. */
    private HashSet<DataFormat> validDataFormats = new HashSet<>();

    /** The InputFormat describing how the value data of the service should be interpreted. */
    protected InputFormat inputFormat;

    /** Most recently received value data for the service. */
    private byte[] valueData;

    protected LegoServiceCallbackHelper callbackHelper = new LegoServiceCallbackHelper();

    protected LegoService(ConnectInfo connectInfo, IO io) {
        assert connectInfo != null : "Cannot instantiate service with null ConnectInfo";
        assert io != null : "Cannot instantiate service with null IO";

        this.io = io;
        // The service registers with its IO in the constructor, so IO callbacks can arrive before
        // construction finishes.
        io.registerCallbackListener(this);

        this.connectInfo = connectInfo;
    }

    public static LegoService createService(ConnectInfo connectInfo, IO io) {
        return new LegoService(connectInfo, io);
    }

    /**
     * Will associate the service with its device.
     * @param device is the device the service belongs to.
     */
    public void setDevice(LegoDevice device) {
        this.device = device;
    }

    /**
     * Will retrieve the device the service belongs to.
     * @return The device the service belongs to.
     */
    public LegoDevice getDevice() {
        return device;
    }

    public IO getIo() {
        return io;
    }

    public boolean isInternalService() {
        return (connectInfo.getHubIndex() >= FIRST_INTERNAL_HUB_INDEX);
    }

    @Override
    public ConnectInfo didRequestConnectInfo(IO io) {
        return connectInfo;
    }

    /**
     * Validate the received data against the {@link DataFormat} for the current {@link InputFormat}.
     * @param data The data to validate.
     */
    private void verifyData(byte[] data) throws LDSDKError {
        // Without any registered formats, all data is accepted without checks.
        if (data == null || validDataFormats.size() == 0) {
            return;
        }

        // Called only when validDataFormats is non-empty. A null inputFormat here would throw a
        // NullPointerException.
        DataFormat dataFormat = dataFormatForInputFormat(inputFormat);
        if (dataFormat == null) {
            String msg =
                    String.format(
                            "Did not find a valid input data format.%nThe input format received from device is: %s.%nSupported formats: %s",
                            inputFormat.toString(), validDataFormats.toString());
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, msg);
        }

        verifyData(data, dataFormat);
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }

    /**
     * Validate the received data against the provided DataFormat in order to validate that the data received
     * is valid data for the service.
     * @param data The data that should be validated.
     * @param format The data format to use to validate the data against.
     */
    private void verifyData(byte[] data, DataFormat format) throws LDSDKError {
        // The expected length is set size times set count. For example, 2 sets of 2 bytes need 4
        // bytes.
        if (data.length != format.getDataSetSize() * format.getDataSetCount()) {
            String msg =
                    String.format(
                            "Value for service %s in mode %s unit %s is expected to have %d data sets each with size %d bytes, but did receive package with length %d",
                            getServiceName(), format.getModeName(), format.getUnit().name(), format.getDataSetCount(), format.getDataSetSize(), data.length);
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.INTERNAL_ERROR, msg);
        }
    }

    /**
     * Finds a {@link DataFormat} for the specified {@link InputFormat}.
     * @param inputFormat the input format to find data format for.
     * @return The found data format or null if non is found.
     */
    private DataFormat dataFormatForInputFormat(InputFormat inputFormat) {
        DataFormat dataFormat = null;
        for (DataFormat aDataFormat : validDataFormats) {
            // The first format matching on mode and unit is used. HashSet order is unspecified, so
            // duplicate matches make the choice arbitrary.
            if (aDataFormat.getMode() == inputFormat.getMode()
                    && aDataFormat.getUnit() == inputFormat.getUnit()) {
                dataFormat = aDataFormat;
                break;
            }
        }

        if (dataFormat != null) {
            // A format whose size disagrees with the byte count reported by the device is treated
            // as no format at all.
            if ((dataFormat.getDataSetSize() * dataFormat.getDataSetCount())
                    != inputFormat.getNumberOfBytes()) {
                LDSDKLogger.e(
                        String.format(
                                "%s in mode %s (%s): expected data length is %d data sets of %d bytes input format received from device says %d number of bytes",
                                getServiceName(),
                                dataFormat.getModeName(),
                                dataFormat.getUnit().name(),
                                dataFormat.getDataSetCount(),
                                dataFormat.getDataSetSize(),
                                inputFormat.getNumberOfBytes()));
                dataFormat = null;
            }
        }

        return dataFormat;
    }

    public String getServiceName() {
        return "Undefined";
    }

    public InputFormat getDefaultInputFormat() {

        return null;
    }

    public InputFormat getInputFormat() {
        return inputFormat;
    }

    /**
     * Write the session input format with the service by referencing it by a connection ID.
     * @param newFormat New {@link InputFormat} to write to service.
     */
    public void updateInputFormat(InputFormat newFormat) {
        // This only sends the request. The field is updated when the device echoes the format back
        // through didReceiveInputFormat.
        io.writeInputFormat(newFormat, connectInfo.getConnectId());
    }

    public int getInputFormatMode() {
        // Falls back from the current format, to the default format, to 0.
        if (getInputFormat() != null) {
            return getInputFormat().getMode();
        } else if (getDefaultInputFormat() != null) {
            return getDefaultInputFormat().getMode();
        } else {
            LDSDKLogger.d("No input format set, returning mode 0");
            return 0;
        }
    }

    public void updateCurrentInputFormatWithNewMode(int newMode) {
        if (getInputFormat() != null) {
            updateInputFormat(getInputFormat().inputFormatBySettingMode(newMode));
        } else if (getDefaultInputFormat() != null) {
            updateInputFormat(getDefaultInputFormat().inputFormatBySettingMode(newMode));
        } else {
            LDSDKLogger.e("Tried to update input format with new mode, but no current inputFormat or defaultInputFormat is set");
        }
    }

    public HashSet<DataFormat> getValidDataFormats() {
        return validDataFormats;
    }

    /**
     * Add a valid DataFormat for the service. Will be used when verifying data package is valid.
     * @param dataFormat The DateFormat to add.
     */
    public void addValidDataFormat(DataFormat dataFormat) {
        assert dataFormat != null : "DateFormat cannot be null";

        // This never happens after construction unless a subclass sets the field to null.
        if (validDataFormats == null) {
            validDataFormats = new HashSet<DataFormat>();
            validDataFormats.add(dataFormat);
        } else {
            validDataFormats.add(dataFormat);
        }
    }

    /**
     * Remove a valid DateFormat from the service. Will be used when verifying data package is valid.
     * @param dataFormat The DateFormat to remove.
     */
    public void removeValidDataFormat(DataFormat dataFormat) {
        assert dataFormat != null : "DateFormat cannot be null";

        if (validDataFormats == null) {
            return;
        }

        validDataFormats.remove(dataFormat);
    }

    public byte[] getValueData() {
        // Returns a copy, so callers cannot change the stored value.
        return valueData == null ? null : valueData.clone();
    }

    /** Parse {@link #valueData} as a number */
    public Number getNumberFromValueData() {
        return getNumberFromValueData(valueData);
    }

    /**
     * Parse provided {@code byte[]} as a number
     *
     * @param data The {@code byte[]} to parse
     * @return Will return null if {@code data == null} or the data set count is not 1, the parsed
     *     value as an integer if the {@link InputFormat.InputFormatUnit} is raw or percentage,
     *     or the parsed value as a float.
     */
    public Number getNumberFromValueData(byte[] data) {
        List<? extends Number> valuesAsNumbers = getNumbersFromValueDataSet(data);

        if (valuesAsNumbers == null) {
            return null;
        } else if (valuesAsNumbers.size() != 1) {
            LDSDKLogger.w(
                    String.format(
                            "Cannot get value from service %s as as a number, the active data format is %s",
                            getServiceName(), dataFormatForInputFormat(inputFormat)));
            return null;
        } else {
            return valuesAsNumbers.get(0);
        }
    }

    /**
     * Parse {@link #valueData} as a number set
     *
     * @return The parsed numbers as a List. Will return {@code null} if {@link #valueData} {@code ==
     *     null} or if no {@link DataFormat} can be associated with the service at the moment
     */
    public List<Number> getNumbersFromValueDataSet() {
        return getNumbersFromValueDataSet(valueData);
    }

    /**
     * Parse provided {@code byte[]} as a number set. The {@code dataSet} is parsed according to the
     * formatting set in {@link #dataFormatForInputFormat(InputFormat)}.
     *
     * @param dataSet The data to parse
     * @return The parsed numbers as a List. Will return {@code null} if {@code dataSet == null} or if
     *     no {@link DataFormat} can be associated with the service at the moment
     */
    public List<Number> getNumbersFromValueDataSet(byte[] dataSet) {
        if (dataSet == null) {
            return null;
        }

        DataFormat dataFormat = dataFormatForInputFormat(inputFormat);
        if (dataFormat == null) {
            return null;
        }

        try {
            verifyData(dataSet, dataFormat);

            // Each data set is a slice of getDataSetSize bytes. For example, set i=1 of size 2
            // covers bytes 2 and 3.
            List<Number> results = new ArrayList<>(dataFormat.getDataSetCount());

            for (int i = 0; i < dataFormat.getDataSetCount(); i++) {
                int currentIndex = i * dataFormat.getDataSetSize();
                byte[] dataSetBytes =
                        Arrays.copyOfRange(
                                dataSet, currentIndex, currentIndex + dataFormat.getDataSetSize());

                // Raw and percentage units are parsed as signed integers. Any other unit is parsed
                // as a float.
                if (dataFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW
                        || dataFormat.getUnit() == InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_PERCENTAGE) {
                    results.add(getIntegerFromData(dataSetBytes));
                } else {
                    results.add(getFloatFromData(dataSetBytes));
                }
            }
            return results;

        } catch (LDSDKError ldsdkError) {
            // Invalid length gives null, the same result as having no format.
            return null;
        }
    }

    /**
     * Parse provided byte[] as a float
     * @param data The data to parse as a float
     * @return The parsed little-endian float, or 0 if data is longer than 4 bytes
     */
    public float getFloatFromData(byte[] data) {
        // A float needs exactly 4 bytes. Fewer than 4 makes getFloat throw a
        // BufferUnderflowException, and more than 4 returns 0.
        if (data.length > 4) {
            return 0f;
        } else {
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        }
    }

    /**
     * Parse provided byte[] as an integer
     * @param data The data to parse as a integer
     * @return Parsed integer of provided ByteBuffer data
     */
    public Integer getIntegerFromData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        if (data.length == 1) {
            // The value is read as signed, so the byte 0xFF gives -1.
            return (int)buffer.get();
        } else if (data.length == 2) {
            return (int)buffer.getShort();
        } else if (data.length == 4) {
            return buffer.getInt();
        } else {
            LDSDKLogger.w(
                    String.format(
                            "Cannot parse service value as singned int, data with size %d too big",
                            data.length));
            return 0;
        }
    }

    public long getValueAsInteger(){
        // A null valueData (nothing received yet) throws a NullPointerException here.
        return getIntegerFromData(valueData);
    }

    public float getValueAsFloat() {
        return getFloatFromData(valueData);
    }

    public void sendReadValueRequest() {
        io.readValueForConnectId(connectInfo.getConnectId());
    }

    public void sendResetStateRequest() {
        io.resetStateForConnectId(connectInfo.getConnectId());
    }

    /**
     * Writes data to the service.
     * @param data the data to send to service.
     */
    public void writeData(byte[] data){
        io.writeData(data, connectInfo.getConnectId());
    }

    @Override
    public void didReceiveInputFormat(IO io, InputFormat inputFormat) {
        // A format equal to the current one is ignored, which avoids a callback and a read
        // request.
        if (this.inputFormat == null || !this.inputFormat.equals(inputFormat)) {

            handleUpdatedInputFormat(inputFormat);
        }
    }

    public void handleUpdatedInputFormat(InputFormat inputFormat) {
        InputFormat oldFormat = this.inputFormat;
        this.inputFormat = inputFormat;

        callbackHelper.performDidUpdateInputFormatCallback(this, oldFormat, this.inputFormat);
        // The read request is sent after the listeners are told, so new data arrives under the new
        // format.
        sendReadValueRequest();
    }

    @Override
    public void didReceiveValueData(IO io, byte[] valueData) {

        // Only send callback when data has been changed
        if (inputFormat != null && valueData != null && !Arrays.equals(this.valueData, valueData)) {
            try {
                handleUpdatedValueData(valueData);
            } catch (LDSDKError ldsdkError) {
                LDSDKLogger.e(ldsdkError.getMessage());
            }
        }
    }

    public void handleUpdatedValueData(byte[] valueData) throws LDSDKError {
        verifyData(valueData);

        byte[] oldData = this.valueData;
        // The incoming data is copied so that later changes by the sender do not affect the stored
        // value.
        this.valueData = Arrays.copyOf(valueData, valueData.length);

        callbackHelper.performDidUpdateValueDataCallback(this, oldData, this.valueData);
    }

    public void registerCallbackListener(ServiceCallbackListener listener) {
        callbackHelper.registerCallbackListener(listener);
    }

    public void unregisterCallbackListener(ServiceCallbackListener listener) {
        callbackHelper.unregisterCallbackListener(listener);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LegoService that = (LegoService) o;

        // Services with the same class and equal connectInfo are equal. Device, format and value
        // data are ignored.
        if (connectInfo != null ? !connectInfo.equals(that.connectInfo) : that.connectInfo != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return connectInfo != null ? connectInfo.hashCode() : 0;
    }
}
