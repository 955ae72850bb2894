/*
 * Mirrors android.util.Log and also appends lines to a file on external storage named after the
 * package. init must run first: it reads the collect-logs preference, opens the file in append
 * mode and registers a bus subscriber that keeps that preference current. Every level method
 * funnels into the synchronized log, which writes only while the stream is open and collecting is
 * on. Error, warn and assert always reach logcat; info and debug reach it only when isTestApp or
 * collecting is set. Assert messages also go to Crashlytics when isTestApp is false.
 */
package com.obdaro.android.util;

import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.Settings;
import com.obdaro.android.data.events.SettingsChangedEvent;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

    private static final String TAG = Log.class.getSimpleName();
    /**
     * All logging state lives in static fields, so this instance carries none.
     */
    private static final Log instance = new Log();
    /**
     * True when the application reports a dev or super build. It widens logcat output for info and
     * debug and skips Crashlytics.
     */
    private static boolean isTestApp;
    public static File log;
    /**
     * Null before init and after a failed open, and log then skips file output.
     */
    public static FileOutputStream out;
    /**
     * Counts writeToLog calls since init. A logged exception adds one line plus one per stack
     * frame.
     */
    public static long lines;
    /**
     * Only the date part is padded, so a time of 9:05:03.007 prints as 9:5:3.7.
     */
    private static SimpleDateFormat formatter;
    private static boolean collectLogs = false;

    private static Object settingsChangedEventSubscriber;

    public static Log get() {
        return instance;
    }

	public static File getLogFile() {
		return log;
	}
	
    public static void init(final DoAppApplication application) {
        collectLogs = Settings.getDebugCollectLogsPref(application);
        isTestApp = application.isDevApp() || application.isSuperApp();
        log = new File(Environment.getExternalStorageDirectory(), application.getPackageName() + ".log");
        lines = 0;
        formatter = new SimpleDateFormat("yyyy-MM-dd H:m:s.S");
        // collectLogs changes take effect on the next write without reopening the file.
        settingsChangedEventSubscriber = new Object() {

			@Subscribe
            public void onSettingsChangedEvent(SettingsChangedEvent event) {
				e(TAG, "Received onSettingsChangedEvent()");
                collectLogs = Settings.getDebugCollectLogsPref(event.getSharedPreferences());
            }
        };
        // Registration runs before the file is opened, so on a first init register's own message
        // reaches logcat only.
        register(application, settingsChangedEventSubscriber);
        reopen(true);
    }

    /**
     * Synchronized like log, so no line interleaves with the reset. It closes the stream before
     * deleting, then reopens a new file. If collecting is on, the reset notice becomes that file's
     * first line.
     */
    public static synchronized void reset() {
        close();
        if (log != null) {
            log.delete();
        }
        reopen(true);
        w(TAG, "Log file manually reset");
    }
    
    /**
     * The stream is left non-null. Writes between close and reopen raise an IOException that every
     * level method swallows.
     */
    public static void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void wtf(final String tag, final String msg) {
        wtf(tag, msg, null);
    }

    /**
     * An IOException from the file and any Exception from Crashlytics are swallowed, so this never
     * throws to the caller.
     */
    public static void wtf(final String tag, final String msg, final Throwable error) {
        android.util.Log.wtf(tag, msg, error); // Always log the error, too
        try {
            log("ASSERT", tag, msg, error);
        } catch (IOException e) {

        }

        if (!isTestApp) {
            try {
                Crashlytics.log(android.util.Log.ASSERT, tag, msg);
            } catch (Exception e) {

            }
        }

    }

    public static void e(final String tag, final String msg) {
        e(tag, msg, null);
    }

    public static void e(final String tag, final String msg, final Throwable error) {
        android.util.Log.e(tag, msg, error); // Always log the error, too
        try {
            log("ERROR", tag, msg, error);
        } catch (IOException e) {
           
        }
    }

    public static void w(final String tag, final String msg) {
        w(tag, msg, null);
    }

    public static void w(final String tag, final String msg, final Throwable error) {
        android.util.Log.w(tag, msg, error); // Always log the error, too
        try {
            log("WARN", tag, msg, error);
        } catch (IOException e) {
        }
    }

    public static void i(final String tag, final String msg) {
        i(tag,  msg, null);
    }

    public static void i(final String tag,final String msg, final Throwable error) {
        if(isTestApp || collectLogs) {
                //nothing should be audited ever without a good reason.  thank you very much.
                android.util.Log.i(tag, msg, error);
        }
        // If the file write fails, the message goes to logcat without the throwable, even if it
        // was already logged there above.
        try {
            log("INFO", tag, msg, error);
        } catch (IOException e) {
        	android.util.Log.i(tag, msg);
        }
    }
    
    public static void d(final String tag, final String msg) {
        d(tag,  msg, null);
    }

    public static void d(final String tag,final String msg, final Throwable error) {
        if(isTestApp || collectLogs) {
            //nothing should be audited ever without a good reason.  thank you very much.
            android.util.Log.d(tag, msg, error);
        }
        try {
            log("DEBUG", tag, msg, error);
        } catch (IOException e) {
            android.util.Log.d(tag, msg);
        }
    }
    
    /**
     * Class-level locking keeps a message and its stack lines together across threads. Each line
     * is date, tab, level, tab, tag, colon, space, message.
     */
    private static synchronized void log(final String level, final String tag, final String msg,
            final Throwable error) throws IOException {
        if (out != null && collectLogs) {
            final String date = formatter.format(new Date());
            final StringBuilder sb = new StringBuilder()
                    .append(date).append("\t")
                    .append(level).append("\t")
                    .append(tag).append(": ")
                    .append(msg);
			writeToLog(sb.toString());
            if (error != null) {
            	writeExceptionToLog(error);
            }
        }
    }

	/**
	 * Encodes with the platform default charset. out must be non-null, which log checks before
	 * calling.
	 */
	private static void writeToLog(final String logLine) throws IOException {
		final byte[] buffer = (logLine + "\n").getBytes();
		out.write(buffer, 0, buffer.length);
		lines++;
	}
    
    private static void writeExceptionToLog(final Throwable error) throws IOException {
            // Writes the exception type and the message, then one tab-indented "class.method:line" per
            // frame.
            writeToLog(error.getClass().getName() + ": " + error.getMessage());
            for (StackTraceElement ste : error.getStackTrace()) {
                writeToLog("\t" + ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber());
            }
    }

    /**
     * append=true keeps lines from earlier sessions. A location that cannot be opened leaves out
     * null, so later writes are skipped.
     */
    private static void reopen(final boolean append) {
        try {
            out = new FileOutputStream(log, append);
        } catch (FileNotFoundException e) {
            out = null;
            android.util.Log.e("Log", "Could not open ikenex.log for better debugging"); // Always log the error, too
        }
    }

    /**
     * Registers any object on the application bus, logging its simple class name at error level
     * first.
     */
    public static void register(final DoAppApplication application, final Object boo) {
        Log.e("BUS", "Registering " + boo.getClass().getSimpleName());
        application.getBus().register(boo);
    }

    protected static void unregister(final DoAppApplication application, final Object boo) {
        Log.e("BUS", "Unregistering " + boo.getClass().getSimpleName());
        application.getBus().unregister(boo);
    }


    private Log() {
    }
}
