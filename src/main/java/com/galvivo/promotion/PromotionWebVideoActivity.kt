/*
 * Plays one YouTube video full screen, using extras from the launching intent, and hands a numeric
 * result back to the caller through setResult. onCreate reads the video id and the string options
 * (close-button delays in seconds, autoplay, user interaction, loop and an extra player query),
 * then initYouTubePlayerView builds the player options, the state listener and a custom control
 * overlay. Playback is started through play. The error, end-of-video, close-button and missing-id
 * paths each copy the launching intent, add a "result" extra and finish. mResult records which of
 * these ran, so that onDestroy can fill in UNDEFINED_RESULT when none did.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

class PromotionWebVideoActivity : AppCompatActivity() {
    /**
     * Milliseconds, set in onCreate from the showAfter extra, which is given in seconds.
     */
    private var mDelayToShowCloseButton: Long = -1
    /**
     * Milliseconds from the hideAfter extra, or -1 when that extra is absent or empty.
     */
    private var mDelayToHideCloseButton: Long = -1
    private var mYouTubePlayerView: YouTubePlayerView? = null
    private lateinit var mIntent: Intent
    /**
     * Result code of the path that finished the activity; it stays UNDEFINED_RESULT until one of
     * them runs.
     */
    private var mResult = UNDEFINED_RESULT
    private var mQueryParameter: String? = null
    private var mAutoPlay = false
    private var promotionWebVideoPlayerUiController: PromotionWebVideoPlayerUiController? = null
    private var mYtVideoId: String? = null
    private var mEnableUserInteraction = false
    private var mLoop = false

    private val TAG: String = "PromotionWebVideoActivity"

    companion object {
        /**
         * These values go into the "result" extra of the intent returned to the caller.
         */
        val UNDEFINED_RESULT = -1
        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
    }

    /**
     * The base context is wrapped by HiveActivity.attachBaseContext, and super is called only for
     * a non-null context.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Resource.getLayoutId(this,"promotion_webvideo_main"))

        mIntent = intent


        val decorView: View = window.decorView
        // uiFlags is read here only to be logged.
        val uiFlagsFromIntent:Int = mIntent.getIntExtra("uiFlags", 0)
        LoggerImpl.i(TAG, "Ya uiFlags of this : ${decorView.systemUiVisibility}")
        LoggerImpl.i(TAG, "Ya uiFlags from intent : $uiFlagsFromIntent")

        LoggerImpl.i("TAG", "call setSystemUiVisibility")
        Util.setOnSystemUiVisibilityChangeListener(decorView)

        mYtVideoId = mIntent.getStringExtra("videoId")
        val showAfter: String? = mIntent.getStringExtra("showAfter")
        // The extra holds whole seconds: "5" becomes 5000 ms, and an absent or empty value gives
        // 3000 ms. A non-integer such as "2.5" makes toLong throw.
        if (!TextUtils.isEmpty(showAfter)) {
            mDelayToShowCloseButton = showAfter!!.toLong() * 1000
        } else {
            mDelayToShowCloseButton = 3000
        }
        val hideAfter: String? = mIntent.getStringExtra("hideAfter")
        if (!TextUtils.isEmpty(hideAfter)) {
            mDelayToHideCloseButton = hideAfter!!.toLong() * 1000
        } else {
            mDelayToHideCloseButton = -1
        }
        val queryParameter: String? = mIntent.getStringExtra("queryParameter")
        // An empty string is stored as null, so initYouTubePlayerView adds no extra options.
        if (!TextUtils.isEmpty(queryParameter)) {
            mQueryParameter = queryParameter
        } else {
            mQueryParameter = null
        }
        val autoplay: String? = mIntent.getStringExtra("autoplay")
        if (!TextUtils.isEmpty(autoplay)) {
            // Only the exact string "1" turns the option on; "true" or "yes" leave it off, and the
            // same holds for the two flags below.
            mAutoPlay = "1" == autoplay
        } else {
            mAutoPlay = false
        }
        val enableUserInteraction: String? = mIntent.getStringExtra("enableUserInteraction")
        if (!TextUtils.isEmpty(enableUserInteraction)) {
            mEnableUserInteraction = "1" == enableUserInteraction
        } else {
            mEnableUserInteraction = false
        }
        val loop = mIntent.getStringExtra("loop")
        if (!TextUtils.isEmpty(loop)) {
            mLoop = "1" == loop
        } else {
            mLoop = false
        }

        // Without a video id, the activity returns UNABLE_TO_PLAY with "invalid_parameter" and
        // finishes before any player is set up.
        if (!TextUtils.isEmpty(mYtVideoId)) {
            mYouTubePlayerView =  findViewById(Resource.getViewId(this,"youtube_player_view"))
            initYouTubePlayerView()
        } else {
            // The result is a copy of the launching intent, so the caller gets its own extras back
            // along with the result.
            val intent = Intent(mIntent)
            intent.putExtra("result", UNABLE_TO_PLAY)
            intent.putExtra("errorMessage", "invalid_parameter")
            setResult(RESULT_OK, intent)
            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    private fun initYouTubePlayerView() {
        // The player view is registered as an observer of this activity's lifecycle.
        mYouTubePlayerView?.let { lifecycle.addObserver(it) }
        val optionsBuilder = IFramePlayerOptions.Builder()
        // The extra is parsed as an encoded query. For example, "controls=0&playlist=x&rel=0" adds
        // controls and rel as string options and drops playlist.
        if (!TextUtils.isEmpty(mQueryParameter)) {
            val uriBuilder = Uri.Builder()
            uriBuilder.encodedQuery(mQueryParameter)
            val uri = uriBuilder.build()
            for (each in uri.queryParameterNames) {
                if ("playlist" == each) {
                    continue
                }
                optionsBuilder.addString(each, uri.getQueryParameter(each))
            }
        }

        val listener: YouTubePlayerListener = object : AbstractYouTubePlayerListener() {
            // Playback starts only once the player reports it is ready.
            override fun onReady(youTubePlayer: YouTubePlayer) {
                play(youTubePlayer)
            }

            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                super.onError(youTubePlayer, error)
                // setResult and finish run through runOnUiThread, and the error's enum name
                // becomes errorMessage.
                runOnUiThread {
                    setResult(RESULT_OK, Intent(mIntent).putExtra("result", UNABLE_TO_PLAY).putExtra("errorMessage", error.name))
                    mResult = UNABLE_TO_PLAY
                    finish()
                }
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState?) {
                super.onStateChange(youTubePlayer, state)
                LoggerImpl.i(TAG, "PlayerState : $state")
                // With loop on, ENDED calls play again. That restarts from 0 s under autoplay, but
                // otherwise only cues the video and shows the close button.
                if (state === PlayerConstants.PlayerState.ENDED) {
                    if (!mLoop) {
                        onFinishVideo()
                    } else {
                        play(youTubePlayer)
                    }
                }
            }
        }

        mYouTubePlayerView?.initializePlayer(listener, true, optionsBuilder.build())
        // The library's own controls are hidden and replaced by the inflated
        // promotion_video_control_dialog layout.
        mYouTubePlayerView?.playerUiController?.showUi(false)
        val customPlayerUi: View? = mYouTubePlayerView?.inflateCustomPlayerUi(Resource.getLayoutId(Configuration.context,"promotion_video_control_dialog"))
        val youTubePlayer: YouTubePlayer? = mYouTubePlayerView?.getYouTubePlayer()
        val uiControllerListener: PromotionWebVideoPlayerUiController.PlayerUiControllerListener =
            object : PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
                override fun onCloseButton() {
                    onCancelVideo()
                }
            }
        // The controller exists only when both the overlay and the player are non-null; otherwise
        // null is passed to addYouTubePlayerListener below.
        if (customPlayerUi != null && youTubePlayer != null) {
            promotionWebVideoPlayerUiController = PromotionWebVideoPlayerUiController(customPlayerUi, youTubePlayer, uiControllerListener)
            // Both delays are passed in milliseconds.
            promotionWebVideoPlayerUiController?.setDelayToHideCloseButton(mDelayToHideCloseButton);
            promotionWebVideoPlayerUiController?.setDelayToShowCloseButton(mDelayToShowCloseButton);
            promotionWebVideoPlayerUiController?.setEnableUserInteraction(mEnableUserInteraction);
        }
        mYouTubePlayerView?.addYouTubePlayerListener(promotionWebVideoPlayerUiController);
        mYouTubePlayerView?.enterFullScreen()

    }

    private fun play(youTubePlayer: YouTubePlayer) {
        // Autoplay loads and starts the video at 0 s and starts the close-button timer. Otherwise
        // the video is only cued for the user to start, and the close button is shown at once.
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYtVideoId, 0f)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYtVideoId, 0f)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }

    fun onCancelVideo() {
        // The result and finish are posted to the main looper, so this works the same whichever
        // thread calls it; here it is called from the close button.
        val handler = Handler(mainLooper)
        handler.post(object : Runnable {
            override fun run() {
                val intent = Intent(mIntent)
                intent.putExtra("result", VIDEO_PLAY_CANCELED)
                setResult(RESULT_OK, intent)
                mResult = VIDEO_PLAY_CANCELED
                finish()
            }
        })
    }

    fun onFinishVideo() {
        // This is reached from onStateChange on ENDED when loop is off, and it reports
        // VIDEO_PLAY_FINISHED.
        val handler = Handler(mainLooper)
        handler.post(object : Runnable {
            override fun run() {
                val intent = Intent(mIntent)
                intent.putExtra("result", VIDEO_PLAY_FINISHED)
                setResult(RESULT_OK, intent)
                mResult = VIDEO_PLAY_FINISHED
                finish()
            }
        })
    }

    override fun onDestroy() {
        LoggerImpl.i(TAG, "onDestroy()")

        // A result of UNDEFINED_RESULT means no finish, cancel or error path has set a result yet.
        // A result set this late may not reach the caller, which reads a missing one as -1 too.
        if (mResult == UNDEFINED_RESULT) {
            val intent = Intent(mIntent)
            intent.putExtra("result", UNDEFINED_RESULT)
            setResult(RESULT_OK, intent)
        }
        // Any result is set before super.onDestroy.
        super.onDestroy()
    }

    // back key is ignored; the video is closed through the close button
    override fun onBackPressed() {
        return
    }
}
