/*
 * A no-argument callback that passes its fixed group to onGroupSelect when invoked.
 */
package com.dorbeza.player.ui.playlist

internal class GroupSelectAction(
    private val onGroupSelect: (String) -> Unit,
    private val group: String
) : () -> Unit {
    override fun invoke() {
        onGroupSelect(group)
    }
}
