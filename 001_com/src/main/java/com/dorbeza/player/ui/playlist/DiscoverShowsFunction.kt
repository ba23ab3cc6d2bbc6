/*
 * Function object that calls the view model's discoverShowsIfMissing on each invocation.
 */
package com.dorbeza.player.ui.playlist

import com.dorbeza.player.viewmodel.AppViewModel

internal class DiscoverShowsFunction(vm: AppViewModel) : () -> Unit by vm::discoverShowsIfMissing
