package com.teltario.asusincallui;

import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

public class Log {
    private static final String TAG = "InCall";

    /**
     * Both flags are constant true, so debug and verbose output is always written.
     */
    private static final boolean DEBUG = true;
    private static final boolean VERBOSE = true;

    /**
     * Traces nest last-in-first-out: each endTrace closes the most recent beginTrace, matching the
     * system Trace section stack.
     */
    private static Stack<Tracer> tracers = new Stack<>();

    public static void debug(Object objectPrefix, String msg) {
        if (DEBUG) android.util.Log.d(TAG, objectPrefix(objectPrefix) + msg);
    }

    /** Debug logging which prints an object prefix and a value string. */
    public static void debugWithValue(Object objectPrefix, String msg, Object value) {
        if (DEBUG) android.util.Log.d(TAG, objectPrefix(objectPrefix) + msg + value);
    }

    /** Debug logging with a tag only. **/
    public static void debugTagged(String tag, String msg) {
        if (DEBUG) android.util.Log.d(TAG, tagPrefix(tag) + msg);
    }

    /** Formats a tag as a message prefix. */
    private static String tagPrefix(String tag) {
        return tag + " - ";
    }

    public static void e(Object objectPrefix, String msg) {
        android.util.Log.e(TAG, objectPrefix(objectPrefix) + msg);
    }

    /** Error logging which prints an object prefix and an error message and exception. */
    public static void errorWithException(Object objectPrefix, String msg, Exception e) {
        android.util.Log.e(TAG, objectPrefix(objectPrefix) + msg, e);
    }

    /** Error logging which prints an error message.**/
    public static void errorTagged(String tag, String msg) {
        android.util.Log.e(TAG, tagPrefix(tag) + msg);
    }

    /** Error logging which prints an error message and an exception. **/
    public static void errorTaggedWithException(String tag, String msg, Exception e) {
        android.util.Log.e(TAG, tagPrefix(tag) + msg, e);
    }

    /**
     * Converts a byte array into a String of hexadecimal characters.
     *
     * @param bytes an array of bytes
     * @return hex string representation of bytes array
     */
    private static String toHex(byte[] bytes) {
        // Two hex digits per byte, e.g. {0x0a, (byte) 0xff} becomes "0aff".
        StringBuilder ret = new StringBuilder(2 * bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            int b;

            // The shift sign-extends negative bytes, so the mask is needed: (byte) 0xff >> 4 gives
            // -1, masked to 15, which prints 'f'.
            b = 0x0f & (bytes[i] >> 4);

            ret.append("0123456789abcdef".charAt(b));

            b = 0x0f & bytes[i];

            ret.append("0123456789abcdef".charAt(b));
        }

        return ret.toString();
    }

    /**
     * End an existing tracer, and logs its duration.
     */
    public static void endTrace() {
        // The system section is ended even when no Tracer is left to pop; the stack only feeds the
        // duration log.
        Trace.endSection();

        if (!tracers.empty()) {
            Tracer tracer = tracers.pop();
            tracer.logSummary();
        }
    }

    /**
     * Generate a prefix string using a class name {@code objectPrefix}
     * @param objectPrefix Either a String or an object to get the class name from.
     * @return String of form "&lt;ObjectSimpleClassName> - " or "&lt;objectPrefixString> - "
     */
    private static String objectPrefix(Object objectPrefix) {
        // null gives no prefix. A String is used as is, and any other object by its simple class
        // name, e.g. "ProximitySensor - ".
        if (objectPrefix == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (objectPrefix instanceof String) {
            sb.append(objectPrefix);
        } else {
            sb.append(objectPrefix.getClass().getSimpleName());
        }
        sb.append(" - ");
        return sb.toString();
    }

    /** Logs a message adding an object prefix. */
    public static void info(Object objectPrefix, String msg) {
        android.util.Log.i(TAG, objectPrefix(objectPrefix) + msg);
    }

    /** Info logging with a tag. **/
    public static void infoTagged(String tag, String msg) {
        android.util.Log.i(TAG, tagPrefix(tag) + msg);
    }

    public static void logFormatted(String method, String fmt, Object... args) {
        printLog(android.util.Log.INFO, TAG, method, fmt, args);
    }

    /**
     * Redacts personal identifying information.
     */
    public static String redact(Object pii) {
        // userdebug builds log the plain value; other builds log a bracketed 40-digit SHA-1 hex
        // string. null is never hashed and prints "null".
        if (pii == null || Build.TYPE.equals("userdebug")) {
            return String.valueOf(pii);
        }
        // If SHA-1 is unavailable, sha1Hex returns null and this yields "[null]". The bytes use
        // the platform default charset.
        return '[' + sha1Hex(String.valueOf(pii).getBytes()) + ']';
    }

    private static void printLog(int logLevel, String tag, String method, String fmt, Object... args) {
        // This is false only for a non-null empty array. In that case fmt is printed raw, so a
        // stray '%' cannot make String.format throw for lack of arguments.
        boolean hasArgs = !(args != null && args.length <= 0);

        // INFO and above are always printed; lower levels only when the tag is loggable.
        // logFormatted uses INFO, so it always prints.
        if(logLevel >= android.util.Log.INFO || android.util.Log.isLoggable(tag, logLevel) ) {
            String msg = method;
            // With an empty fmt only the method name is printed, with no " - " separator.
            if (!TextUtils.isEmpty(fmt)) {
                StringBuilder msgBuilder = new StringBuilder().append(method);
                msgBuilder.append(" - ").append((hasArgs ? String.format(fmt, args) : fmt));
                msg = msgBuilder.toString();
            }
            android.util.Log.println(logLevel, tag, msg);
        }
    }

    private static String sha1Hex(byte[] data) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        sha1.update(data);
        return toHex(sha1.digest());
    }

