// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

/** Millis to date-time conversions in the default zone. */
public final class DateUtils {

	private DateUtils() {
	}

	public static LocalDateTime toDateTime(long epochMillis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
	}
}
