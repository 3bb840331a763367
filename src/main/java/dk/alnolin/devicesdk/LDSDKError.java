package dk.alnolin.devicesdk;

/**
 * LDSDKError objects represent error conditions in the LEGO Device SDK caused by unexpected device
 * configurations, including invalid firmware versions, etc.
 */
public class LDSDKError extends RuntimeException {

	private final ErrorCode errorCode;

	/**
	 * A list of possible error codes.
	 */
	public enum ErrorCode {

		/**
		 * Unknown error occurred.
		 */
		INTERNAL_ERROR(1),

		/**
		 * Device connection attempt timed out.
		 */
		BLUETOOTH_CONNECTION_TIMEOUT(10),

		/**
		 * Unexpected error when connecting to the device.
		 */
		BLUETOOTH_CONNECTION_ERROR(11),

		/**
		 * The attached device reveals an unsupported firmware version.
		 */
		BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION(50),

		/**
		 * The attached device contains a service that is unknown to the LEGO Device SDK. Ensure the
		 * device is connected to the correct hub type.
		 */
		BLUETOOTH_UNKNOWN_SERVICE_UUID(100),

		/**
		 * Necessary characteristics are missing from the attached device. Ensure the device is
		 * connected to the correct hub type.
		 */
		BLUETOOTH_MISSING_CHARACTERISTICS(105),

		/**
		 * One or more characteristics did not contain the expected properties. Ensure the device is
		 * connected to the correct hub type.
		 */
		BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES(110);

		/**
		 * Numeric code kept apart from the ordinal, so constants can be reordered without changing
		 * the number each one carries.
		 */
		int value;

		ErrorCode(int value) {
			this.value = value;
		}
	}

	/**
	 * Factory for errors that come from the device itself; these carry no underlying cause, so the
	 * cause is null.
	 */
	public static LDSDKError deviceError(ErrorCode errorCode, String message) {
		return new LDSDKError(message, errorCode, null);
	}

	/**
	 * Package-private so only SDK code can build errors with a wrapped cause; the error code is
	 * stored as given, with no null check.
	 */
	LDSDKError(String message, ErrorCode errorCode, Throwable exception) {
		super(message, exception);
		this.errorCode = errorCode;
	}

	/**
	 * Get the error code of the error.
	 *
	 * @return An unique error code.
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
