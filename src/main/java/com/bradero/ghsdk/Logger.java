package com.bradero.ghsdk;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class that logs messages on terminal/logcat
 */
class Logger {
	/**
	 * The level of verbosity of the logs
	 * <p>
	 * Int version of {@link com.bradero.ghsdk.Types.LogLevel}
	 */
	private static int _logLevel = Types.LogLevel.kLogLevelNone.toInt();

	/**
	 * Prints log message if log verbosity is allowed with log level
	 *
	 * @param level   the importance of the log message
	 * @param tag     the group/tag of the log, used for sorting
	 * @param message the message to print on terminal/logcat
	 */
	private static void _log(Types.LogLevel level, String tag, String message) {
		//Check if log level is allowed, otherwise no log message will be emitted
		if (level.toInt() <= _logLevel)
			BradeRoSdkLib.LoggerLog(level.toInt(), tag, message.replace("%", "%%"));
	}

	/**
	 * Renders up to the first 64 bytes as hex, noting how many bytes were left out
	 */
	public static String binaryToString(byte[] array) {
		// For example, 100 bytes render as 4 lines of 16 bytes, followed by "... and 36 bytes
		// more".
		final int maxRenderBytes = 64;

		StringBuilder out = new StringBuilder();
		for (int i = 0; i < Math.min(maxRenderBytes, array.length); ++i) {
			// Breaks the line before every 16th byte, except before the first byte.
			if (i > 0 && i % 16 == 0)
				out.append("\n");

			out.append(String.format("%02x ", array[i]));
		}

		if (maxRenderBytes < array.length) {
			out.append(String.format("\n... and %d bytes more", array.length - maxRenderBytes));
		}

		return out.toString();
	}

	/**
	 * Logs messages with a debug(verbose) importance level
	 *
	 * @param tag     the group/tag of the log, used for sorting
	 * @param message the message to print on terminal/logcat
	 */
	public static void debug(String tag, String message) {
		// Emitted only when the filter value is 5 or higher.
		_log(Types.LogLevel.kLogLevelDebug, tag, message);
	}

	/**
	 * Logs messages with an error importance level
	 *
	 * @param tag       the group/tag of the log, used for sorting
	 * @param exception the exception to log
	 */
	public static void error(String tag, Exception exception) {
		// The full stack trace is captured as text and logged at error level.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		exception.printStackTrace(printWriter);

		error(tag, stringWriter.toString());
	}

	/**
	 * Logs messages with an error importance level
	 *
	 * @param tag     the group/tag of the log, used for sorting
	 * @param message the message to print on terminal/logcat
	 */
	public static void error(String tag, String message) {
		_log(Types.LogLevel.kLogLevelError, tag, message);
	}

	/**
	 * Logs messages with a fatal importance level
	 *
	 * @param tag     the group/tag of the log, used for sorting
	 * @param message the message to print on terminal/logcat
	 */
	public static void fatal(String tag, String message) {
		_log(Types.LogLevel.kLogLevelFatal, tag, message);
	}

	/**
	 * Gets the log level of the logger
	 *
	 * @return the log level of the logger
	 */
	public static Types.LogLevel getLogLevel() {
		return Types.LogLevel.fromInt(_logLevel);
	}

	/**
	 * Logs messages with an info importance level
	 *
	 * @param tag     the group/tag of the log, used for sorting
	 * @param message the message to print on terminal/logcat
	 */
	public static void info(String tag, String message) {
		_log(Types.LogLevel.kLogLevelInfo, tag, message);
	}

	/**
	 * Sets the log level of the logger
	 *
	 * @param level the level of log verbosity
	 */
	public static void setLogLevel(Types.LogLevel level) {
		// Keeps the level for the Java filter and forwards it to native.
		_logLevel = level.toInt();
		BradeRoSdkLib.LoggerSetLogLevel(level.toInt());
	}

	/**
	 * Logs messages with a warning importance level
	 *
	 * @param tag     the group/tag of the log, used for sorting
	 * @param message the message to print on terminal/logcat
	 */
	public static void warn(String tag, String message) {
		_log(Types.LogLevel.kLogLevelWarn, tag, message);
	}
}
