package travel.opas.client.userstory.media;

/**
 * Outcome of an audio import request; NONE means it succeeded.
 */
public enum AudioTaskError {
	/** No error. */
	NONE,
	/** All another errors */
	UNKNOWN,
	/** Type of source file is not validated */
	TYPE_VALIDATION_FAILED,
	/** Size of source file is not validated */
	SIZE_VALIDATION_FAILED,
	/** Importing failed */
	IMPORTING_FAILED
}
