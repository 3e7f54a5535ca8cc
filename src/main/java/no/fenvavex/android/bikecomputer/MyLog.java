/*
 * Routes each log message to Android's Log, to the Crashlytics breadcrumb log and to every
 * registered MyLogListener; the one-argument overloads use the fixed tag. Listeners live in a
 * static set guarded by synchronizing on that set, and onLog runs while the lock is held, so a
 * listener that blocks stalls every logging thread. Exceptions and custom keys go to Crashlytics
 * only.
 */
package no.fenvavex.android.bikecomputer;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashSet;

public class MyLog {
    public final static String TAG = "BikeComputer";
    /**
     * A HashSet, so adding the same listener twice keeps one entry.
     */
    private static HashSet<MyLogListener> mListeners = new HashSet<MyLogListener>();

    public static void addListener(MyLogListener listener) {
        // Logged before initLog and before registration, so the new listener doesn't receive this
        // message.
        MyLog.d("Adding MyLog listener");
        listener.initLog();
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public static void removeListener(MyLogListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
        // Logged after removal, so the removed listener doesn't see it.
        MyLog.d("Removing MyLog listener");
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void e(String msg) {
        MyLog.e(TAG, msg);
    }

    public static void w(String msg) {
        MyLog.w(TAG, msg);
    }

    public static void i(String msg) {
        MyLog.i(TAG, msg);
    }

    public static void d(String msg) {
        MyLog.d(TAG, msg);
    }

    public static void v(String msg) {
        MyLog.v(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        final FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
        // Breadcrumb form is priority letter, backslash, tag, colon and message; a warning tagged
        // BikeComputer with message x becomes W\BikeComputer: x.
        crashLytics.log(MyLog.priorityToString(priority) + "\\" + tag + ": " + msg);
        synchronized (mListeners) {
            for (MyLogListener listener : mListeners) {
                listener.onLog(priority, tag, msg);
            }
        }
    }

    public static void sendException(Throwable thr) {
        // Prints the stack trace to standard error, then records the throwable as a non-fatal
        // report in Crashlytics.
        thr.printStackTrace();

        final FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
        crashLytics.recordException(thr);
    }

    public static void setInt(String key, int value) {
        final FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
        crashLytics.setCustomKey(key, value);
    }

    public static void setLong(String key, long value) {
        final FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
        crashLytics.setCustomKey(key, value);
    }

    public static void setString(String key, String value) {
        final FirebaseCrashlytics crashLytics = FirebaseCrashlytics.getInstance();
        crashLytics.setCustomKey(key, value);
    }

    /**
     * Maps Android priority constants to one-letter codes; any other int gives "?".
     */
    public static String priorityToString(int priority) {
        switch (priority) {
            case Log.ERROR :return "E";
            case Log.WARN : return "W";
            case Log.INFO : return "I";
            case Log.DEBUG : return "D";
            case Log.VERBOSE : return "V";
            case Log.ASSERT : return "A";
            default : return "?";
        }
    }

}
