package com.dorbeza.player.ui.playlist

// Fires the favourite action once the press has been held long enough.
suspend fun longPressFavourite(
    lpFired: Array<Boolean?>,
    lpJob: Array<kotlinx.coroutines.Job?>,
    onFavourite: () -> Unit,
) {
    // Cancelling the job within the 550 ms skips the flags and callback.
    kotlinx.coroutines.delay(550L)
    lpFired[0] = true
    lpJob[0] = null
    onFavourite()
}
