/*
 * Runs a repayment screen hosted in HiveUiActivity. show launches the activity and passes this
 * object as its lifecycle callback, and onCreate builds the layout, wires the list and buttons,
 * then fills them through refresh from the RepaymentSource. isShowing stops a second launch and
 * makes refresh a no-op when no screen is up. launchActivity holds the live activity only between
 * onCreate and onDestroy. show must come before onCreate, because the adapter takes the listener's
 * value when it is built.
 */
package com.galvivo.ui.repayment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.source.RepaymentSource

class RepaymentUi(
    private val parentActivity: Activity,
    private val dataSource: RepaymentSource
) : OnActivityLifecycle() {
    /**
     * Set in onCreate and cleared in onDestroy. refresh returns quietly while it is null.
     */
    private var launchActivity: Activity? = null

    var isShowing = false
        private set

    private var listener: RepaymentListener? = null

    /**
     * These lateinit views are assigned only in onCreate. refresh reaches them only after the
     * launchActivity check, so they are never read before they are set.
     */
    private lateinit var rectangle1Title: TextView
    private lateinit var rectangle1Content: TextView

    private lateinit var rectangle2Title: TextView
    private lateinit var rectangle2RecyclerViewAdapter: RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode: TextView
    private lateinit var rectangle2InquireButton: TextView
    private lateinit var rectangle2StartGameButton: TextView

    /**
     * A call made while the screen is up, or still launching, returns before the listener is
     * replaced.
     */
    fun show(repaymentListener: RepaymentListener) {
        Logger.d("[RepaymentUi] show")
        if (isShowing) {
            return
        }
        // Set before launch, so a second call before onCreate is ignored too.
        isShowing = true

        this.listener = repaymentListener

        // The current system orientation goes to the new activity as an extra, so the screen opens
        // in the same orientation.
        val orientation = Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)
        HiveUiActivity.launch(
            parentActivity,
            Intent().apply {
                putExtra("hive_ui_activity_orientation", orientation)
            },
            this@RepaymentUi
        )
    }

    /**
     * May be called from any thread. All view work is posted to the activity's UI thread.
     */
    fun refresh() {
        Logger.d("[RepaymentUi] refresh")

        if (!isShowing) {
            Logger.d("[RepaymentUi] is not showing")
            return
        }

        val activity = launchActivity ?: return

        activity.runOnUiThread {
            rectangle1Title.text = dataSource.getGuideTitle()
            rectangle1Content.text = dataSource.getGuideContent()

            // With completeCount 2 and fullCount 5 this reads as the item label, then "(2/5"
            // followed by the cases label and ")".
            rectangle2Title.text = "${activity.resources.getString(R.string.hive_repayment_repayment_item)} (${dataSource.completeCount}/${dataSource.fullCount} ${activity.resources.getString(R.string.hive_repayment_cases)})"
            // Rebinds every row, so the adapter picks up the source's current sortedList and
            // selectedMarketId.
            rectangle2RecyclerViewAdapter.notifyDataSetChanged()
            rectangle2CsCode.text = "CS CODE : ${dataSource.csCode}"
            rectangle2InquireButton.text = activity.resources.getString(R.string.hive_repayment_customer_support)
            rectangle2StartGameButton.text = activity.resources.getString(R.string.hive_repayment_start_game)
            // The main button style and white text are applied only once every item is complete.
            if (dataSource.isFullComplete) {
                rectangle2StartGameButton.isEnabled = true
                rectangle2StartGameButton.background = ContextCompat.getDrawable(
                    activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, this, true) }.resourceId
                )
                rectangle2StartGameButton.setTextColor(
                    ContextCompat.getColor(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.commonWhite, this, true) }.resourceId)
                )
            } else {
                rectangle2StartGameButton.isEnabled = false
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        launchActivity = activity

        // Set again here: a recreate's onDestroy cleared it.
        isShowing = true

        activity.setContentView(R.layout.hive_repayment)

        rectangle1Title = activity.findViewById(R.id.hive_repayment_rectangle_1_title)
        rectangle1Content = activity.findViewById(R.id.hive_repayment_rectangle_1_content)

        rectangle2Title = activity.findViewById(R.id.hive_repayment_rectangle_2_title)

        val recyclerView = activity.findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter is given the listener's value at this moment, so show must already have set
        // it.
        rectangle2RecyclerViewAdapter = RepaymentItemViewAdapter(activity, dataSource, listener)
        recyclerView.adapter = rectangle2RecyclerViewAdapter

        rectangle2CsCode = activity.findViewById(R.id.hive_repayment_rectangle_2_cs_code)

        rectangle2InquireButton = activity.findViewById<TextView>(R.id.hive_repayment_rectangle_2_inquire_button)
            .also {
                it.setTouchEffect {
                    // The listener is read at tap time, and the tap does nothing when it is null.
                    listener?.onInquiry(dataSource.inquiryUrl)
                }
            }

        rectangle2StartGameButton = activity.findViewById<TextView>(R.id.hive_repayment_rectangle_2_start_game_button)
            .also {
                it.setTouchEffect {
                    // Taps are ignored until every item is complete. The listener is told before
                    // the activity is finished.
                    if(dataSource.isFullComplete) {
                        listener?.onStartGame()
                        activity.finish()
                    }
                }
            }

        refresh()
    }

    override fun onStart(activity: Activity) {
    }

    override fun onResume(activity: Activity) {
    }

    override fun onPause(activity: Activity) {
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // Rebuilds the whole screen. onCreate runs again, wires fresh views and refreshes them.
        activity.recreate()
    }

    override fun onStop(activity: Activity) {
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onDestroy(activity: Activity) {
        // An activity that is not a HiveUiActivity counts as not being recreated.
        val isRecreate = (activity as? HiveUiActivity)?.isRecreate == true
        // listener.onDestroy fires only when the screen closes with isCalledFinish false and no
        // recreate in progress. The start-game path finishes the activity first, so only
        // onStartGame is reported there.
        if (!isCalledFinish && !isRecreate) {
            listener?.onDestroy()
        }
        // Cleared even during a recreate. onCreate sets it again when the new activity comes up.
        isShowing = false
        launchActivity = null
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {

    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
    }

    override fun onRestart(activity: Activity) {
    }
}
