/*
 * Turns the view model into a String callback that passes each entered value to setUserAgent.
 */
package com.dorbeza.player.ui.settings

import com.dorbeza.player.viewmodel.AppViewModel

internal class SetUserAgent(
    private val viewModel: AppViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.setUserAgent(value)
    }
}
