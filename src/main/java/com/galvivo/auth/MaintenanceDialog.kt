/*
 * Builds a maintenance or blacklist notice popup from server-sent maintenance info for either the
 * Auth or the AuthV4 SDK. When the user acts on it, it runs the chosen action. Each constructor
 * stores the optional HTML message and dialog type, then calls a setter. The setter configures an
 * AuthMaintenancePopupDialog.Builder with title, message, timer and buttons, and creates the
 * dialog. Button click handlers and the cancel listener only record an action and URL in the
 * shared fields. The dismiss listener then passes that record to executeButtonAction, which opens
 * the URL, resets Auth state and notifies the listener, or calls Android.finish(). show() posts to
 * the main looper, and dismiss() is guarded by an initialization check.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog

/**
 * Auth 서버로부터 전달받은 **점검 정보**로 화면에 점검 안내창을 띄워주는 클래스입니다.<br/>
 * 이 클래스를 통해 AuthV4, Auth SDK가 서빙하는 게임(이하 게임) 점검 안내창 표출, 버튼 제어가 가능합니다.<br/>
 * 단, 발생한 에러가 게임의 점검 외에 다른 이유인 경우 에러에 대한 처리는 직접 해야 합니다.<br/>
 */
class MaintenanceDialog {
    /**
     * 게임 점검 안내창의 동작 후 표출되는 사용자 정의 콜백 클래스입니다.<br/>
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        /**
         * Called for TIMEOVER, OPEN_URL, EXIT and unmatched actions when
         * ConfigurationImpl.exitEventEnabled is on. DONE goes to the inherited onDismiss instead.
         * AuthV4 actions are mapped first, so this always receives an
         * Auth.AuthMaintenanceActionType.
         */
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType)
    }
    /**
     * Assigned at the end of whichever setter the constructor calls. executeButtonAction hands
     * this instance to the listener as the DialogInterface.
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    /**
     * Stays DEFAULT unless an internal-info constructor sees BLACKLIST. The setters read it, so it
     * must be set before they run.
     */
    private var dialogType = HivePopupDialog.HivePopupDialogParams.NativeDialogType.DEFAULT
    /**
     * Set only by the internal-info constructors. In BLACKLIST mode it replaces the plain message,
     * but only when it is not blank.
     */
    private var htmlMessage: String? = null

    /**
     * Shared by both paths. It starts as the info's url, and button handlers overwrite it. It is
     * read once, at dismiss, for OPEN_URL.
     */
    var url: String? = null
    /**
     * Used only when the instance was built from Auth info. It is set from info.action, then
     * possibly overwritten by a click, by cancel, or by TIMEOVER at dismiss.
     */
    var actionV1 = Auth.AuthMaintenanceActionType.DONE
    /**
     * The AuthV4 counterpart of actionV1, used only by the AuthV4 path.
     */
    var actionV4 = AuthV4.AuthV4MaintenanceActionType.DONE

    /**
     * Auth SDK의 게임 점검 정보로 게임 점검 안내창 객체를 생성하는 생성자입니다.<br/>
     * @param activity 게임 점검창이 표출될 액티비티입니다.
     * @param authMaintenanceInfo 게임 점검 정보입니다.
     * @param listener 게임 점검창 표출 후 콜백입니다.
     */
    constructor(activity: Activity, authMaintenanceInfo: Auth.AuthMaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfo, listener)
    }

    /**
     * AuthV4 SDK의 게임 점검 정보로 게임 점검 안내창 객체를 생성하는 생성자입니다.<br/>
     * @param activity 게임 점검창이 표출될 액티비티입니다.
     * @param authV4MaintenanceInfo 게임 점검 정보입니다.
     * @param listener 게임 점검창 표출 후 콜백입니다.
     */
    constructor(activity: Activity, authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfo, listener)
    }

    /**
     * Auth SDK의 게임 점검 BLV 정보로 게임 점검 안내창 객체를 생성하는 생성자입니다.<br/>
     * @param activity 게임 점검창이 표출될 액티비티입니다.
     * @param authMaintenanceInfoInternal 게임 점검 정보입니다.
     * @param listener 게임 점검창 표출 후 콜백입니다.
     */
    constructor(activity: Activity, authMaintenanceInfoInternal: AuthImpl.AuthMaintenanceInfoInternal, listener: OnDismissListener) {
        // Both fields are assigned before setMaintenanceDialogAuthV1 runs, because the setter
        // reads them while building the dialog.
        htmlMessage = authMaintenanceInfoInternal.htmlMessage
        if (authMaintenanceInfoInternal.dialogType == AuthImpl.AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST) {
            dialogType = HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST
        }
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfoInternal, listener)
    }

    /**
     * AuthV4 SDK의 게임 점검 BLV 정보로 게임 점검 안내창 객체를 생성하는 생성자입니다.<br/>
     * @param activity 게임 점검창이 표출될 액티비티입니다.
     * @param authV4MaintenanceInfoInternal 게임 점검 정보입니다.
     * @param listener 게임 점검창 표출 후 콜백입니다.
     */
    constructor(activity: Activity, authV4MaintenanceInfoInternal: AuthV4Impl.AuthV4MaintenanceInfoInternal, listener: OnDismissListener) {
        // Same ordering as the Auth internal constructor: dialog type and HTML message first, then
        // the setter.
        htmlMessage = authV4MaintenanceInfoInternal.htmlMessage
        if (authV4MaintenanceInfoInternal.dialogType == AuthV4Impl.AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST) {
            dialogType = HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST
        }
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfoInternal, listener)
    }

    private fun setMaintenanceDialogAuthV1(act: Activity, authMaintenanceInfo: Auth.AuthMaintenanceInfo, listener: OnDismissListener) {
        // A null action falls back to DONE. That later means only the plain onDismiss is called.
        this.actionV1 = authMaintenanceInfo.action ?: Auth.AuthMaintenanceActionType.DONE
        this.url = authMaintenanceInfo.url

        val dialogBuilder  = AuthMaintenancePopupDialog.Builder(act)
        dialogBuilder.setTitle(authMaintenanceInfo.title)
        dialogBuilder.setMessage(authMaintenanceInfo.message)
        // The dismiss listener later compares dialogBuilder.timer against REMAINING_TIME_OVER to
        // detect expiry.
        dialogBuilder.setTimer(authMaintenanceInfo.remainingTime)

        // In BLACKLIST mode a non-blank htmlMessage overrides the message set just above. A null
        // or blank one keeps it.
        if (dialogType == HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            dialogBuilder.setDialogType(dialogType)
            htmlMessage?.let {
                if (it.isNotBlank()) dialogBuilder.setMessage(it)
            }
        }

        // A customer-center pair takes priority, and exButtons are ignored. The sub button records
        // OPEN_URL with customerLink. The main button's handler is empty, so dismissing through it
        // keeps info.action and info.url.
        if (authMaintenanceInfo.customerButton.isNotBlank() && authMaintenanceInfo.customerLink.isNotBlank()) {
            // 고객센터 버튼
            dialogBuilder.setSubButton(authMaintenanceInfo.customerButton, View.OnClickListener {
                actionV1 = Auth.AuthMaintenanceActionType.OPEN_URL
                url = authMaintenanceInfo.customerLink
            })

            // 이동버튼(별도)
            dialogBuilder.setMainButton(authMaintenanceInfo.button, View.OnClickListener { })
        } else {
            // Maps up to three exButtons onto close, sub and main slots. One button: close if
            // DONE, else main. Two: [0] is close if DONE, else sub, and [1] is main. Three: [0] is
            // close only if DONE (otherwise no slot), [1] is sub, and [2] is main.
            authMaintenanceInfo.exButtons?.let {
                val buttons = authMaintenanceInfo.exButtons

                // 1개
                if (buttons != null && buttons.isNotEmpty()) {
                    // Worked example: with [OPEN_URL, DONE], [0] is not DONE and the size is 2, so
                    // [0] becomes the sub button here and [1] becomes the main button below.
                    if (buttons[0].action == Auth.AuthMaintenanceActionType.DONE) {
                        // 닫기 버튼
                        dialogBuilder.setCloseButton(buttons[0].button, View.OnClickListener {
                            actionV1 = buttons[0].action ?: Auth.AuthMaintenanceActionType.DONE
                            url = buttons[0].url
                        })
                    } else if (buttons.size == 2) {
                        // 고객센터 버튼
                        dialogBuilder.setSubButton(buttons[0].button, View.OnClickListener {
                            actionV1 = buttons[0].action ?: Auth.AuthMaintenanceActionType.DONE
                            url = buttons[0].url
                        })
                    } else if (buttons.size == 1) {
                        // 이동버튼(기본)
                        dialogBuilder.setMainButton(buttons[0].button, View.OnClickListener {
                            actionV1 = buttons[0].action ?: Auth.AuthMaintenanceActionType.DONE
                            url = buttons[0].url
                        })
                    }
                }
                // 2, 3개
                if (buttons != null && buttons.size >= 2) {
                    // The middle button becomes sub only when three exist. With exactly two it
                    // takes the main slot.
                    if (buttons.size == 3) {
                        // 고객센터 버튼
                        dialogBuilder.setSubButton(buttons[1].button, View.OnClickListener {
                            actionV1 = buttons[1].action ?: Auth.AuthMaintenanceActionType.DONE
                            url = buttons[1].url
                        })
                    } else {
                        // 이동버튼(기본)
                        dialogBuilder.setMainButton(buttons[1].button, View.OnClickListener {
                            actionV1 = buttons[1].action ?: Auth.AuthMaintenanceActionType.DONE
                            url = buttons[1].url
                        })
                    }
                }
                // 3개
                if (buttons != null && buttons.size == 3) {
                    // 이동버튼(기본)
                    dialogBuilder.setMainButton(buttons[2].button, View.OnClickListener {
                        actionV1 = buttons[2].action ?: Auth.AuthMaintenanceActionType.DONE
                        url = buttons[2].url
                    })
                }
            }

            // With no exButtons, info.button alone becomes close (DONE) or main. Its handler is
            // empty, so the action and URL stay as copied from info.
            if (authMaintenanceInfo.exButtons.isNullOrEmpty()) {
                // 닫기
                if (authMaintenanceInfo.action == Auth.AuthMaintenanceActionType.DONE) {
                    dialogBuilder.setCloseButton(authMaintenanceInfo.button, View.OnClickListener { })
                } else {
                    // 이동 버튼(기본)
                    dialogBuilder.setMainButton(authMaintenanceInfo.button, View.OnClickListener { })
                }
            }
        }

        // Runs on cancel, not on a button click. tempAction becomes the highest-value action among
        // EXIT and every non-null exButton action. actionV1 is raised to it if lower. With no
        // exButtons, any actionV1 whose value is below EXIT's becomes EXIT.
        dialogBuilder.setCancelListener(DialogInterface.OnCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

            var tempAction = Auth.AuthMaintenanceActionType.EXIT
            authMaintenanceInfo.exButtons?.let { authMaintenanceExButton ->
                authMaintenanceExButton.forEach { button ->
                    button.action?.let { action ->
                        if (tempAction.value < action.value) tempAction = action
                    }
                }
            }
            // Only the action is raised here. url keeps whatever it held, so a raised OPEN_URL
            // uses info.url or the last clicked button's URL.
            if (actionV1.value < tempAction.value) actionV1 = tempAction
        })

        // Every close path ends here. It reads actionV1 and url as left by the click handlers or
        // the cancel listener.
        dialogBuilder.setDissmissListener(DialogInterface.OnDismissListener {
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
            // Timer expiry overrides any recorded action with TIMEOVER.
            if (dialogBuilder.timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV1 = Auth.AuthMaintenanceActionType.TIMEOVER
            }
            executeButtonAction(act, actionV1, url, listener)
        })

        // maintenanceDialog is assigned only here, after all listeners are registered.
        maintenanceDialog = dialogBuilder.create()
    }

    /**
     * Mirrors the Auth setter. The differences are a non-null action and a message that can carry
     * a date range.
     */
    private fun setMaintenanceDialogAuthV4(act: Activity, authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener) {
        this.actionV4 = authV4MaintenanceInfo.action
        this.url = authV4MaintenanceInfo.url

        val dialogBuilder  = AuthMaintenancePopupDialog.Builder(act)
        // Example: startDate "S", endDate "E" and message "M" give "S - E\n\nM". If either date is
        // blank, only "M" is used.
        val contentsBuffer = StringBuffer()
        if (authV4MaintenanceInfo.startDate.isNotBlank() && authV4MaintenanceInfo.endDate.isNotBlank()) {
            contentsBuffer.append(authV4MaintenanceInfo.startDate)
            contentsBuffer.append(" - ")
            contentsBuffer.append(authV4MaintenanceInfo.endDate)
            contentsBuffer.append("\n\n")
            contentsBuffer.append(authV4MaintenanceInfo.message)
        } else {
            contentsBuffer.append(authV4MaintenanceInfo.message)
        }

        dialogBuilder.setTitle(authV4MaintenanceInfo.title)
        dialogBuilder.setMessage(contentsBuffer.toString())
        dialogBuilder.setTimer(authV4MaintenanceInfo.remainingTime)

        // A non-blank htmlMessage replaces even the date-prefixed text.
        if (dialogType == HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            dialogBuilder.setDialogType(dialogType)
            htmlMessage?.let {
                if (it.isNotBlank()) dialogBuilder.setMessage(it)
            }
        }

        // Same priority as the Auth path: a customer button plus link wins over exButtons.
        if (authV4MaintenanceInfo.customerButton.isNotBlank() && authV4MaintenanceInfo.customerLink.isNotBlank()) {
            // 고객센터 버튼
            dialogBuilder.setSubButton(authV4MaintenanceInfo.customerButton, View.OnClickListener {
                actionV4 = AuthV4.AuthV4MaintenanceActionType.OPEN_URL
                url = authV4MaintenanceInfo.customerLink
            })

            // 이동버튼(별도)
            dialogBuilder.setMainButton(authV4MaintenanceInfo.button, View.OnClickListener { })
        } else {
            // Same slot mapping as the Auth path: one, two or three buttons spread over the close,
            // sub and main slots.
            authV4MaintenanceInfo.exButtons?.let {
                val buttons = authV4MaintenanceInfo.exButtons

                // 1개
                if (buttons != null && buttons.isNotEmpty()) {
                    if (buttons[0].action == AuthV4.AuthV4MaintenanceActionType.DONE) {
                        // 닫기 버튼
                        dialogBuilder.setCloseButton(buttons[0].button, View.OnClickListener {
                            actionV4 = buttons[0].action
                            url = buttons[0].url
                        })
                    } else if (buttons.size == 2) {
                        // 고객센터 버튼
                        dialogBuilder.setSubButton(buttons[0].button, View.OnClickListener {
                            actionV4 = buttons[0].action
                            url = buttons[0].url
                        })
                    } else if (buttons.size == 1) {
                        // 이동버튼(기본)
                        dialogBuilder.setMainButton(buttons[0].button, View.OnClickListener {
                            actionV4 = buttons[0].action
                            url = buttons[0].url
                        })
                    }
                }
                // 2, 3개
                if (buttons != null && buttons.size >= 2) {
                    if (buttons.size == 3) {
                        // 고객센터 버튼
                        dialogBuilder.setSubButton(buttons[1].button, View.OnClickListener {
                            actionV4 = buttons[1].action
                            url = buttons[1].url
                        })
                    } else {
                        // 이동버튼(기본)
                        dialogBuilder.setMainButton(buttons[1].button, View.OnClickListener {
                            actionV4 = buttons[1].action
                            url = buttons[1].url
                        })
                    }
                }
                if (buttons != null && buttons.size == 3) {
                    // 이동버튼(기본)
                    dialogBuilder.setMainButton(buttons[2].button, View.OnClickListener {
                        actionV4 = buttons[2].action
                        url = buttons[2].url
                    })
                }
            }

            // With no exButtons, info.button becomes close for DONE or main otherwise, with no
            // action change.
            if (authV4MaintenanceInfo.exButtons.isNullOrEmpty()) {
                // 닫기
                if (authV4MaintenanceInfo.action == AuthV4.AuthV4MaintenanceActionType.DONE) {
                    dialogBuilder.setCloseButton(authV4MaintenanceInfo.button, View.OnClickListener { })
                } else {
                    // 이동 버튼(기본)
                    dialogBuilder.setMainButton(authV4MaintenanceInfo.button, View.OnClickListener { })
                }
            }
        }

        dialogBuilder.setCancelListener(DialogInterface.OnCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")
            // Same maximum-by-value rule as the Auth cancel listener, starting from EXIT. Button
            // actions are non-null here.
            var tempAction = AuthV4.AuthV4MaintenanceActionType.EXIT

            authV4MaintenanceInfo.exButtons?.let {
                it.forEach { button->
                    if (tempAction.value < button.action.value) tempAction = button.action
                }
            }

            if (actionV4.value < tempAction.value) actionV4 = tempAction
        })

        dialogBuilder.setDissmissListener(DialogInterface.OnDismissListener {
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
            if (dialogBuilder.timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV4 = AuthV4.AuthV4MaintenanceActionType.TIMEOVER
            }
            // actionV4 goes through the AuthV4 overload, which maps it to the Auth enum before
            // acting.
            executeButtonAction(act, actionV4, url, listener)
        })

        maintenanceDialog = dialogBuilder.create()
    }

    /**
     * 게임 점검 안내창을 표출합니다.<br/>
     */
    fun show() {
        // Posting to the main looper lets show() be called from any thread. maintenanceDialog is
        // already set by every constructor.
        Handler(Looper.getMainLooper()).post {
            maintenanceDialog.show()
        }
    }

    /**
     * 게임 점검 안내창을 종료합니다.<br/>
     */
    fun dismiss() {
        // The check lets dismiss() be called before the dialog exists without throwing.
        if (this::maintenanceDialog.isInitialized) {
            maintenanceDialog.dismiss()
        }
    }

    /**
     * Translates each AuthV4 action to its Auth equivalent. An unmatched value hits the empty
     * else, so neither the listener nor finish runs.
     */
    private fun executeButtonAction(act: Activity, actionType: AuthV4.AuthV4MaintenanceActionType, url: String?, listener: OnDismissListener?) {
        when (actionType) {
            AuthV4.AuthV4MaintenanceActionType.UNDEFINED -> executeButtonAction(act, Auth.AuthMaintenanceActionType.UNDEFINED, url, listener)
            AuthV4.AuthV4MaintenanceActionType.TIMEOVER -> executeButtonAction(act, Auth.AuthMaintenanceActionType.TIMEOVER, url, listener)
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> executeButtonAction(act, Auth.AuthMaintenanceActionType.OPEN_URL, url, listener)
            AuthV4.AuthV4MaintenanceActionType.EXIT -> executeButtonAction(act, Auth.AuthMaintenanceActionType.EXIT, url, listener)
            AuthV4.AuthV4MaintenanceActionType.DONE -> executeButtonAction(act, Auth.AuthMaintenanceActionType.DONE, url, listener)
            else -> {}
        }
    }

    /**
     * Decides the outcome from the final action. Listener notification happens only when exit
     * events are enabled and a listener exists; every notifying branch first resets AuthImpl and
     * AuthV4Impl memory.
     */
    private fun executeButtonAction(act: Activity, actionType: Auth.AuthMaintenanceActionType, url: String?, listener: OnDismissListener?) {
        LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] executeButtonAction - actionType : $actionType")
        when(actionType) {
            Auth.AuthMaintenanceActionType.TIMEOVER -> {
                // Without exit events or a listener, TIMEOVER does nothing further, unlike the
                // branches that fall back to Android.finish().
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.TIMEOVER)
                }
            }
            Auth.AuthMaintenanceActionType.OPEN_URL -> {
                // A null or blank URL skips opening a browser. The exit handling below still runs.
                if (url!=null && url.isNotBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    act.startActivityCatching(intent) { }
                }
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.OPEN_URL)
                } else {
                    Android.finish()
                }
            }
            Auth.AuthMaintenanceActionType.EXIT -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
            // DONE does no memory reset and no finish. It only calls the plain onDismiss, if a
            // listener exists.
            Auth.AuthMaintenanceActionType.DONE -> {
                listener?.onDismiss(maintenanceDialog)
            }
            else -> {
                // Any other action, such as UNDEFINED, is handled like EXIT and reported to the
                // listener as EXIT.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, Auth.AuthMaintenanceActionType.EXIT)
                } else {
                    Android.finish()
                }
            }
        }
    }
}
