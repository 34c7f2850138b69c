package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import android.view.View
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener

/**
 * The video promotion's own controls over the player (layout promotion_video_control_dialog): a close button that
 * appears after a delay and may hide again, and a panel that swallows touches unless user interaction is enabled.
 * It listens to the player so that the close button always shows once the video has ended.
 */
class PromotionWebVideoPlayerUiController(customPlayerUi: View, private val youTubePlayer: YouTubePlayer,
                                          private val listener: PlayerUiControllerListener) : AbstractYouTubePlayerListener() {

    interface PlayerUiControllerListener {
        fun onCloseButton()
    }

    private val TAG = "PromotionWebVideoPlayerUiController"
    private val handler = Handler(Looper.getMainLooper())
    private val closeButton: View = customPlayerUi.findViewById(Resource.getViewId(customPlayerUi.context, "promotion_video_close"))
    private val touchPanel: View = customPlayerUi.findViewById(Resource.getViewId(customPlayerUi.context, "promotion_video_panel"))
    /**
     * 0 or less shows the button at once when the show timer is set.
     */
    private var delayToShowCloseButton: Long = -1
    /**
     * 0 or less keeps a shown button visible until the controller goes away.
     */
    private var delayToHideCloseButton: Long = -1
    private val show = Runnable { showCloseButton() }
    private val hide = Runnable { closeButton.visibility = View.GONE }

    init {
        // Hidden until the show timer runs out or the video ends.
        closeButton.visibility = View.GONE
        closeButton.setOnClickListener { listener.onCloseButton() }
        // Starts with the panel over the player, so touches do nothing until interaction is
        // enabled.
        setEnableUserInteraction(false)
    }

    /** Milliseconds after which a shown close button hides again; -1 keeps it. */
    fun setDelayToHideCloseButton(delay: Long) {
        delayToHideCloseButton = delay
    }

    /** Milliseconds from the start of playback until the close button shows. */
    fun setDelayToShowCloseButton(delay: Long) {
        delayToShowCloseButton = delay
    }

    /** Without user interaction the panel over the player takes every touch, so the video cannot be paused or left. */
    fun setEnableUserInteraction(enable: Boolean) {
        touchPanel.isClickable = !enable
        touchPanel.visibility = if (enable) View.GONE else View.VISIBLE
    }

    /** Shows the close button after the show delay (at once when there is none). */
    fun setCloseButtonShowTimer() {
        // Dropping a pending show first means calling this again restarts the delay instead of
        // posting a second show.
        handler.removeCallbacks(show)
        if (delayToShowCloseButton > 0) handler.postDelayed(show, delayToShowCloseButton) else showCloseButton()
    }

    fun showCloseButton() {
        // Both timers are cleared, so a button shown early (for example at the video's end) is not
        // shown again later, and the hide delay counts from now.
        handler.removeCallbacks(show)
        handler.removeCallbacks(hide)
        closeButton.visibility = View.VISIBLE
        if (delayToHideCloseButton > 0) handler.postDelayed(hide, delayToHideCloseButton)
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) {
        LoggerImpl.d(TAG, "state : $state")
        // The end of the video always shows the button, even before the show delay has run out.
        if (state == PlayerConstants.PlayerState.ENDED) showCloseButton()
    }
}
