/*
 * Static logging front end whose switch, level and sink are shared by every caller in the process.
 * Each level has three overloads, and all of them reach the tag, message and throwable form. That
 * form checks the global switch and the level, appends the current milliseconds in brackets to the
 * tag, and hands the call to an installed LogImpl or, when none is set, to android.util.Log. If
 * the LogImpl throws an Exception, the same message goes to android.util.Log instead.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public final class ImiLog {
	/**
	 * Tag used by the one-argument overloads.
	 */
	public static final String LOG_TAG = "@@@@@";
    private static boolean ENABLE_LOG = true;
    /**
     * Starts at DEBUG, so v messages are dropped until the level is raised to VERBOSE.
     */
    private static ImiLogLevel CURRENT_LOG_LEVEL = ImiLogLevel.LOG_LEVEL_DEBUG;

    /**
     * Higher numbers are more verbose: a message is written when the current level's number is at
     * least the message's. For example, at WARN (2) e and w pass but i (3) is dropped.
     */
    public enum ImiLogLevel {
        LOG_LEVEL_ERROR(1),
        LOG_LEVEL_WARN(2),
        LOG_LEVEL_INFO(3),
        LOG_LEVEL_DEBUG(4),
        LOG_LEVEL_VERBOSE(5);

        public int toNative() {
            return mValue;
        }

        public static ImiLogLevel fromNative(int value) {
            for (ImiLogLevel type : values()) {
                if (type.mValue == value)
                    return type;
            }
            // Codes outside 1 to 5 throw NoSuchElementException.
            throw new NoSuchElementException();
        }

        private ImiLogLevel(int value) {
            mValue = value;
        }

        private final int mValue;
    }

	/**
	 * Receives the tag already carrying its bracketed timestamp suffix; for example, "Cam" arrives
	 * as "Cam[12345]".
	 */
	public interface LogImpl{
        void v(String tag, String msg, Throwable tr);
        void d(String tag, String msg, Throwable tr);
        void i(String tag, String msg, Throwable tr);
        void w(String tag, String msg, Throwable tr);
        void e(String tag, String msg, Throwable tr);
    }
    
    private static LogImpl mLogImpl = null;
	
	 /**
	  * Passing null sends output back to android.util.Log.
	  */
	 public static void setLogImpl(LogImpl logImpl) {
		 mLogImpl = logImpl;
	 }
	
    public static void setLogEnable(boolean bEnable) {
    	ENABLE_LOG = bEnable;
    }
    
    public static boolean isLogEnabled() {
        return ENABLE_LOG;
    }

    /**
     * The level must not be null: every later call that passes the enable check reads its code and
     * would throw NullPointerException.
     */
    public static void setLogLevel(ImiLogLevel level) {
        CURRENT_LOG_LEVEL = level;
    }

    public static ImiLogLevel getLogLevel() {
        return CURRENT_LOG_LEVEL;
    }

    public static void v(String msg) {
        v(LOG_TAG, msg, null);
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        // With the switch off nothing is built or written; otherwise the level check runs before
        // any string is made.
        if (ENABLE_LOG && CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_VERBOSE.toNative()) {
            try {
                if (mLogImpl != null) {
                    mLogImpl.v(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
                } else {
                    android.util.Log.v(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
                }
            } catch (Exception e) {
                // Only Exception is caught. The fallback call is not guarded and takes a fresh
                // timestamp, so its suffix can differ from the failed attempt's.
                android.util.Log.v(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            }
        }
    }

    public static void d(String msg) {
        d(LOG_TAG, msg, null);
    }
    
    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        // Passes at DEBUG or VERBOSE, which includes the default level.
        if (ENABLE_LOG && CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_DEBUG.toNative()) {
            try {
           	if (mLogImpl != null) {
            		mLogImpl.d(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	} else {
            		android.util.Log.d(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	}
            } catch (Exception e) {
        		android.util.Log.d(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            }
        }
    }

    public static void i(String msg) {
        i(LOG_TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        // Passes at INFO, DEBUG or VERBOSE.
        if (ENABLE_LOG && CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_INFO.toNative()) {
            try {
            	if (mLogImpl != null) {
            		mLogImpl.i(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	} else {
            		android.util.Log.i(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	}
            } catch (Exception e) {
        		android.util.Log.i(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            }
        }
    }

    public static void w(String msg) {
        w(LOG_TAG, msg, null);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        // Passes at every level except ERROR.
        if (ENABLE_LOG && CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_WARN.toNative()) {
            try {
            	if (mLogImpl != null) {
            		mLogImpl.w(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	} else {
            		android.util.Log.w(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	}
            } catch (Exception e) {
        		android.util.Log.w(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            }
        }
    }

    public static void e(String msg) {
        e(LOG_TAG, msg, null);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        // ERROR has the lowest code, so with logging enabled and a non-null level this check
        // always passes.
        if (ENABLE_LOG && CURRENT_LOG_LEVEL.toNative() >= ImiLogLevel.LOG_LEVEL_ERROR.toNative()) {
            try {
             	if (mLogImpl != null) {
            		mLogImpl.e(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	} else {
            		android.util.Log.e(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            	}
            } catch (Exception e) {
        		android.util.Log.e(tag + "[" + System.currentTimeMillis() + "]", msg, tr);
            }
        }
    }
}
