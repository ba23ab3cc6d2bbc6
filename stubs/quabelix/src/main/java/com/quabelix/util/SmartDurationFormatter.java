// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Durations as text with the {@code units} largest non-zero units, e.g. "3 days 4 hours", followed
 * by " ago" when built with {@code ago}.
 */
public class SmartDurationFormatter {
	private static final long[] UNIT_MILLIS = {365L * 86_400_000, 30L * 86_400_000, 86_400_000, 3_600_000, 60_000, 1000};
	private static final String[] UNIT_NAMES = {"year", "month", "day", "hour", "minute", "second"};
	private static final String[] SHORT_NAMES = {"y", "mo", "d", "h", "min", "s"};
	private final int units;
	private final boolean ago;

	public SmartDurationFormatter(int units, boolean ago) {
		this.units = units;
		this.ago = ago;
	}

	/** The duration {@code millis}; {@code compact} gives "3d 4h" instead of "3 days 4 hours". */
	public String format(long millis, boolean compact) {
		long rest = Math.abs(millis);
		int first = 0;
		while (first < UNIT_MILLIS.length - 1 && rest < UNIT_MILLIS[first]) {
			first++;
		}
		List<String> parts = new ArrayList<>();
		for (int i = first; i < UNIT_MILLIS.length && i < first + units; i++) {
			long count = rest / UNIT_MILLIS[i];
			rest -= count * UNIT_MILLIS[i];
			if (count > 0) {
				parts.add(compact ? count + SHORT_NAMES[i] : count + " " + UNIT_NAMES[i] + (count > 1 ? "s" : ""));
			}
		}
		String text = parts.isEmpty() ? (compact ? "0s" : "0 seconds") : String.join(" ", parts);
		return ago ? text + " ago" : text;
	}

	/** The time from {@code t} until now. */
	public String format(LocalDateTime t) {
		return format(Duration.between(t, LocalDateTime.now()).toMillis(), false);
	}
}
