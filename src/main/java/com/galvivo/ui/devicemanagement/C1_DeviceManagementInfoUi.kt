/*
 * Shows the device-management screen that lists the user's devices and keeps the list it was given
 * in step with results reported from outside. The caller owns deviceInfoList and the current
 * device key, and the adapter built in onCreate reads both directly. setDeviceInfoList, setChanged
 * and setDelete change that list and then notify the adapter on the UI thread. Row buttons call
 * onEdit or onDelete, which open a rename or delete-confirm dialog and post the confirmed request
 * to the OnManagementInfoListener on the main thread. The outcome comes back through setChanged or
 * setDelete, where a non-blank error code opens an error guide instead.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener

import kotlin.ReplaceWith
import kotlin.text.isNullOrBlank

class C1_DeviceManagementInfoUi(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    internal val deviceInfoList: MutableList<DeviceInfo>,
    internal val key: String,
    private val maxDeviceCount: Int,
) : A0_BaseDeviceManagementUi(
    parentActivity,
    R.layout.hive_device_management_c1_device_management_info
) {
    /**
     * Assigned in onCreate only when the recycler view is found, which is why refresh checks
     * isInitialized before notifying.
     */
    private lateinit var itemAdapter: C1_DeviceManagementInfoUi_ItemAdapter

    fun show(listener: OnManagementInfoListener?) {
        // The base class stores the listener under the wider type, and onEdit and onDelete cast it
        // back with as? to reach onEdit and onDelete.
        super.show(listener as OnBaseButtonListener?)
    }

    @Deprecated(
        message = "Override function", replaceWith = ReplaceWith(
            "show(listener: OnManagementInfoListener?)"
        )
    )
    /**
     * Does not call super, so calling this overload never shows the screen.
     */
    override fun show(listener: OnBaseButtonListener?) {
        // 사용하지 않음
    }

    override fun refresh() {
        super.refresh()
        if (isShowing) {
            launchActivity?.runOnUiThread {
                if (::itemAdapter.isInitialized) {
                    itemAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * 전체 리스트 설정 (초기화 또는 전체 갱신 시)
     */
    fun setDeviceInfoList(newList: List<DeviceInfo>) {
        // The list is cleared and refilled in place because the adapter reads this same list
        // object, so replacing the reference would leave it stale.
        deviceInfoList.clear()
        deviceInfoList.addAll(newList)
        refresh()
    }

    /**
     * 기기 정보 하나를 수정 (닉네임 변경 등)
     */
    fun setChanged(deviceInfo: DeviceInfo, errorCode: String? = null) {
        // With no error code the list is updated; with one, the list is left as is and only the
        // rename error guide is shown.
        if (errorCode.isNullOrBlank()) {
            // 현재 리스트에서 해당 기기를 찾아 인덱스를 확인
            val index = deviceInfoList.indexOf(deviceInfo)
            if (index != -1) {
                deviceInfoList[index] = deviceInfo // 정보 업데이트

                // When the screen is not showing, the list is still updated and the adapter reads
                // it once it is created.
                if (isShowing) {
                    launchActivity?.runOnUiThread {
                        // 해당 아이템만 부분 갱신
                        itemAdapter.notifyItemChanged(index)
                    }
                }
            } else {
                Logger.w("[$tag] setChanged, is not work")
            }
        } else {
            // The error guide gets the raw code, and no listener callback runs.
            launchActivity?.let {
                C6_ChangeNameErrorGuideUi(it, errorCode).show()
            }
        }
    }

    /**
     * 기기 삭제
     */
    fun setDelete(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (errorCode.isNullOrBlank()) {
            val index = deviceInfoList.indexOf(deviceInfo)
            if (index != -1) {
                // The item is removed before notifyItemRemoved so that getItemCount already
                // reports the smaller size when the adapter is told.
                deviceInfoList.removeAt(index)

                if (isShowing) {
                    launchActivity?.runOnUiThread {
                        // 해당 아이템만 목록에서 제거
                        itemAdapter.notifyItemRemoved(index)
                    }
                }
            } else {
                Logger.w("[$tag] setDelete, is not work")
            }
        } else {
            launchActivity?.let {
                C4_DeleteErrorGuideUi(it, errorCode).show()
            }
        }
    }

    override fun onActive() {
        // Posting defers the listener call to a later main-thread pass, so it runs on the main
        // thread even when onActive is called from elsewhere.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive()
        }
    }

    override fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel()
        }
    }

    fun onEdit(deviceInfo: DeviceInfo) {
        launchActivity?.let {
            val uiC5 = C5_ChangeNameUi(it, deviceInfo.deviceName)
            uiC5.show(object : OnBaseButtonListener {
                override fun onActive(summit: Bundle?) {
                    // A missing or null "deviceName" gives an empty name, and copy keeps every
                    // other field of the original entry.
                    val newName = summit?.getString("deviceName", "") ?: ""
                    val updatedInfo = deviceInfo.copy(deviceName = newName)

                    Handler(Looper.getMainLooper()).post {
                        (listener as? OnManagementInfoListener)?.onEdit(updatedInfo)
                    }
                    // The dialog closes right away, while the posted onEdit runs afterwards on the
                    // main looper.
                    uiC5.finish()
                }

                override fun onCancel() {
                    uiC5.finish()
                }

                override fun onClose() {
                    uiC5.finish()
                }
            })
        }
    }

    fun onDelete(deviceInfo: DeviceInfo) {
        launchActivity?.let {
            // [중요] 현재 리스트 크기를 체크합니다. (1개 이하일 때 삭제 불가 처리)
            if (deviceInfoList.size <= 1) {
                val uiC15 = C15_LastDeleteGuideUi(it)
                uiC15.show()
            } else {
                val uiC2 = C2_DeleteGuideUi(it)
                uiC2.show(object : OnBaseButtonListener {
                    override fun onActive(summit: Bundle?) {
                        // Only a confirmed delete is forwarded; cancel and close just dismiss the
                        // dialog.
                        Handler(Looper.getMainLooper()).post {
                            (listener as? OnManagementInfoListener)?.onDelete(deviceInfo)
                        }
                        uiC2.finish()
                    }

                    override fun onCancel() {
                        uiC2.finish()
                    }

                    override fun onClose() {
                        uiC2.finish()
                    }
                })
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // If the view is missing, no adapter is set and itemAdapter stays uninitialized.
        activity.findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view)
            ?.let { recyclerView ->
                recyclerView.layoutManager = LayoutManager(activity)
                // Passing this lets the adapter read deviceInfoList and key and route button taps
                // back to onEdit and onDelete.
                itemAdapter = C1_DeviceManagementInfoUi_ItemAdapter(activity, this)
                recyclerView.adapter = itemAdapter
            }

        // Both labels are formatted with maxDeviceCount as their argument.
        activity.findViewById<TextView>(R.id.hive_device_management_text_1).text =
            activity.getString(R.string.hive_device_management_95, maxDeviceCount)

        activity.findViewById<TextView>(R.id.hive_device_management_text_2).text =
            activity.getString(R.string.hive_device_management_96, maxDeviceCount)

        // Runs after the adapter is attached so the first notify reaches it.
        refresh()
    }

    /**
     * Back is handled as a close and returns true so the press is consumed.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        onClose()
        return true
    }

    /**
     * Disables vertical scrolling inside the recycler view.
     */
    class LayoutManager(activity: Activity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean = false
    }
}
