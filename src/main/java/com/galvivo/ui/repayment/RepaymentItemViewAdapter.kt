/*
 * Shows each entry of the data source's sortedList as one row of a RecyclerView, reading the list
 * on every count and bind instead of keeping a copy, so changes appear only after a notify call
 * such as the one in RepaymentUi.refresh. A row whose marketId equals selectedMarketId shows its
 * title, refund time and a button styled by its RepaymentState. Any other row hides both texts and
 * shows a disabled button with the market name and remaining count. Tapping a row's button hands
 * its position to updateDataSource.
 */
package com.galvivo.ui.repayment

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.model.RepaymentState
import com.galvivo.ui.repayment.source.RepaymentSource

internal class RepaymentItemViewAdapter(
    private val activity: Activity,
    private val dataSource: RepaymentSource,
    val listener: RepaymentListener?
) : RecyclerView.Adapter<RepaymentItemViewAdapter.RepaymentItemViewHolder>() {

    /**
     * Looks up the row's views once per inflated layout. The click handler is attached here but
     * reads adapterPosition only when tapped, so a recycled holder reports the position it is
     * bound to now.
     */
    inner class RepaymentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.hive_repayment_rectangle_2_item_title)
        val refundTime: TextView = itemView.findViewById(R.id.hive_repayment_rectangle_2_item_refund_time)
        val button: TextView = itemView.findViewById<TextView>(R.id.hive_repayment_rectangle_2_item_button)
            .also {
                it.setTouchEffect {
                    // If the holder is not bound to a position at tap time, adapterPosition is
                    // RecyclerView.NO_POSITION (-1), and that value is passed on.
                    dataSource.updateDataSource(adapterPosition)
                }
            }
        /**
         * Replaced on every bind with the entry just drawn.
         */
        var item: RepaymentItem? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepaymentItemViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.hive_repayment_rectangle_2_item, parent, false)
        return RepaymentItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataSource.sortedList.size
    }

    override fun onBindViewHolder(holder: RepaymentItemViewHolder, position: Int) {
        // Chooses between the full and the collapsed layout. For example, with selectedMarketId
        // "A", a row of market "A" is drawn in full and a row of market "B" is collapsed.
        if(dataSource.sortedList[position].marketId == dataSource.selectedMarketId) {
            val title = dataSource.sortedList[position].title
            val refundTime = dataSource.sortedList[position].refundTime
            with(holder) {
                // Visibility is set back to VISIBLE because a recycled holder may have been
                // collapsed by an earlier bind.
                this.title.visibility = View.VISIBLE
                this.title.text = title
                this.refundTime.visibility = View.VISIBLE
                this.refundTime.text = refundTime
            }
            // Each state sets enabled, background, text color and text together, so a reused
            // holder keeps nothing from its last state.
            when (dataSource.sortedList[position].state) {
                RepaymentState.Require -> {
                    with(holder) {
                        button.isEnabled = true
                        // Resolves the theme attribute to a resource id, then loads that drawable,
                        // so the look follows the activity's theme.
                        button.background = ContextCompat.getDrawable(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.hiveDefaultPopupMainButton, this, true) }.resourceId)
                        button.setTextColor(ContextCompat.getColor(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.commonWhite, this, true) }.resourceId))
                        // Two lines: the display price, then the repayment label.
                        button.text = "${dataSource.sortedList[position].displayPrice}\n${activity.getString(R.string.hive_repayment_repayment)}"
                    }
                }
                RepaymentState.Complete -> {
                    with(holder) {
                        button.isEnabled = false
                        button.background = ContextCompat.getDrawable(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, this, true) }.resourceId)
                        button.setTextColor(ContextCompat.getColor(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.fontPopupSub, this, true) }.resourceId))
                        button.text = activity.getString(R.string.hive_repayment_repayment_complete)
                    }
                }
                RepaymentState.Impossible -> {
                    with(holder) {
                        button.isEnabled = false
                        button.background = ContextCompat.getDrawable(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, this, true) }.resourceId)
                        button.setTextColor(ContextCompat.getColor(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.com_galvivo_repayment_item_non_payable_product_font, this, true) }.resourceId))
                        button.text = activity.getString(R.string.hive_repayment_non_payable_product)
                    }
                }
                else -> {
                    // 도달하지 않는 라인
                }
            }
        }
        else {
            // The texts are set to GONE rather than cleared, so the row shrinks to the button
            // alone.
            with(holder) {
                this.title.visibility = View.GONE
                this.refundTime.visibility = View.GONE
                button.isEnabled = false
                button.background = ContextCompat.getDrawable(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.hiveDefaultPopupSubDisableButton, this, true) }.resourceId)
                button.setTextColor(ContextCompat.getColor(activity, TypedValue().apply { activity.theme.resolveAttribute(R.attr.fontPopupMain, this, true) }.resourceId))
                // Reads as the market name, then in parentheses the getRemainCount result for that
                // market and the cases label.
                button.text = "${dataSource.sortedList[position].marketName} (${dataSource.getRemainCount(dataSource.sortedList[position].marketId)} ${activity.getString(R.string.hive_repayment_cases)})"
            }
        }
        holder.item = dataSource.sortedList[position]
    }
}
