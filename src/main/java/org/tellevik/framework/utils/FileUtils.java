/*
 * Picks app-private file and cache directories on mounted external volumes in a chosen order,
 * falling back to the Context's internal directories, and adds small file helpers. getFilesDir and
 * getCacheDir try the external lookup first and use the internal directory when it yields null.
 * getImageSharingUri picks a directory and creates an empty temp file there. It then hands the
 * bitmap write and the media scan to an AsyncTask, which reports the content Uri through
 * UriReadyListener. copyFile and deleteDir run synchronously and absorb I/O failures instead of
 * throwing them.
 */
package org.tellevik.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import travel.opas.client.util.Log;

public class FileUtils {
	/**
	 * Orders the first mounted non-removable volume against the first mounted removable one; the
	 * two ONLY values yield null when that kind of volume is absent.
	 */
	public enum ExternalStoragePriorities {
		REMOVABLE_THEN_INTERNAL, INTERNAL_THEN_REMOVABLE, REMOVABLE_ONLY, INTERNAL_ONLY
	}

	public static File getFilesDir(Context ctx, ExternalStoragePriorities priorities) {
		File result = getExternalFilesDir(ctx, null, priorities);
		if (result == null) {
			result = ctx.getFilesDir();
		}
		return result;
	}

	public static File getCacheDir(Context ctx, ExternalStoragePriorities priorities) {
		File result = getExternalCacheDir(ctx, priorities);
		if (result == null) {
			result = ctx.getCacheDir();
		}
		return result;
	}

