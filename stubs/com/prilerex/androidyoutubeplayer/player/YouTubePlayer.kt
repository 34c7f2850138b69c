// Stand-in for the vendored YouTube IFrame player: the player interface (see PlayerConstants.kt).
package com.prilerex.androidyoutubeplayer.player

import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener

/** Commands to a ready player. */
interface YouTubePlayer {
    /** Loads the video and starts playing it from [startSeconds]. */
    fun loadVideo(videoId: String?, startSeconds: Float)

    /** Loads the video's thumbnail and waits for play. */
    fun cueVideo(videoId: String?, startSeconds: Float)

    fun play()

    fun pause()

    fun addListener(listener: YouTubePlayerListener): Boolean

    fun removeListener(listener: YouTubePlayerListener): Boolean
}
