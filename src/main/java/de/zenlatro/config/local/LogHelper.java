/*
 * Writes log lines to whatever System.out is at the moment of each call, and Log prefixes each
 * line with an HH:mm:ss time. A static level gates Log2. The error methods print an ERROR line,
 * and Error also prints the stack trace to the same stream.
 */
package de.zenlatro.config.local;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ausgabe auf das jeweils aktuelle System.out (im Fenstermodus der Update-Dialog).
 */
public class LogHelper
{
	static int m_log_level = 0;

	public static void SetLogLevel(int log_level) {
		m_log_level = log_level;
	}

	/**
	 * Zeile mit Zeitstempel; ein leerer Text wird nicht ausgegeben.
	 */
	public static void Log(String text) {
		// Empty text prints nothing, not even the time.
		if (text.isEmpty()) return;
		SimpleTime();
		SimplePrintln(text);
	}

	/**
	 * Nur ab Log-Level 2.
	 */
	public static void Log2(String text) {
		if (m_log_level >= 2) {
			Log(text);
		}
	}

	public static void Out(String text) {
		SimplePrintln(text);
	}

	public static void SimpleTime() {
		// A new formatter is built on each call, and the time is shown in the default time zone.
		SimplePrint(new SimpleDateFormat("HH:mm:ss ").format(new Date()));
	}

	public static void SimplePrint(String text) {
		System.out.print(text);
		// Flushes so the time prefix appears before the text printed after it.
		System.out.flush();
	}

	public static void SimplePrintln(String text) {
		System.out.println(text);
	}

	public static void LogError(String text) {
		Log("ERROR: " + text);
	}

	public static void Error(Exception e) {
		Error("", e);
	}

	public static void Error(String text, Exception e) {
		if (!text.isEmpty()) {
			LogError(text);
		}
		// The trace goes to System.out rather than System.err, so it lands in the same output as
		// the log lines.
		e.printStackTrace(System.out);
	}

	public static void Error1(String text, Exception e) {
		LogError(text + ": " + e.getLocalizedMessage());
	}
}
