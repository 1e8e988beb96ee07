package com.caltanix.mosdk;

import android.util.Log;

/**
 * Utilities for logging.
 *
 */
public class MOLog {
	/**
	 * Log information.
	 * 
	 * @param aText Text to log.
	 */
	public static void info(String aText) {
		// All levels use the one tag "MOSDK". The info methods log at debug level.
		Log.d(TAG, aText);
	}

	/**
	 * Log information.
	 * 
	 * @param aFmt Format to use for logging.
	 * @param aArgs Arguments for the format.
	 */
	public static void info(String aFmt, Object ... aArgs) {
		// Uses String.format, so a '%' in aFmt that is not part of a format specifier throws an
		// exception. For literal text, use the single-argument overload.
		Log.d(TAG, String.format(aFmt, aArgs));
	}

	/**
	 * Log warning.
	 * 
	 * @param aText Text to log.
	 */
	public static void warning(String aText) {
		Log.w(TAG, aText);
	}

	/**
	 * Log warning.
	 * 
	 * @param aFmt Format to use for logging.
	 * @param aArgs Arguments for the format.
	 */
	public static void warning(String aFmt, Object ... aArgs) {
		Log.w(TAG, String.format(aFmt, aArgs));
	}

	/**
	 * Log error.
	 * 
	 * @param aText Text of the log.
	 */
	public static void error(String aText) {
		Log.e(TAG, aText);
	}

	/**
	 * Log error.
	 * 
	 * @param aFmt Format to use for logging.
	 * @param aArgs Arguments for the format.
	 */
	public static void error(String aFmt, Object ... aArgs) {
		Log.e(TAG, String.format(aFmt, aArgs));
	}

	/** Tag for logging. */
	public static final String TAG = "MOSDK";
}
