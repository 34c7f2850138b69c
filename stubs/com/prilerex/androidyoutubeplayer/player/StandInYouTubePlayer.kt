// Stand-in for the vendored YouTube IFrame player: the player itself (see PlayerConstants.kt). It plays no media:
// loading a video marks it playing, and finishPlayback() is the video reaching its end.
package com.prilerex.androidyoutubeplayer.player

import android.os.Handler
import android.os.Looper
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions

class StandInYouTubePlayer(val options: IFramePlayerOptions) : YouTubePlayer {
    private val listeners = LinkedHashSet<YouTubePlayerListener>()
    private val main = Handler(Looper.getMainLooper())

    /** The video last loaded or cued, and where it started. */
    var videoId: String? = null
        private set
    var startSeconds: Float = 0f
        private set
    var state: PlayerConstants.PlayerState = PlayerConstants.PlayerState.UNSTARTED
        private set

    override fun loadVideo(videoId: String?, startSeconds: Float) {
        if (!select(videoId, startSeconds)) return
        changeState(PlayerConstants.PlayerState.PLAYING)
    }

    override fun cueVideo(videoId: String?, startSeconds: Float) {
        if (!select(videoId, startSeconds)) return
        changeState(PlayerConstants.PlayerState.VIDEO_CUED)
    }

    override fun play() {
        if (videoId != null && state != PlayerConstants.PlayerState.PLAYING) changeState(PlayerConstants.PlayerState.PLAYING)
    }

    override fun pause() {
        if (state == PlayerConstants.PlayerState.PLAYING) changeState(PlayerConstants.PlayerState.PAUSED)
    }

    /** The playing video reaches its end. */
    fun finishPlayback() {
        check(state == PlayerConstants.PlayerState.PLAYING) { "no video is playing (state $state)" }
        changeState(PlayerConstants.PlayerState.ENDED)
    }

    override fun addListener(listener: YouTubePlayerListener): Boolean = listeners.add(listener)

    override fun removeListener(listener: YouTubePlayerListener): Boolean = listeners.remove(listener)

    /** Tells the listeners the player is ready, as the IFrame page does once it has loaded. */
    internal fun ready() {
        main.post { listeners.toList().forEach { it.onReady(this) } }
    }

    /** An empty id is the IFrame API's "invalid parameter" error. */
    private fun select(videoId: String?, startSeconds: Float): Boolean {
        if (videoId.isNullOrBlank()) {
            main.post { listeners.toList().forEach { it.onError(this, PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST) } }
            return false
        }
        this.videoId = videoId
        this.startSeconds = startSeconds
        return true
    }

    private fun changeState(newState: PlayerConstants.PlayerState) {
        state = newState
        main.post { listeners.toList().forEach { it.onStateChange(this, newState) } }
    }
}
