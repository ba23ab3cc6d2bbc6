/*
 * Three kinds of playlist source, stored in PlaylistEntity.sourceType.
 */
package com.dorbeza.player.data.model

enum class PlaylistSourceType {
    URL, FILE, DIRECT
}
