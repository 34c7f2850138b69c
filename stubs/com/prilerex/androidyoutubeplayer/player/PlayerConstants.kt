// Stand-in for the vendored YouTube IFrame player (com.prilerex.androidyoutubeplayer), which plays through a web page
// on the network: only what PromotionWebVideoActivity calls. The player here plays no media; it keeps the video it
// was given and its state, and tells its listeners as the real one does. A test ends playback with
// StandInYouTubePlayer.finishPlayback().
package com.prilerex.androidyoutubeplayer.player

/** The player's states and errors, as the IFrame API reports them. */
class PlayerConstants {
    enum class PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

    enum class PlayerError { UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER }
}
