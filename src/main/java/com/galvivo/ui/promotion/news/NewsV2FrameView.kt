/*
 * Shows promotion news web content in a framed, rounded-corner layout with a back button and an
 * optional bottom bar holding a text label and an animated image button. The init block sets the
 * view type and runs the parent's setup, while the onCreateView override inflates the layout and
 * wires the back button and the bottom bar. Touches on the bar flip isOnForce and swap the on and
 * off animated drawables and theme text colours. A release inside the bar notifies
 * NewsV2Activity.forceListener and finishes the activity. isForced is kept across recreation
 * through SavedState, and restoring it runs both setup steps again.
 */
package com.galvivo.ui.promotion.news

import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.view.AbsSavedState
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.RoundedCornerView
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

class NewsV2FrameView(activity: Activity, isForced : Boolean = true, url: String = "", basePostData : JSONObject? = null, showBackButton : Boolean = true): NewsV2View(activity, url, basePostData, showBackButton) {

    /**
     * Declared above the init block, so it already holds the constructor value when init runs; if
     * moved below, code reached from init would see false until the assignment ran.
     */
    var isForced : Boolean = isForced

    init {
        viewType = ViewType.FrameView
        initialize()
    }

    /**
     * Tracks whether the bar shows its pressed look, so each animation starts only on a change of
     * state and not on every move event.
     */
    private var isOnForce = false

    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView

    internal lateinit var bottomLayout: ConstraintLayout
    internal lateinit var roundedCornerView: RoundedCornerView
    private lateinit var backBtn : HiveAnimationButton

    override fun onCreateView() {
        val rootView = inflate(activity, R.layout.news_frame_view, this) as ViewGroup

        roundedCornerView = rootView.findViewById(R.id.rounded_corner)

        bottomLayout = rootView.findViewById(R.id.contentLayout_bottom)
        webView = rootView.findViewById(R.id.webView)
        forceTextView = findViewById(R.id.forceTextView)
        forceBtn = findViewById(R.id.forceBtn)

        initBackButton()
        initForceLayout()
        // Portrait and landscape pass different arguments for the corner scaling.
        if (Util.isPortrait(activity)) {
            roundedCornerView.setScaledCornerSize(1, 439f, 8.5f)
        } else {
            roundedCornerView.setScaledCornerSize(0, 456f, 8.5f)
        }
    }

    private fun initBackButton() {
        backBtn = rootView.findViewById(R.id.back_imageView)
        backBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                onBackPressed()
            }
        })
        // INVISIBLE rather than GONE keeps the button's space, so the layout around it does not
        // shift when it is hidden.
        backBtn.visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
    }

    private fun initForceLayout() {
        // When forced, the bar is hidden but still takes its space in the layout.
        bottomLayout.visibility = if(isForced) View.INVISIBLE else View.VISIBLE

        val viewTreeObserver: ViewTreeObserver = bottomLayout.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }

        val point = Util.getScreenSize(activity)

        val percent = Util.getFloat(activity, "promotion_news_force_textView_height_percent")
        // Turns a fraction of the screen height into sp: with a screen height of 1920 px, a
        // fraction of 0.02 and a scaledDensity of 3, this gives 38.4 px and then 12.8 sp, which
        // textSize reads as sp.
        val spTextSize = point.y * percent / resources.displayMetrics.scaledDensity
        forceTextView.textSize = spTextSize
        forceTextView.text = Resource.getString("hive_promotion_style_banner")
        val forceLayout = findViewById<ConstraintLayout>(R.id.forceLayout)
        forceLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // A press that starts inside, drags out and comes back toggles the pressed look
                // each way. Only a release inside fires the action; a cancelled gesture drops the
                // pressed look.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (isViewInside(view, event)) {
                            if (!isOnForce) {
                                isOnForce = true
                                startForceOnAnimation()
                            }
                        } else {
                            if (isOnForce) {
                                isOnForce = false
                                startForceOffAnimation()
                            }
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                            // Released inside the button: notify the listener and close the news screen
                            if (isViewInside(view, event)) {
                                // The 100 ms delay lets the off animation start before the
                                // activity closes; if the activity is not a NewsV2Activity,
                                // nothing more happens.
                                postDelayed({
                                    if (activity is NewsV2Activity) {
                                        // With no listener set, the activity still finishes.
                                        NewsV2Activity.forceListener?.onClickedForceButton(activity.data.type)
                                        activity.finish()
                                    }
                                }, 100L)
                            }
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                    else -> return false
                }
                return true
            }
        })
    }

    /**
     * Runs both setup steps again after restore, so the listeners are set anew and the bar's
     * visibility follows the restored isForced.
     */
    private fun updateView() {
        initBackButton()
        initForceLayout()
    }

    /**
     * Touch coordinates are relative to the view, so the bounds are 0 to the measured size, and
     * both edges count as inside.
     */
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return when {
            v == null -> false
            e.x < 0F -> false
            e.y < 0F -> false
            e.x > v.measuredWidth -> false
            e.y > v.measuredHeight -> false
            else -> true
        }
    }

    /**
     * If the drawable cannot be created, the image stays as it was, but the text colour still
     * changes.
     */
    private fun startForceOnAnimation() {
        val animDrawableId = Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, animDrawableId)
        if (animatedVectorDrawableCompat != null) {
            forceBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }

        val ta = activity.theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
        // Falls back to black when the theme does not set the attribute.
        val textColor = ta.getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK)
        // The TypedArray is recycled right after reading, before the colour is applied.
        ta.recycle()
        forceTextView.setTextColor(textColor)
    }

    /**
     * Mirrors startForceOnAnimation with the on-to-off drawable and the off colour.
     */
    private fun startForceOffAnimation() {
        val animDrawableId = Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(activity, animDrawableId)
        if (animatedVectorDrawableCompat != null) {
            forceBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
        val ta = activity.theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
        val textColor = ta.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK)
        ta.recycle()
        forceTextView.setTextColor(textColor)
    }

    override fun onSaveInstanceState(): Parcelable? {
        // If the parent saves nothing, nothing is saved here either, and isForced is not kept.
        val superState = super.onSaveInstanceState() ?: return null
        return SavedState(superState).apply {
                // Stored as the text "true" or "false".
                isForced = this@NewsV2FrameView.isForced.toString()
            }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        when (state) {
            is SavedState -> {
                super.onRestoreInstanceState(state.superState)
                // A missing value gives true, and any text other than "true" (ignoring case) gives
                // false.
                isForced = state.isForced?.toBoolean() ?: true
                updateView()
            }
            else -> {
                super.onRestoreInstanceState(state)
            }
        }
    }

    /**
     * Holds the parent's state plus isForced as a nullable string, which is written after the
     * parent's fields and read back in the same order.
     */
    class SavedState : AbsSavedState {
        var isForced : String? = null

        constructor(superState: Parcelable) : super(superState)

        /**
         * Used by CREATOR when rebuilding from a parcel; the loader may be null.
         */
        constructor(source: Parcel, loader: ClassLoader?) : super(source, loader) {
            isForced = source.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(isForced)
        }

        companion object {
            /**
             * The field must be a static field named CREATOR so Parcelable can find it from Java;
             * ClassLoaderCreator lets the system pass a class loader through to the nested parent
             * state.
             */
            @JvmField
            val CREATOR = object : Parcelable.ClassLoaderCreator<SavedState> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader): SavedState {
                    return SavedState(source, loader)
                }
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source, null)
                }
                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
