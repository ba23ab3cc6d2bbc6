// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.ui.components.graph;

/**
 * How a Graph draws its values: vertical bars, horizontal bars, a disc (pie), one column split
 * in percentages, or columns next to each other as wide as their share.
 */
public enum ChartType {
	VERTICAL_BAR, HORIZONTAL_BAR, DISC, VERTICAL_PERCENTAGE, VERTICAL_NEXT
}
