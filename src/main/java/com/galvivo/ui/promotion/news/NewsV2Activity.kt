package com.galvivo.ui.promotion.news

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import org.json.JSONObject

/**
 * Hosts the news page: NewsV2FrameView (a framed page with a "don't show today" button unless forced) or
 * NewsV2FullScreenView, as [NewsData.viewType] says. The page's end is reported through [dismissListener], the
 * "don't show today" through [forceListener].
 */
class NewsV2Activity : AppCompatActivity() {

    /**
     * A fun interface, so a Kotlin lambda can be assigned directly.
     */
    fun interface ForceListener {
        fun onClickedForceButton(type: String)
    }

    fun interface DismissListener {
        fun onDismiss(type: String)
    }

    /** What one news screen shows; it travels in the Intent. */
    class NewsData(val type: String, val url: String, val postData: JSONObject?, val viewType: NewsV2View.ViewType,
                   val isForced: Boolean, val showBackButton: Boolean) {
        fun toIntent(context: Context): Intent = Intent(context, NewsV2Activity::class.java)
            .putExtra(EXTRA_TYPE, type).putExtra(EXTRA_URL, url).putExtra(EXTRA_POST_DATA, postData?.toString())
            .putExtra(EXTRA_VIEW_TYPE, viewType.name).putExtra(EXTRA_FORCED, isForced).putExtra(EXTRA_BACK, showBackButton)

        companion object {
            // Missing extras fall back to "news", an empty url, FrameView, forced and a back
            // button. An unknown view type name makes valueOf throw.
            fun from(intent: Intent) = NewsData(
                intent.getStringExtra(EXTRA_TYPE) ?: "news",
                intent.getStringExtra(EXTRA_URL) ?: "",
                intent.getStringExtra(EXTRA_POST_DATA)?.let { JSONObject(it) },
                NewsV2View.ViewType.valueOf(intent.getStringExtra(EXTRA_VIEW_TYPE) ?: NewsV2View.ViewType.FrameView.name),
                intent.getBooleanExtra(EXTRA_FORCED, true),
                intent.getBooleanExtra(EXTRA_BACK, true))
        }
    }

    companion object {
        private const val EXTRA_TYPE = "news_type"
        private const val EXTRA_URL = "news_url"
        private const val EXTRA_POST_DATA = "news_post_data"
        private const val EXTRA_VIEW_TYPE = "news_view_type"
        private const val EXTRA_FORCED = "news_forced"
        private const val EXTRA_BACK = "news_show_back_button"

        /**
         * Static, so they are shared by every instance and outlive it. Set them before start().
         */
        var forceListener: ForceListener? = null
        var dismissListener: DismissListener? = null
        /** Links of the news page the SDK handles itself; true means handled. */
        var schemeEventFunc: ((Scheme) -> Boolean)? = null

        /** Opens the news screen over [activity]. */
        fun start(activity: Activity, data: NewsData) {
            activity.startActivity(data.toIntent(activity))
        }
    }

    lateinit var data: NewsData
        private set
    lateinit var newsView: NewsV2View
        private set

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read from the Intent again after recreation, so the screen gets the same data back.
        data = NewsData.from(intent)
        LoggerImpl.i("[NewsV2Activity] ${data.viewType} ${data.url}")
        newsView = when (data.viewType) {
            NewsV2View.ViewType.FrameView -> NewsV2FrameView(this, data.isForced, data.url, data.postData, data.showBackButton)
            NewsV2View.ViewType.FullScreenView -> NewsV2FullScreenView(this, data.url, data.postData, data.showBackButton)
        }
        // A fixed id, so the view's state (NewsV2FrameView's isForced) is saved and restored.
        newsView.id = Resource.getViewId(this, "news_v2_view")
        // A missing handler counts as "not handled", so the page's own client handles the link.
        newsView.schemeEventFunc = { scheme -> schemeEventFunc?.invoke(scheme) == true }
        setContentView(newsView)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        newsView.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the Activity is only recreated, so the dismissal is reported
        // once, at the real end.
        if (isFinishing) dismissListener?.onDismiss(data.type)
    }
}
