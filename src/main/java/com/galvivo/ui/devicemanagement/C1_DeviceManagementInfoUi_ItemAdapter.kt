/*
 * Binds each entry of the owning screen's deviceInfoList to a row and reads the list live through
 * mgtInfo, so the screen's changes appear once it notifies. The row whose deviceKey equals the
 * screen's key shows the connection icon and a disabled delete button with the inactive icon. Each
 * holder keeps the DeviceInfo it last bound, and its edit and delete buttons pass that entry to
 * mgtInfo.onEdit or onDelete.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.effect.setTouchEffect

class C1_DeviceManagementInfoUi_ItemAdapter(
    private val activity: Activity,
    internal val mgtInfo: C1_DeviceManagementInfoUi,
) : RecyclerView.Adapter<C1_DeviceManagementInfoUi_ItemAdapter.DeviceManagementInfoItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceManagementInfoItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.hive_device_management_c1_device_management_info_item,
            parent,
            false
        )
        return DeviceManagementInfoItemViewHolder(view)
    }

    /**
     * position indexes straight into mgtInfo.deviceInfoList, so the list and the notifications
     * must stay matched.
     */
    override fun onBindViewHolder(holder: DeviceManagementInfoItemViewHolder, position: Int) {
        // 현재 접속된 기기임을 표시
        if (mgtInfo.deviceInfoList[position].deviceKey == mgtInfo.key) {
            holder.connectionIcon.visibility = View.VISIBLE
            // 현재 기기 삭제 불가 처리 (UI상 비활성화 표시)
            holder.deleteButton.isEnabled = false
            val typedValue = TypedValue()
            // The inactive delete icon comes from a theme attribute, so its resource id is
            // resolved against the activity's theme.
            activity.theme.resolveAttribute(R.attr.hiveIconDeleteInActive, typedValue, true)
            val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
            holder.deleteButton.setImageDrawable(drawable)
        } else {
            holder.connectionIcon.visibility = View.GONE
            // Both branches set visibility, enabled state and icon, because a recycled holder may
            // still carry the current-device state from an earlier row.
            holder.deleteButton.isEnabled = true
            holder.deleteButton.setImageResource(R.drawable.hive_devicemanagement_icon_delete)
        }

        holder.title.text = mgtInfo.deviceInfoList[position].deviceName
        holder.addDate.text = mgtInfo.deviceInfoList[position].addDate
        // Saved so the click handlers act on the entry this row shows now.
        holder.deviceInfo = mgtInfo.deviceInfoList[position]
    }

    override fun getItemCount(): Int = mgtInfo.deviceInfoList.size

    inner class DeviceManagementInfoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Null until the first bind, and taps before then do nothing.
         */
        var deviceInfo: DeviceInfo? = null
        val connectionIcon: AppCompatImageView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_icon_connection)
        val title: TextView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_title)
        val addDate: TextView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_date)
        val editButton: AppCompatImageView = itemView.findViewById<AppCompatImageView>(
            R.id.hive_device_management_device_management_info_item_edit
        ).apply {
            // The handler is attached once at construction and reads deviceInfo at tap time, so a
            // recycled holder acts on its current entry.
            setTouchEffect {
                deviceInfo?.let { info -> mgtInfo.onEdit(info) }
            }
        }
        val deleteButton: AppCompatImageView = itemView.findViewById<AppCompatImageView>(
            R.id.hive_device_management_device_management_info_item_delete
        ).apply {
            setTouchEffect {
                deviceInfo?.let { info -> mgtInfo.onDelete(info) }
            }
        }
    }
}
