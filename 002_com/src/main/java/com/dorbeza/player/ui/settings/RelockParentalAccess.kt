/*
 * Adapts the view model's relock action to a plain no-argument callback, such as a click handler.
 */
package com.dorbeza.player.ui.settings

import com.dorbeza.player.viewmodel.AppViewModel

internal class RelockParentalAccess(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.relockParentalAccess()
    }
}
