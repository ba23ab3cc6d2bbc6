/*
 * Describes each multi-screen arrangement by its panel count, display label, description and the
 * index of its main panel.
 */
package com.dorbeza.player.ui.multiscreen

enum class MultiScreenLayout(
    val panelCount: Int,
    val label: String,
    val description: String,
    val mainPanelIndex: Int = 0
) {
    /**
     * Every entry sets mainPanelIndex to 0, which is the same as the default.
     */
    TWO_SIDE_BY_SIDE(
        panelCount = 2,
        label = "2 Side by Side",
        description = "Watch 2 channels left and right",
        mainPanelIndex = 0
    ),
    TWO_STACKED(
        panelCount = 2,
        label = "2 Stacked",
        description = "Watch 2 channels top and bottom",
        mainPanelIndex = 0
    ),
    /**
     * The panel count of 4 is the large top panel plus the three below it.
     */
    THREE_ONE_TOP(
        panelCount = 4,
        label = "1+3 Layout",
        description = "One large top, three below",
        mainPanelIndex = 0
    ),
    /**
     * The panel count of 3 is the large top panel plus the two below it.
     */
    THREE_ONE_BOTTOM(
        panelCount = 3,
        label = "1+2 Layout",
        description = "One large top, two below",
        mainPanelIndex = 0
    ),
    FOUR_GRID(
        panelCount = 4,
        label = "4-Screen Grid",
        description = "Watch 4 channels in a grid",
        mainPanelIndex = 0
    ),
    ONE_PLUS_TWO_RIGHT(
        panelCount = 3,
        label = "Main + 2",
        description = "One large left, two stacked right",
        mainPanelIndex = 0
    )
}
