package org.tellevik.framework.tanker.base.server;

/**
 * A failed server call, with the error code that AServerTanker hands on in its TankerError (for
 * example 4 for HTTP 404, 6 for a temporary failure that is retried, 9 for HTTP 401).
 */
public class ServerTransportException extends Exception {

	private final int mCode;

	public ServerTransportException(int code, String message) {
		super(message);
		mCode = code;
	}

	public ServerTransportException(int code, String message, Throwable cause) {
		super(message, cause);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
