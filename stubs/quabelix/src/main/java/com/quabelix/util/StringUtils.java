// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Null-safe string helpers. The "before"/"after" helpers return "" when the separator is absent;
 * their variants with a boolean {@code whole} return the whole text instead.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** "true" or "yes" in any case. */
	public static boolean isTrue(String s) {
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes"));
	}

	/** {@code def} for a null or empty {@code s} (the callers pass field texts, empty when unset). */
	public static String defaultString(String s, String def) {
		return s == null || s.isEmpty() ? def : s;
	}

	public static boolean equalsAny(String s, String... values) {
		for (String value : values) {
			if (value.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static boolean startsWithAny(String s, String... values) {
		for (String value : values) {
			if (s != null && s.startsWith(value)) {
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

	/** Text before the first {@code sep}, or "" when {@code sep} is absent. */
	public static String stringBefore(String s, String sep) {
		return stringBefore(s, sep, false);
	}

	/** Text before the first {@code sep}; when absent, the whole text if {@code whole}, else "". */
	public static String stringBefore(String s, String sep, boolean whole) {
		int index = s.indexOf(sep);
		return index < 0 ? (whole ? s : "") : s.substring(0, index);
	}

	/** Text before the last {@code sep}, or "" when {@code sep} is absent. */
	public static String stringBeforeLast(String s, String sep) {
		int index = s.lastIndexOf(sep);
		return index < 0 ? "" : s.substring(0, index);
	}

	/** Text after the first {@code sep}, or "" when {@code sep} is absent. */
	public static String stringAfter(String s, String sep) {
		int index = s.indexOf(sep);
		return index < 0 ? "" : s.substring(index + sep.length());
	}

	/** Text after the last {@code sep}, or "" when {@code sep} is absent. */
	public static String stringAfterLast(String s, String sep) {
		return stringAfterLast(s, sep, false);
	}

	/** Text after the last {@code sep}; when absent, the whole text if {@code whole}, else "". */
	public static String stringAfterLast(String s, String sep, boolean whole) {
		int index = s.lastIndexOf(sep);
		return index < 0 ? (whole ? s : "") : s.substring(index + sep.length());
	}

	/** Text between the first {@code start} and the next {@code end} (or the end of the text); "" without {@code start}. */
	public static String stringBetween(String s, String start, String end) {
		int from = s.indexOf(start);
		if (from < 0) {
			return "";
		}
		return stringBetween(s, from + start.length(), end);
	}

	/** Text from index {@code start} up to the next {@code end} (or the end of the text). */
	public static String stringBetween(String s, int start, String end) {
		if (start > s.length()) {
			return "";
		}
		int to = s.indexOf(end, start);
		return to < 0 ? s.substring(start) : s.substring(start, to);
	}

	/**
	 * Replaces each {@code start}...{@code end} span, delimiters included, by f(text between). A
	 * span whose function throws is left as it is.
	 */
	public static String replaceBetween(String s, String start, String end, UnsafeFunction<String, String> f) {
		return replace(s, start, end, f, false);
	}

	/**
	 * Replaces the text after each {@code start} up to {@code end} (or the end of the text) by
	 * f(that text); the delimiters stay. A part whose function throws is left as it is.
	 */
	public static String replaceInside(String s, String start, String end, UnsafeFunction<String, String> f) {
		return replace(s, start, end, f, true);
	}

	private static String replace(String s, String start, String end, UnsafeFunction<String, String> f, boolean inside) {
		StringBuilder result = new StringBuilder();
		int from = 0;
		while (true) {
			int begin = s.indexOf(start, from);
			int close = begin < 0 ? -1 : s.indexOf(end, begin + start.length());
			if (begin < 0 || (close < 0 && !inside)) {
				result.append(s.substring(from));
				return result.toString();
			}
			int stop = close < 0 ? s.length() : close;
			String inner = s.substring(begin + start.length(), stop);
			String replaced;
			try {
				replaced = f.applyUnsafe(inner);
			} catch (Exception e) {
				replaced = null;
			}
			if (inside) {
				result.append(s, from, begin + start.length()).append(replaced == null ? inner : replaced);
				from = stop;
			} else {
				result.append(s, from, begin).append(replaced == null ? s.substring(begin, stop + end.length()) : replaced);
				from = stop + end.length();
			}
			if (from >= s.length()) {
				return result.toString();
			}
		}
	}

	/** Removes accents so "é" compares as "e". */
	public static String removeDiacritics(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** "SEND_LOGS" or "send logs" to "SendLogs" ({@code firstUpper}) or "sendLogs". */
	public static String toCamelCase(String s, boolean firstUpper) {
		return toCamelCase(s, firstUpper, false);
	}

	/** As toCamelCase; with {@code keepSeparators} the spaces, '_' and '-' between words stay. */
	public static String toCamelCase(String s, boolean firstUpper, boolean keepSeparators) {
		StringBuilder result = new StringBuilder();
		boolean upper = firstUpper;
		for (char c : s.toCharArray()) {
			if (c == '_' || c == ' ' || c == '-') {
				upper = true;
				if (keepSeparators) {
					result.append(c);
				}
			} else {
				result.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
				upper = false;
			}
		}
		return result.toString();
	}

	/** Splits on a literal separator into trimmed parts; blank parts are dropped unless {@code keepEmpty}. */
	public static List<String> toList(String s, String sep, boolean keepEmpty) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		while (s != null) {
			int end = s.indexOf(sep, start);
			String part = (end < 0 ? s.substring(start) : s.substring(start, end)).trim();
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
		return s == null || s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(Pattern.quote(String.valueOf(sep)), -1)));
	}

	/** Non-blank parts, trimmed. */
	public static String[] toStringArray(String s, String sep) {
		return toList(s, sep, false).stream().map(String::trim).toArray(String[]::new);
	}

	public static Vector<String> toVector(String s, String sep) {
		return new Vector<>(toList(s, sep, false));
	}

	/** Non-blank parts mapped by {@code f}. */
	public static <T> List<T> convert(String s, String sep, Function<String, T> f) {
		return toList(s, sep, false).stream().map(f).collect(Collectors.toList());
	}

	public static String toString(Object[] array, String sep) {
		return toString(Arrays.asList(array), sep);
	}

	public static String toString(Collection<?> c, String sep) {
		return c.stream().map(String::valueOf).collect(Collectors.joining(sep));
	}

	/** "k=v" entries joined with {@code sep}. */
	public static String toString(Map<?, ?> map, char sep) {
		return map.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining(String.valueOf(sep)));
	}

	public static String join(Collection<?> c, char sep) {
		return toString(c, String.valueOf(sep));
	}

	/** "k=v;k=v" with {@code sep} between entries; keys and values trimmed, entries without '=' skipped. */
	public static Map<String, String> toMap(String s, char sep) {
		return toMap(s, "=", String.valueOf(sep));
	}

	public static Map<String, String> toMap(String s, String kvSep, String entrySep) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String entry : toList(s, entrySep, false)) {
			int index = entry.indexOf(kvSep);
			if (index > 0) {
				map.put(entry.substring(0, index).trim(), entry.substring(index + kvSep.length()).trim());
			}
		}
		return map;
	}

	/** {@code prefix + s}, or "" when {@code s} is blank. */
	public static String prefixNotEmpty(String s, String prefix) {
		return isBlank(s) ? "" : prefix + s;
	}

	/** {@code s + suffix}, or "" when {@code s} is blank. */
	public static String appendNotEmpty(String s, String suffix) {
		return isBlank(s) ? "" : s + suffix;
	}

	/** Case-insensitive order, numbers inside the texts compared by value ("file2" before "file10"). */
	public static int compareStrings(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = i;
				int endB = j;
				while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
					endA++;
				}
				while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
					endB++;
				}
				String numA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
				String numB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
				int cmp = numA.length() != numB.length() ? numA.length() - numB.length() : numA.compareTo(numB);
				if (cmp != 0) {
					return cmp;
				}
				i = endA;
				j = endB;
			} else {
				int cmp = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
				if (cmp != 0) {
					return cmp;
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}

	public static void deleteLastChar(StringBuilder sb) {
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
	}
}
