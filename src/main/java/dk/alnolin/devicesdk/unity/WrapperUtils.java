/*
 * Converts possibly-null values to strings, with null giving an empty string.
 */
package dk.alnolin.devicesdk.unity;

class WrapperUtils {
    public static String objectToString(Object object) {
        return object != null ? object.toString() : "";
    }
}
