package com.dorbeza.player.viewmodel

// Saves the favourite stream URLs to settings, but only when there are any.
internal suspend fun AppViewModel.backupFavourites() {
    val favUrls = repository.getAllFavouriteStreamUrls()
    // An empty result keeps the previous backup instead of overwriting it.
    if (favUrls.isNotEmpty()) {
        settings.putStringSet("favourite_backup", favUrls)
    }
}
