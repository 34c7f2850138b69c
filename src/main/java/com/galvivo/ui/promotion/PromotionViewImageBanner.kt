package com.galvivo.ui.promotion

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.prilerex.hivecore.startActivityCatching

/**
 * A banner shown as its image (WebViewInfo.bannerDetail) instead of a web page. It stays hidden, with the dialog's
 * frame, until the image has loaded; a tap opens the banner's link. A failed image closes it.
 */
class PromotionViewImageBanner(activity: Activity, info: WebViewInfo, forced: String) : PromotionView(activity, info, forced) {

    /** Hears when the image banner is shown and when it is tapped. */
    interface PromotionViewImageBannerListener {
        fun onImageBannerOpen(info: WebViewInfo)
        fun onImageBannerClick(info: WebViewInfo)
    }

    private var imageBannerListener: PromotionViewImageBannerListener? = null
    private var parentLayout: FrameLayout? = null

    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        imageBannerListener = listener
    }

    /** Remembers the frame the dialog will add this view to; this view (and that frame) show once the image has loaded. */
    fun addViewSelf(parent: FrameLayout) {
        parentLayout = parent
        // Stays INVISIBLE until onLoadingComplete. A failed load never shows it; it closes the
        // banner instead.
        visibility = View.INVISIBLE
    }

    override fun frameLayoutParams(): LayoutParams = centredFrame(0.9f, 0.5f)

    override fun onCreateView() {
        // Throws if info or its bannerDetail is null, because an image banner needs both.
        val detail = info!!.bannerDetail!!
        // Not attached on inflate, so the frame takes frameLayoutParams() rather than the layout
        // root's own params.
        val frame = LayoutInflater.from(activity).inflate(Resource.getLayoutId(activity, "promotion_view_image_banner"), this, false)
        addView(frame, frameLayoutParams())
        val image = frame.findViewById<ImageView>(Resource.getViewId(activity, "promotion_view_image"))
        frame.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "promotion_view_close"))
            .setOnClickedListener { buttonClickedListener?.onClose() }
        frame.findViewById<View>(Resource.getViewId(activity, "promotion_view_force")).apply {
            visibility = if (canForce()) View.VISIBLE else View.GONE
            setOnClickListener { onForceClicked() }
        }
        image.setOnClickListener {
            imageBannerListener?.onImageBannerClick(info)
            // A blank link still reports the tap but opens nothing.
            if (detail.link.isNotBlank()) {
                activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(detail.link))) { }
            }
        }
        val loader = ImageLoader.getInstance()
        // ImageLoader is one per process and displayImage needs it initialised. The application
        // context keeps this Activity out of the shared config.
        if (!loader.isInited) loader.init(ImageLoaderConfiguration.createDefault(activity.applicationContext))
        loader.displayImage(detail.imageUrl, image, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                visibility = View.VISIBLE
                // Null if addViewSelf was never called; then only this view becomes visible.
                parentLayout?.visibility = View.VISIBLE
                // Reported only after the image loads, so a failed image never counts as opened.
                imageBannerListener?.onImageBannerOpen(info)
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                LoggerImpl.w("[PromotionViewImageBanner] no image $imageUri: ${failReason?.type}")
                // Closes through the same path as the close button.
                buttonClickedListener?.onClose()
            }
        })
    }
}