    public static void beginTrace(Object objectPrefix, String msg) {
        String tag = objectPrefix(objectPrefix) + msg;
        Trace.beginSection(tag);
        tracers.push(new Tracer(tag));
    }

    public static class Tracer {
        public String name;
        public String extra;
        public long startTime;
        public long endTime;

        public Tracer(String name) {
            this(name, null);
        }

        public Tracer(String name, String extra) {
            startTime = SystemClock.elapsedRealtime();
            endTime = 0;
            this.name = name;
            this.extra = extra;
        }

        public void logSummary() {
            // An endTime of 0 means not yet stopped. It is stamped on the first summary only, so
            // repeat calls report the same span in milliseconds.
            if (endTime == 0) {
                endTime = SystemClock.elapsedRealtime();
            }
            StringBuilder sb = new StringBuilder();

            sb.append(name);
            sb.append(" - Spend:");
            sb.append(endTime - startTime);
            if (extra != null) {
                sb.append(", Extra:");
                sb.append(extra);
            }
            infoTagged("Tracer", sb.toString());
        }
    }

    /** Verbose logging which prints an object prefix and a value string. */
    public static void debugVerboseWithValue(Object objectPrefix, String msg, Object value) {
        if (VERBOSE) android.util.Log.d(TAG, objectPrefix(objectPrefix) + msg + value);
    }

    public static void verbose(Object objectPrefix, String msg) {
        if (VERBOSE) android.util.Log.v(TAG, objectPrefix(objectPrefix) + msg);
    }

    public static void verboseTagged(String tag, String msg) {
        if (VERBOSE) android.util.Log.v(TAG, tagPrefix(tag) + msg);
    }

    /** Logs an warning message with an object prefix. */
    public static void warning(Object objectPrefix, String msg) {
        android.util.Log.w(TAG, objectPrefix(objectPrefix) + msg);
    }

    /** Short names the callers use; each writes through one of the methods above. */
    public static void d(Object objectPrefix, String msg) {
        debug(objectPrefix, msg);
    }

    public static void i(Object objectPrefix, String msg) {
        info(objectPrefix, msg);
    }

    public static void v(Object objectPrefix, String msg) {
        verbose(objectPrefix, msg);
    }

    public static void w(Object objectPrefix, String msg) {
        warning(objectPrefix, msg);
    }

    public static void e(Object objectPrefix, String msg, Exception e) {
        errorWithException(objectPrefix, msg, e);
    }

    public static void error(Object objectPrefix, String msg) {
        e(objectPrefix, msg);
    }

    public static void error(Object objectPrefix, String msg, Exception e) {
        errorWithException(objectPrefix, msg, e);
    }

    public static void trace(Object objectPrefix, String msg) {
        verbose(objectPrefix, msg);
    }

    public static void logFrom(Object objectPrefix, String msg) {
        debug(objectPrefix, msg);
    }

    public static void log(String tag, String msg) {
        debugTagged(tag, msg);
    }

    public static String pii(Object pii) {
        return redact(pii);
    }

    public static String toLogString(Object pii) {
        return redact(pii);
    }

    public static String toSafeString(Object pii) {
        return redact(pii);
    }

    public static String maskNumber(Object number) {
        return redact(number);
    }

    public static String maskCallerInfo(Object info) {
        return redact(info);
    }

    /** Logs an "Impossible-to-be-here" message with an object prefix. */
    public static void wtf(Object objectPrefix, String msg) {
        android.util.Log.wtf(TAG, objectPrefix(objectPrefix) + msg);
    }
}
