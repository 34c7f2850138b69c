// Stand-in for the vendored YouTube IFrame player: the player's view (see ../PlayerConstants.kt). It shows a plain
// default control bar or the custom controls given to it, and drives a StandInYouTubePlayer instead of an IFrame page.
package com.prilerex.androidyoutubeplayer.player.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.prilerex.androidyoutubeplayer.player.StandInYouTubePlayer
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions

class YouTubePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DefaultLifecycleObserver {

    /** Shows or hides the player's own controls. */
    class PlayerUiController(private val controls: View) {
        fun showUi(show: Boolean) {
            controls.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private val defaultControls: View = TextView(context).apply { text = "YouTube" }
    val playerUiController: PlayerUiController = PlayerUiController(defaultControls)

    private var player: StandInYouTubePlayer? = null

    /** Whether [enterFullScreen] made the player fill its parent. */
    var isFullScreen: Boolean = false
        private set

    init {
        addView(defaultControls, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Creates the player with [options]; [listener] hears of it once it is ready. Only the first call counts. */
    fun initializePlayer(listener: YouTubePlayerListener, handleNetworkEvents: Boolean, options: IFramePlayerOptions) {
        if (player != null) return
        // handleNetworkEvents is ignored in this stub, whereas the library's view uses it to watch
        // the network and handle connectivity changes itself.
        player = StandInYouTubePlayer(options).also {
            it.addListener(listener)
            it.ready()
        }
    }

    /** The player, once initialized. */
    fun getYouTubePlayer(): YouTubePlayer? = player

    /** Replaces the player's own controls with the layout [layoutId]; answers the inflated controls. */
    fun inflateCustomPlayerUi(@LayoutRes layoutId: Int): View? {
        if (layoutId == 0) return null
        removeView(defaultControls)
        return LayoutInflater.from(context).inflate(layoutId, this, false).also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /** A null listener is ignored. */
    fun addYouTubePlayerListener(listener: YouTubePlayerListener?): Boolean =
        listener != null && player?.addListener(listener) == true

    fun removeYouTubePlayerListener(listener: YouTubePlayerListener?): Boolean =
        listener != null && player?.removeListener(listener) == true

    fun enterFullScreen() {
        layoutParams = (layoutParams ?: ViewGroup.LayoutParams(0, 0)).apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        isFullScreen = true
    }

    override fun onStop(owner: LifecycleOwner) {
        player?.pause()
    }

    /**
     * This stub only stops observing here, whereas the library's view releases its player when its
     * owner is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
    }
}