	/**
	 * Scans every directory from getExternalFilesDirs(type) and keeps only the first mounted
	 * non-removable one and the first mounted removable one. For example, with [emulated, sd1,
	 * sd2] all mounted, internal is emulated and removable is sd1, and sd2 is never considered.
	 * The result is null when the kinds the priorities allow are missing, and switching on a null
	 * priorities throws NullPointerException.
	 */
	public static File getExternalFilesDir(Context ctx, String type, ExternalStoragePriorities priorities) {
		File result;
		File internal = null;
		File removable = null;
		File files[] = ctx.getExternalFilesDirs(type);
		if (files != null) {
			for (File file : files) {
				// Entries can be null for volumes that are not currently available, so they are
				// skipped before their state is queried.
				if (file != null) {
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file))) {
						if (internal == null && !Environment.isExternalStorageRemovable(file)) {
							internal = file;
							continue;
						}
						if (removable == null && Environment.isExternalStorageRemovable(file)) {
							removable = file;
							continue;
						}
					}
				}
			}
		}
		switch (priorities) {
		case REMOVABLE_THEN_INTERNAL:
			if (removable != null) {
				result = removable;
			} else {
				result = internal;
			}
			break;
		case INTERNAL_THEN_REMOVABLE:
			if (internal != null) {
				result = internal;
			} else {
				result = removable;
			}
			break;
		case INTERNAL_ONLY:
			result = internal;
			break;
		case REMOVABLE_ONLY:
			result = removable;
			break;
		// Unreachable with the four constants, but it keeps result definitely assigned.
		default:
			result = null;
			break;
		}
		return result;
	}

	/**
	 * Same selection as getExternalFilesDir, run over getExternalCacheDirs; only getCacheDir calls
	 * it.
	 */
	private static File getExternalCacheDir(Context ctx, ExternalStoragePriorities priorities) {
		File result;
		File internal = null;
		File removable = null;
		File files[] = ctx.getExternalCacheDirs();
		if (files != null) {
			for (File file : files) {
				if (file != null) {
					String state = Environment.getExternalStorageState(file);
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						if (internal == null) {
							if (!Environment.isExternalStorageRemovable(file)) {
								internal = file;
								continue;
							}
						}

						if (removable == null) {
							if (Environment.isExternalStorageRemovable(file)) {
								removable = file;
								continue;
							}
						}
					}
				}
			}
		}
		switch (priorities) {
		case REMOVABLE_THEN_INTERNAL:
			if (removable != null) {
				result = removable;
			} else {
				result = internal;
			}
			break;
		case INTERNAL_THEN_REMOVABLE:
			if (internal != null) {
				result = internal;
			} else {
				result = removable;
			}
			break;
		case INTERNAL_ONLY:
			result = internal;
			break;
		case REMOVABLE_ONLY:
			result = removable;
			break;
		default:
			result = null;
			break;
		}
		return result;
	}

	/**
	 * Returns true only when both streams opened and the whole copy finished; an existing target
	 * is truncated. Errors are logged under loggerTag when it is non-null, and the method then
	 * returns false. The finally block closes both streams even after return true, and flush or
	 * close errors there are ignored, so they never change the result.
	 */
	@SuppressWarnings("resource")
	public static boolean copyFile(File from, File to, String loggerTag) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copyFile(in, out);
			return true;
		} catch (FileNotFoundException e) {
			if (loggerTag != null) {
				Log.e(loggerTag, e);
			}
		} catch (IOException e) {
			if (loggerTag != null) {
				Log.e(loggerTag, e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, writing only c bytes because the last read
	 * can be short. It neither closes nor flushes; the caller owns both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int c;
		while ((c = in.read(buffer)) != -1) {
			out.write(buffer, 0, c);
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. Individual delete
	 * results are ignored. If dir is a plain file, listFiles returns null and only dir.delete
	 * runs.
	 */
	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File subFile : files) {
				if (subFile.isDirectory()) {
					deleteDir(subFile);
				} else {
					subFile.delete();
				}
			}
		}
		dir.delete();
	}

	/**
	 * Writes the bitmap on a background thread, then asks the media scanner for a content Uri. The
	 * listener is called from the scanner callback, or from onPostExecute when writing fails.
	 */
	private static class ImageSharingPrepareTask extends AsyncTask<Void, Void, Boolean> implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private Context mContext;
		private Bitmap mBitmap;
		private Bitmap.CompressFormat mCompressFormat;
		private int mCompressQuality;
		private UriReadyListener mListener;
		/**
		 * Created in doInBackground and used by both scanner callbacks; onScanCompleted clears it
		 * and every other field so the finished task holds no bitmap or context.
		 */
		private MediaScannerConnection mMs;
		private File mOutputFile;

		public ImageSharingPrepareTask(Context context, File outputFile, Bitmap bitmap, Bitmap.CompressFormat compressFormat,
				int compressQuality, UriReadyListener listener) {
			mContext = context;
			mBitmap = bitmap;
			mCompressFormat = compressFormat;
			mCompressQuality = compressQuality;
			mListener = listener;
			mOutputFile = outputFile;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				FileOutputStream fos = new FileOutputStream(mOutputFile);
				mBitmap.compress(mCompressFormat, mCompressQuality, fos);
				fos.close();
				// The scanner is connected only after the stream is closed, so the scan sees the
				// whole file. If writing fails, no scan starts and the listener gets onError.
				mMs = new MediaScannerConnection(mContext, this);
				mMs.connect();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean written) {
			if (!written) {
				mListener.onError();
			}
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type lets the scanner infer the type from the file extension chosen in
			// getImageSharingUri.
			mMs.scanFile(mOutputFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			if (uri != null) {
				mListener.onUriReady(path, uri);
			} else {
				mListener.onError();
			}
			mMs.disconnect();
			mMs = null;
			mContext = null;
			mBitmap = null;
			mCompressFormat = null;
			mListener = null;
			mOutputFile = null;
		}
	}

	public static interface UriReadyListener {
		void onUriReady(String path, Uri uri);

		void onError();
	}

	/**
	 * Returns the absolute path at once, while the file is still empty; the listener learns the
	 * Uri later. A null compressFormat forces JPEG at quality 95 and overrides the compressQuality
	 * passed in. An IOException from creating the temp file is thrown before any task starts. The
	 * application context is passed so the task does not keep the caller's context.
	 */
	public static String getImageSharingUri(Context context, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int compressQuality,
			UriReadyListener listener) throws IOException {
		final File filesDir = FileUtils.getFilesDir(context, FileUtils.ExternalStoragePriorities.INTERNAL_THEN_REMOVABLE);
		if (compressFormat == null) {
			compressFormat = Bitmap.CompressFormat.JPEG;
			compressQuality = 95;
		}
		// Produces a name like tmp plus generated digits plus the extension, for example a .png
		// ending for PNG.
		final File outputFile = File.createTempFile("tmp", getTempImageFileExtension(compressFormat), filesDir);
		new ImageSharingPrepareTask(context.getApplicationContext(), outputFile, bitmap, compressFormat, compressQuality,
				listener).execute();
		return outputFile.getAbsolutePath();
	}

	/**
	 * Every format other than PNG and WEBP, JPEG included, gets ".jpg".
	 */
	private static String getTempImageFileExtension(Bitmap.CompressFormat compressFormat) {
		switch (compressFormat) {
		case PNG:
			return ".png";
		case WEBP:
			return ".webp";
		default:
			return ".jpg";
		}
	}
}
