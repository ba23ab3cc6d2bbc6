/*
 * Fixed set of four transition styles, with no behaviour defined here.
 */
package com.dorbeza.player.data.localmedia

enum class TransitionStyle { CROSSFADE, SLIDE, KEN_BURNS, CINEMATIC_ZOOM }
