package com.dorbeza.player.ui.player

// Content type lookup: every item shares the same (null) content type.
internal class LiveGuideItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index; its value is discarded.
        items[index]
        return null
    }
}
