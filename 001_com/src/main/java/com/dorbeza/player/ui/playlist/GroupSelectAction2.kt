/*
 * Built like GroupSelectAction: invoking it forwards the stored group to onGroupSelect.
 */
package com.dorbeza.player.ui.playlist

internal class GroupSelectAction2(
    private val onGroupSelect: (String) -> Unit,
    private val group: String
) : () -> Unit {
    override fun invoke() {
        onGroupSelect(group)
    }
}
