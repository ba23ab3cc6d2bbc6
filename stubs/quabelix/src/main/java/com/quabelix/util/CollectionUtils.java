// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.util;

import com.quabelix.model.Node;
import com.quabelix.model.VectorProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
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
		return createCache(size);
	}

	/** A synchronized map of at most {@code size} entries, dropping the least recently used one. */
	public static <K, V> Map<K, V> createCache(int size) {
		return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > size;
			}
		});
	}

	/** A mutable list of the items. */
	@SafeVarargs
	public static <T> List<T> toList(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static <T> Iterable<T> toIterable(Enumeration<T> e) {
		return () -> e.asIterator();
	}

	public static <T, R> List<R> convert(Collection<T> c, Function<T, R> f) {
		return c.stream().map(f).collect(Collectors.toList());
	}

	@SafeVarargs
	public static <T, R> List<R> convert(Function<T, R> f, T... array) {
		return convert(Arrays.asList(array), f);
	}

	/** The results of {@code f}, leaving out the elements for which it throws. */
	public static <T, R> List<R> safeConvert(Collection<T> c, UnsafeFunction<T, R> f) {
		List<R> result = new ArrayList<>();
		for (T element : c) {
			try {
				result.add(f.applyUnsafe(element));
			} catch (Exception e) {
				// left out
			}
		}
		return result;
	}

	/** The elements for which {@code p} returns true; those for which it throws are left out. */
	public static <T> List<T> safeFilter(Collection<T> c, UnsafeFunction<T, Boolean> p) {
		List<T> result = new ArrayList<>();
		for (T element : c) {
			try {
				if (Boolean.TRUE.equals(p.applyUnsafe(element))) {
					result.add(element);
				}
			} catch (Exception e) {
				// left out
			}
		}
		return result;
	}

	/** A map iterating in the order of its values, largest first. */
	public static <K, V extends Comparable<V>> Map<K, V> sortByValues(Map<K, V> m) {
		Map<K, V> sorted = new LinkedHashMap<>();
		m.entrySet().stream().sorted(Map.Entry.<K, V>comparingByValue().reversed())
				.forEach(e -> sorted.put(e.getKey(), e.getValue()));
		return sorted;
	}

	/** A new array with {@code items} appended. */
	public static String[] addToArray(String[] array, String... items) {
		String[] result = Arrays.copyOf(array, array.length + items.length);
		System.arraycopy(items, 0, result, array.length, items.length);
		return result;
	}

	/** The "key=value" elements of the node and of its sub-nodes as properties. */
	public static VectorProperties toVectorProperties(Node<String> node) {
		VectorProperties properties = new VectorProperties();
		node.forEach(null, element -> {
			int index = element == null ? -1 : element.indexOf('=');
			if (index > 0) {
				properties.put(element.substring(0, index).trim(), element.substring(index + 1).trim());
			}
		});
		return properties;
	}
}
