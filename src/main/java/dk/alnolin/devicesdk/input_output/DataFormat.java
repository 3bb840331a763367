/*
 * Describes the data layout of one mode: its name, mode number, unit, and the size and count of
 * the data sets it produces. Two formats are equal when mode and unit match, whatever their name
 * or sizes, and hashCode uses the same two fields so the type behaves consistently in hashed
 * collections.
 */
package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.input_output.InputFormat.InputFormatUnit;

public class DataFormat
{
    String modeName;
    int mode;
    InputFormatUnit unit;
    int dataSetSize;
    int dataSetCount;

    /**
     * numberOfBytes is stored as dataSetSize and numberOfDataSets as dataSetCount.
     */
    public static DataFormat create(String modeName, int mode, InputFormatUnit unit, int numberOfBytes, int numberOfDataSets)
    {
        return new DataFormat(modeName, mode, unit, numberOfBytes, numberOfDataSets);
    }

    private DataFormat(String modeName, int mode, InputFormatUnit unit, int numberOfBytes, int numberOfDataSets)
    {
        this.modeName = modeName;
        this.mode = mode;
        this.unit = unit;
        dataSetSize = numberOfBytes;
        dataSetCount = numberOfDataSets;
    }

    public String getModeName()
    {
        return modeName;
    }

    public int getMode()
    {
        return mode;
    }

    public InputFormatUnit getUnit()
    {
        return unit;
    }

    public int getDataSetSize()
    {
        return dataSetSize;
    }

    public int getDataSetCount()
    {
        return dataSetCount;
    }

    @Override
    public String toString()
    {
        // The mode number is not printed, and unit shows its enum constant name, such as
        // INPUT_FORMAT_UNIT_SI, rather than the short symbol.
        return "DataFormat{" +
                "modeName='" + modeName + '\'' +
                ", unit='" + unit.name() + '\'' +
                ", dataSetSize=" + dataSetSize +
                ", dataSetCount=" + dataSetCount +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataFormat that = (DataFormat) o;

        if (mode != that.mode) return false;
        if (unit != that.unit) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = mode;
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        return result;
    }
}
