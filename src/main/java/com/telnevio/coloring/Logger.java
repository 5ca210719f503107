/*
 * Static logging helpers that prefix each message with the caller's simple class name, method and
 * line, and write it to the Android log under one tag. The caller is found by walking the current
 * stack trace past Logger's own frames. Error and exception logging also pass the text to
 * MainActivity.showErrorMessage. Every method first checks isLoggingEnabled, which returns false,
 * so as the code stands none of them logs or shows anything.
 */
package com.telnevio.coloring;

import android.text.TextUtils;

public class Logger {
	/**
	 * No method here reads these levels; output depends only on isLoggingEnabled.
	 */
	public static int LEVEL_NONE = 0;
	public static int LEVEL_INFO = 1;
	public static int LEVEL_WARN = 2;
	public static int LEVEL_ERROR = 3;
	public static String TAG = "my_log";

	public static void logInfo(String message) {
		if (!Logger.isLoggingEnabled())
			return;
		String callerTag = Logger.getCallerTag();
		android.util.Log.i(Logger.TAG, callerTag + message);
	}

	public static void logInfoMessage(String message1, String message2) {
		if (!Logger.isLoggingEnabled())
			return;
		String callerTag = Logger.getCallerTag();
		android.util.Log.i(Logger.TAG, callerTag + message1 + " " + message2);
	}

	public static void logMessage(String message) {
		if (!Logger.isLoggingEnabled())
			return;
		String callerTag = Logger.getCallerTag();
		android.util.Log.i(Logger.TAG, callerTag + message);
	}

	public static void logError(String message) {
		if (!Logger.isLoggingEnabled())
			return;
		MainActivity.showErrorMessage(message);
		String callerTag = Logger.getCallerTag();
		android.util.Log.e(Logger.TAG, callerTag + message);
	}

	public static void logException(Throwable ex) {
		if (!Logger.isLoggingEnabled())
			return;
		String callerTag = Logger.getCallerTag();

		MainActivity.showErrorMessage(callerTag + ex.toString());
		android.util.Log.wtf(Logger.TAG, callerTag + ex.toString());

		ex.printStackTrace();
	}

	private static String getCallerTag() {
		String loggerClass = Logger.class.getName();
		StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();

		boolean loggerFound = false;
		for (int i = 0; i < stackTrace.length; i++) {
			StackTraceElement e = stackTrace[i];
			try {
				if (!loggerFound) {
					if (e.getClassName().startsWith(loggerClass))
						loggerFound = true;
				} else if (!e.getClassName().startsWith(loggerClass))
					return "["
							+ Logger.getSimpleClassName(Class.forName(e
									.getClassName())) + ":" + e.getMethodName()
							+ ":" + e.getLineNumber() + "]: ";

			} catch (final ClassNotFoundException cnfe) {
			}
		}

		return "";
	}

	/**
	 * Anonymous classes have an empty simple name, so the method climbs to the enclosing class; an
	 * anonymous Runnable inside mySound yields "mySound".
	 */
	private static String getSimpleClassName(Class<?> cls) {
		if (cls != null) {
			if (!TextUtils.isEmpty(cls.getSimpleName()))
				return cls.getSimpleName();
			else
				return getSimpleClassName(cls.getEnclosingClass());
		}

		return "";
	}

	/**
	 * The single switch for all of Logger's output, including the error dialogs.
	 */
	static boolean isLoggingEnabled() {
		return false;
	}
}
