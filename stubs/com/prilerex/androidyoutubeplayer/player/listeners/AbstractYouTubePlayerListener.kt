// Stand-in for the vendored YouTube IFrame player: the listener adapter, whose events a subclass picks (see
// ../PlayerConstants.kt).
package com.prilerex.androidyoutubeplayer.player.listeners

import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer

/** A listener that ignores every event it does not override. */
abstract class AbstractYouTubePlayerListener : YouTubePlayerListener {
    override fun onReady(youTubePlayer: YouTubePlayer) = Unit

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) = Unit

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) = Unit
}
