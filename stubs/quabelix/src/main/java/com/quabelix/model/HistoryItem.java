// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.model;

/** One entry of a History. */
public class HistoryItem {
	private final String value;

	HistoryItem(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
