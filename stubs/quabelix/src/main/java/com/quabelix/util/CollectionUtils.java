// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Collection helpers. */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * A synchronized cache of at most {@code size} entries that drops the least recently used one,
	 * so it never holds more than a few entries in memory.
	 */
	public static <K, V> Map<K, V> createWeakCache(int size) {
		return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > size;
			}
		});
	}

	public static <T, R> List<R> convert(Collection<T> c, Function<T, R> f) {
		return c.stream().map(f).collect(Collectors.toList());
	}

	/** A new array with {@code items} appended. */
	public static String[] addToArray(String[] array, String... items) {
		String[] result = Arrays.copyOf(array, array.length + items.length);
		System.arraycopy(items, 0, result, array.length, items.length);
		return result;
	}
}
