// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Statistics over the numbers added; 0 for each of them while there are none. */
public class NumberStats {
	private final List<Long> numbers = new ArrayList<>();
	private boolean sorted = true;

	public synchronized void addNumber(long n) {
		numbers.add(n);
		sorted = false;
	}

	public synchronized double getAverage() {
		return numbers.stream().mapToLong(Long::longValue).average().orElse(0);
	}

	/** The middle number (the mean of the two middle ones for an even count). */
	public synchronized double getMedian() {
		if (numbers.isEmpty()) {
			return 0;
		}
		sort();
		int middle = numbers.size() / 2;
		return numbers.size() % 2 == 1 ? numbers.get(middle) : (numbers.get(middle - 1) + numbers.get(middle)) / 2.0;
	}

	public synchronized double getMin() {
		return numbers.stream().mapToLong(Long::longValue).min().orElse(0);
	}

	public synchronized double getMax() {
		return numbers.stream().mapToLong(Long::longValue).max().orElse(0);
	}

	private void sort() {
		if (!sorted) {
			Collections.sort(numbers);
			sorted = true;
		}
	}
}
