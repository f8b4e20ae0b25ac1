/*
 * Every log call passes one level check, then one formatting step, and the resulting line is
 * copied to each enabled sink: logcat, Crashlytics and a per-day file in the log folder. The
 * setters only flip static volatile flags, so any thread may switch sinks while others log. A file
 * line is written only when the file flag is on and a folder has been set. Calls below the current
 * level return before any formatting is done.
 */
package travel.opas.client.util;

import android.text.format.DateFormat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;

/**
 * The project's logger: android.util.Log with format arguments, and optional sinks (logcat, a daily file in the
 * log folder, Crashlytics). Messages below the log level (android.util.Log priorities) are dropped.
 */
public final class Log {

	/**
	 * Compared against android.util.Log priorities: VERBOSE (2) lets everything through, and ERROR
	 * (6) keeps only the e calls.
	 */
	private static volatile int sLogLevel = android.util.Log.VERBOSE;
	private static volatile boolean sLogToSystem = true;
	private static volatile boolean sLogToFile;
	private static volatile boolean sLogToCrashlytics;
	private static volatile File sLogFolder;

	private Log() {
	}

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void setLogToSystem(boolean logToSystem) {
		sLogToSystem = logToSystem;
	}

	public static void setLogToCrashlytics(boolean logToCrashlytics) {
		sLogToCrashlytics = logToCrashlytics;
	}

	public static void setLogToFile(boolean logToFile) {
		sLogToFile = logToFile;
	}

	/**
	 * Sets the folder of the daily log files (named yyyy-MM-dd) and removes those older than a week.
	 */
	public static void setLogFolder(File folder) {
		sLogFolder = folder;
		if (folder != null) {
			folder.mkdirs();
			LogUtilsKt.removeOldLogFiles(folder);
		}
	}

	/**
	 * @return the log files, oldest first, or null when there is no log folder
	 */
	public static File[] getLogFiles() {
		// The volatile folder is read once, so a concurrent setLogFolder(null) cannot null it
		// between the check and the listing.
		File folder = sLogFolder;
		File[] files = folder != null ? folder.listFiles(File::isFile) : null;
		if (files != null) {
			// The names are yyyy-MM-dd dates, so sorting the paths orders the days.
			Arrays.sort(files);
		}
		return files;
	}

	/**
	 * Stops writing to the file sink.
	 */
	public static void destroy() {
		sLogToFile = false;
	}

	public static void v(String tag, String format, Object... args) {
		log(android.util.Log.VERBOSE, tag, format, null, args);
	}

	/**
	 * When the third argument is a Throwable, Java picks this overload over the varargs one, so
	 * the stack trace is appended instead of being used as a format argument.
	 */
	public static void v(String tag, String msg, Throwable tr) {
		log(android.util.Log.VERBOSE, tag, msg, tr);
	}

	public static void d(String tag, String format, Object... args) {
		log(android.util.Log.DEBUG, tag, format, null, args);
	}

	public static void d(String tag, String msg, Throwable tr) {
		log(android.util.Log.DEBUG, tag, msg, tr);
	}

	public static void i(String tag, String format, Object... args) {
		log(android.util.Log.INFO, tag, format, null, args);
	}

	public static void i(String tag, String msg, Throwable tr) {
		log(android.util.Log.INFO, tag, msg, tr);
	}

	public static void w(String tag, String format, Object... args) {
		log(android.util.Log.WARN, tag, format, null, args);
	}

	public static void w(String tag, String msg, Throwable tr) {
		log(android.util.Log.WARN, tag, msg, tr);
	}

	public static void w(String tag, Throwable tr) {
		log(android.util.Log.WARN, tag, null, tr);
	}

	public static void e(String tag, String format, Object... args) {
		log(android.util.Log.ERROR, tag, format, null, args);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(android.util.Log.ERROR, tag, msg, tr);
	}

	public static void e(String tag, Throwable tr) {
		log(android.util.Log.ERROR, tag, null, tr);
	}

	private static void log(int priority, String tag, String format, Throwable tr, Object... args) {
		if (priority < sLogLevel) {
			return;
		}
		String msg = format;
		if (format != null && args != null && args.length > 0) {
			try {
				msg = String.format(Locale.US, format, args);
			}
			catch (RuntimeException e) {
				// A format that doesn't fit its arguments is still logged, as the raw format
				// followed by the arguments in brackets: "%d items" with "x" gives "%d items [x]".
				msg = format + " " + Arrays.toString(args);
			}
		}
		if (tr != null) {
			StringWriter trace = new StringWriter();
			tr.printStackTrace(new PrintWriter(trace));
			// The trace follows the message on a new line; the Throwable-only w and e calls have
			// no message, so the trace alone becomes the message.
			msg = msg != null ? msg + '\n' + trace : trace.toString();
		}
		// Every sink gets a non-null string, even when both the message and the throwable were
		// null.
		if (msg == null) {
			msg = "";
		}
		if (sLogToSystem) {
			android.util.Log.println(priority, tag, msg);
		}
		if (sLogToCrashlytics) {
			try {
				FirebaseCrashlytics.getInstance().log(tag + ": " + msg);
			}
			catch (IllegalStateException e) {
				// Firebase is not initialised in this process
			}
		}
		File folder = sLogFolder;
		if (sLogToFile && folder != null) {
			writeToFile(folder, priority, tag, msg);
		}
	}

	/**
	 * Synchronized, so lines from different threads stay whole and in order within the file. The
	 * name follows the current day, so a new file starts at midnight, and the file is reopened in
	 * append mode for each line.
	 */
	private static synchronized void writeToFile(File folder, int priority, String tag, String msg) {
		long now = System.currentTimeMillis();
		File file = new File(folder, DateFormat.format("yyyy-MM-dd", now).toString());
		try (FileWriter writer = new FileWriter(file, true)) {
			// The letter is taken at index priority minus 2: WARN (5) gives index 3, which is 'W'.
			writer.write(DateFormat.format("HH:mm:ss", now) + " " + "VDIWE".charAt(Math.max(0, priority - 2) % 5) + "/" + tag + ": "
					+ msg + "\n");
		}
		catch (IOException e) {
			android.util.Log.w("Log", "Cannot write the log file", e);
		}
	}
}
