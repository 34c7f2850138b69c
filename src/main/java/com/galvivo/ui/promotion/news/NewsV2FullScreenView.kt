/*
 * Shows promotion news web content in a full-screen layout with a back button and a close button.
 * After setup, onCreateView inflates the layout and wires both buttons; the back button calls
 * onBackPressed, while the close button finishes the activity directly.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

class NewsV2FullScreenView(activity: Activity, url: String = "", basePostData : JSONObject? = null, showBackButton : Boolean = true): NewsV2View(activity, url, basePostData, showBackButton) {
    private lateinit var rootView : ViewGroup
    private lateinit var backBtn : HiveAnimationButton
    private lateinit var closeBtn : HiveAnimationButton

    init {
        viewType = ViewType.FullScreenView
        initialize()
    }

    override fun onCreateView() {
        rootView = inflate(activity, R.layout.news_v2_fullscreen_view, this) as ViewGroup
        webView = rootView.findViewById(R.id.webView)

        initBackButton()
        initCloseButton()
    }

    /**
     * The display-cutout settings are applied when the view is attached to a window, after the
     * layout has been inflated in onCreateView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Util.setDisplayCutoutNever(rootView)
        Util.setOnDisplayCutoutNever(rootView)
    }

    private fun initBackButton() {
        backBtn = rootView.findViewById(R.id.back_imageView)
        backBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener{
            override fun onClick() {
                onBackPressed()
            }
        })
        // Hiding with INVISIBLE keeps the button's space in the layout.
        backBtn.visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
    }


    /**
     * Unlike the back button, this one is always visible and skips onBackPressed, finishing the
     * activity directly.
     */
    private fun initCloseButton() {
        closeBtn = rootView.findViewById(R.id.close_imageView)
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener{
            override fun onClick() {
                activity.finish()
            }
        })
    }
}
