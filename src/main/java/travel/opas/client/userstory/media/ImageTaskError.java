package travel.opas.client.userstory.media;

/**
 * Outcome of an image request; the UPLOAD values split publishing failures by cause.
 */
public enum ImageTaskError {
	/** No error. */
	NONE,
	/** All another errors */
	UNKNOWN,
	/** Data base error */
	DATA_BASE,
	/** Upload image for publishing failed */
	UPLOAD,
	/** Upload image for publishing failed - decoding image */
	UPLOAD_DECODE_IMAGE,
	/** Upload image for publishing failed - out of memory */
	UPLOAD_OUT_OF_MEMORY,
	/** Large file size */
	VALIDATION_LARGE_FILE
}
