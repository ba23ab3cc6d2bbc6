// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Null-safe string helpers. */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static String defaultString(String s, String def) {
		return s == null ? def : s;
	}

	public static boolean equalsAny(String s, String... values) {
		for (String value : values) {
			if (value.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsAny(String s, String... values) {
		for (String value : values) {
			if (s != null && s.contains(value)) {
				return true;
			}
		}
		return false;
	}

	public static boolean endsWithAny(String s, String... values) {
		for (String value : values) {
			if (s != null && s.endsWith(value)) {
				return true;
			}
		}
		return false;
	}

	/** Text before the first {@code sep}, or the whole text when {@code sep} is absent. */
	public static String stringBefore(String s, String sep) {
		int index = s.indexOf(sep);
		return index < 0 ? s : s.substring(0, index);
	}

	/** Text after the first {@code sep}, or "" when {@code sep} is absent. */
	public static String stringAfter(String s, String sep) {
		int index = s.indexOf(sep);
		return index < 0 ? "" : s.substring(index + sep.length());
	}

	/** Splits on a literal separator; blank parts are dropped unless {@code keepEmpty}. */
	public static List<String> toList(String s, String sep, boolean keepEmpty) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		while (s != null) {
			int end = s.indexOf(sep, start);
			String part = end < 0 ? s.substring(start) : s.substring(start, end);
			if (keepEmpty || !part.isBlank()) {
				parts.add(part);
			}
			if (end < 0) {
				break;
			}
			start = end + sep.length();
		}
		return parts;
	}

	/** Splits on a char; an empty text gives an empty list. */
	public static List<String> split(String s, char sep) {
		return s == null || s.isEmpty() ? new ArrayList<>() : toList(s, String.valueOf(sep), true);
	}

	public static String join(Collection<?> c, char sep) {
		return c.stream().map(String::valueOf).collect(Collectors.joining(String.valueOf(sep)));
	}

	/** Removes accents so "é" compares as "e". */
	public static String removeDiacritics(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
