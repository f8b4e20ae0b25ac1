package org.tellevik.framework.task;

import android.os.Bundle;

/**
 * 
 * Holds either the result data of an async task or an Error.
 * Use Error.toBundle() to pass error via Intent or other medium.
*/

public class AsyncResult<T> {
	/**
	 * Error carries a short code and a message; the code range is limited to short, and the
	 * message may be null.
	 */
	public static class Error {
		private static final String EXTRA_CODE = "org.tellevik.framework.task.AsyncResult.Error.EXTRA_CODE";
		private static final String EXTRA_MESSAGE = "org.tellevik.framework.task.AsyncResult.Error.EXTRA_MESSAGE";

		public final short mErrorCode;
		public final String mMessage;

		public Error(short code, String message) {
			mErrorCode = code;
			mMessage = message;
		}

		/**
		 * Constructs Error from Bundle. See toBundle.
		 * 
		 * @see #toBundle()
		 * @param bundle
		 */
		public Error(Bundle bundle) {
			// A bundle not made by toBundle() yields code 0 and a null message, because Bundle
			// returns those defaults for missing keys.
			mErrorCode = bundle.getShort(EXTRA_CODE);
			mMessage = bundle.getString(EXTRA_MESSAGE);
		}

		/**
		 * Each call builds a new Bundle holding only the two keys read back by Error(Bundle).
		 */
		public Bundle toBundle() {
			Bundle bundle = new Bundle();

			bundle.putShort(EXTRA_CODE, mErrorCode);
			bundle.putString(EXTRA_MESSAGE, mMessage);

			return bundle;
		}

		@Override
		public String toString() {
			return "[code=" + mErrorCode + " message=" + mMessage + "]";
		}
	}

	private final T mData;
	private final Error mError;

	/**
	 * A success result always has a null error, so callers should test getError() before using
	 * getData().
	 */
	public AsyncResult(T data) {
		mData = data;
		mError = null;
	}

	public AsyncResult(Error error) {
		mData = null;
		mError = error;
	}

	public Error getError() {
		return mError;
	}

	public T getData() {
		return mData;
	}
}
