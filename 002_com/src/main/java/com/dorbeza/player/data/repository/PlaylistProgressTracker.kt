package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType

/** Coalesces parser callbacks into progress updates, at most one every 200 ms unless forced. */
internal class PlaylistProgressTracker(private val emit: (PlaylistImportProgress) -> Unit) {
    private var label = "Connecting to playlist…"
    private var channels = 0
    private var movies = 0
    private var series = 0
    private var lastEmission = 0L

    private var savedItems: Int? = null
    private var totalToSave: Int? = null

    fun stage(value: String) {
        label = value
        publish(force = true)
    }

    fun saving(saved: Int, total: Int) {
        savedItems = saved
        totalToSave = total
        // The final save update (saved >= total) is forced so the throttle never drops the
        // finished count.
        publish(force = saved >= total)
    }
    fun reset(value: String) {
        // Counts and save progress clear first, so the forced emission from stage() carries zeros.
        channels = 0; movies = 0; series = 0; savedItems = null; totalToSave = null; stage(value)
    }

    fun set(type: ChannelContentType, count: Int) {
        when (type) {
            ChannelContentType.LIVE -> channels = count
            ChannelContentType.MOVIE -> movies = count
            ChannelContentType.SERIES -> series = count
        }
        publish(force = false)
    }

    fun increment(type: ChannelContentType) {
        when (type) {
            ChannelContentType.LIVE -> channels += 1
            ChannelContentType.MOVIE -> movies += 1
            ChannelContentType.SERIES -> series += 1
        }
        publish(force = false)
    }

    fun publish(force: Boolean = true) {
        val now = System.currentTimeMillis()
        // lastEmission starts at 0, so the first unforced call always emits. With emissions at
        // 1000 ms, a call at 1150 ms is dropped and one at 1200 ms emits. Dropped calls lose
        // nothing because the next emission carries the latest totals.
        if (force || now - lastEmission >= 200L) {
            lastEmission = now
            emit(PlaylistImportProgress(label, channels, movies, series, savedItems = savedItems, totalToSave = totalToSave))
        }
    }
}
