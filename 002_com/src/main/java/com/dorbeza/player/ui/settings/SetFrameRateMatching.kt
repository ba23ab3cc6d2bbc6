/*
 * Turns the view model into a Boolean callback that passes each value to setFrameRateMatching,
 * such as for a switch.
 */
package com.dorbeza.player.ui.settings

import com.dorbeza.player.viewmodel.AppViewModel

internal class SetFrameRateMatching(
    private val viewModel: AppViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setFrameRateMatching(value)
    }
}
