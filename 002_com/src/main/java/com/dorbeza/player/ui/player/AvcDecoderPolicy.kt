package com.dorbeza.player.ui.player

// Only MT8696 hardware needs the workaround; kirkwood devices and the Google TV Streamer are excluded.
fun needsSoftwareAvcWorkaround(device: String, board: String, hardware: String, model: String): Boolean =
    !device.equals("kirkwood", ignoreCase = true) &&
        !board.equals("kirkwood", ignoreCase = true) &&
        !model.contains("google tv streamer", ignoreCase = true) &&
        hardware.equals("mt8696", ignoreCase = true)
