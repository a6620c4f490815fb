/*
 * Wraps android.util.Log. Debug messages are written only when Log.isLoggable allows DEBUG for the
 * tag, which by default it does not; errors are always written.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.util.Log;

public class LogUtils {
	private static final int TAG_PREFIX_LENGTH = "feedly_".length();
    
    public static void logDebug(String tag, String message) {
    	if (Log.isLoggable(tag, Log.DEBUG)) {
    		Log.d(tag, message);
    	}
    }
	
	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}
	
	public static void logErrorWithException(String tag, String message, Throwable ex) {
		Log.e(tag, message, ex);
	}
	
}
