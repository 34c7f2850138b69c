// Stand-in for the vendored YouTube IFrame player: its listener (see ../PlayerConstants.kt).
package com.prilerex.androidyoutubeplayer.player.listeners

import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer

interface YouTubePlayerListener {
    fun onReady(youTubePlayer: YouTubePlayer)

    fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?)

    fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError)
}
