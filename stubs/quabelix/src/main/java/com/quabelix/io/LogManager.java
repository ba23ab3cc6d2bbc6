// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import java.time.LocalTime;

/** Logs to the standard error stream. */
public final class LogManager {

	private LogManager() {
	}

	public static void logError(Exception e) {
		System.err.println(LocalTime.now() + " ERROR " + e);
		e.printStackTrace();
	}

	public static void logInfo(String msg) {
		System.err.println(LocalTime.now() + " INFO " + msg);
	}
}
