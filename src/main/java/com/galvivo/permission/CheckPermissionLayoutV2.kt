/*
 * Builds a full-screen popup that shows a title and a description for each permission group found
 * in CheckPermission.shouldShowRationalePermissions, and reports dismissal through
 * OnFinishedListener. Construction first collects the distinct group names into permissionList. It
 * uses a fixed permission-to-group table on Android Q and later and PackageManager lookups below
 * Q, and adds "Common" to commonList when any group was found. Only when a listener is given does
 * init inflate the popup layout into this view, make it the activity's content and call resetUI,
 * which adds one HTML-formatted row per group that has both strings. The OK button and
 * onBackKeyDown both end in finish, and onConfigurationChanged re-inflates and rebuilds the rows
 * from the lists already collected.
 */
package com.galvivo.permission

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.effect.setTouchEffect

class CheckPermissionLayoutV2 @JvmOverloads constructor(
    private val activity: Activity,
    private val finishedListener: OnFinishedListener? = null
) :
    RelativeLayout(activity) {

    /**
     * Callback fired by finish, which runs from the button's touch block and from onBackKeyDown;
     * the popup does not remove itself, so the implementer decides what happens next.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    /**
     * Application context taken from the activity; getTitleStr and getContentsStr use it for
     * getIdentifier and packageName, while the strings themselves are read from the activity or
     * from a passed Resources.
     */
    private val mContext: Context = activity.applicationContext

    /**
     * After inflation this holds this same layout, because View.inflate with a non-null root
     * attaches the inflated children to that root and returns the root. It is null until something
     * is inflated, which init does only when a listener is given.
     */
    private var rootView: RelativeLayout? = null

    /**
     * Assigned only in resetUI, so reading it before resetUI has run throws; every explanation row
     * is added to it.
     */
    private lateinit var permissionLayoutContentView: LinearLayout

    // 안드로이드 권한 단위 Ex) 전화기, 메모리
    var permissionList = ArrayList<String>()
        /**
         * Distinct permission group names such as "android.permission-group.CAMERA", filled in
         * init. After deduplication their order follows HashSet iteration, not the order of the
         * requested permissions.
         */
        private set

    // 안드로이드 Common 권한 단위 Ex) 기기 정보, 연락처, 전화, 카메라 외
    var commonList = ArrayList<String>()
        /**
         * After init this holds the single entry "Common" when permissionList is not empty, and
         * stays empty otherwise; its entries are meant for getCommonContentsStr.
         */
        private set

    // 버튼
    private lateinit var permissionLayoutButtonOK: TextView

    /**
     * Row layouts added by the latest resetUI; the next resetUI empties each of them and clears
     * the list before it builds new rows.
     */
    private var textViewArr = ArrayList<LinearLayout>()

    /**
     * Called from the button block and from onBackKeyDown; with a null listener it does nothing.
     */
    fun finish() {
        // 리스너가 있으면 동작
        finishedListener?.onFinished()
    }

    /**
     * Rebuilds the whole popup from layout resources, so the layout is resolved again for the new
     * configuration. It reuses permissionList and commonList rather than checking permissions
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // Removes every child of this layout, since rootView is this view itself, so the inflate
        // below does not stack a second popup on the old one; if nothing was inflated yet,
        // rootView is null and nothing is removed.
        rootView?.removeAllViews()

        // The layout id is resolved by name at runtime; a missing "hive_permission_popup" yields 0
        // and the inflate fails.
        val id = context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName)
        // Inflates regardless of finishedListener, unlike init, which inflates only when a
        // listener exists.
        this.rootView = View.inflate(activity, id, this) as RelativeLayout
        // Sets this layout as the activity's content again, replacing whatever content view the
        // activity currently has.
        activity.setContentView(this.rootView)
        // Must follow the inflate, because resetUI looks up the new content container and button
        // by id; the rows it built before belonged to the removed views.
        resetUI()
    }

    /**
     * Runs after the property initializers above, so mContext and textViewArr are ready. With a
     * null listener nothing is inflated and only the two lists are filled, which leaves the list
     * getters and string methods as the usable API.
     */
    init {
        // 레이아웃을 inflate 한다.
        if (finishedListener != null) {

            val layoutId =
                context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName)

            this.rootView = View.inflate(activity, layoutId, this) as RelativeLayout
            activity.setContentView(this.rootView)
        }

        // check permission below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later, groups come from the fixed table in getOldPermissionGroup instead of
            // PackageManager group info.
            checkPermissionGroupAndroidQ(activity)
        } else {
            // Below Q, each permission's group is read from PackageManager.
            checkPermissionGroup(activity)
        }

        // Rows can only be built once the lists are filled, so resetUI has to follow the
        // permission check.
        if (finishedListener != null) {
            textViewArr = ArrayList<LinearLayout>()
            resetUI()
        }
    }

    /**
     * Binds the content container and button of the currently inflated popup, then replaces the
     * explanation rows. Example: permissionList [CAMERA, CONTACTS] gives a single CAMERA row,
     * since getContentsStr has no strings for CONTACTS.
     */
    private fun resetUI() {
        // All views are found by resource name at runtime. getIdentifier gives 0 for a missing
        // name, and the lookup then fails, so the layout must contain these ids.
        permissionLayoutContentView = findViewById<LinearLayout>(
            context.resources.getIdentifier(
                "hive_permission_scroll_content_linear",
                "id",
                context.packageName
            )
        )

        permissionLayoutButtonOK = findViewById<TextView>(
            context.resources.getIdentifier(
                "hive_permission_dialog_main_button",
                "id",
                context.packageName
            )
        )

        // The block passed to setTouchEffect calls finish, so the button only notifies the
        // listener.
        permissionLayoutButtonOK.setTouchEffect {
            finish()
        }

        // 텍스트를 넣기 전에 이전 레이아웃 뷰를 날린다
        textViewArr.forEach {
            it.removeAllViews()
        }
        textViewArr.clear()

        if (permissionList.size > 0) {
            val permissionSize = permissionList.size
            for (i in 0 until permissionSize) {
                // 텍스트들을 추가한다.
                val explainStrTitle = getContentsStr(permissionList[i], 0)
                val explainStrContents = getContentsStr(permissionList[i], 1)
                // A group yields a row only when both its title (index 0) and its description
                // (index 1) are non-blank. Groups that getContentsStr has no branch for, such as
                // CONTACTS or any unrecognised name, return empty strings and are skipped.
                if (explainStrTitle.isNotBlank() && explainStrContents.isNotBlank()) {
                    val layoutId =
                        context.resources.getIdentifier("hive_permission_content", "layout", context.packageName)
                    // The row is inflated without a parent, so it gets its layout params when
                    // addView attaches it below; it is also kept in textViewArr so that the next
                    // resetUI can empty it.
                    val explainTxtLayoutView = View.inflate(activity, layoutId, null) as LinearLayout

                    val textViewId =
                        context.resources.getIdentifier(
                            "hive_permission_string_text_view",
                            "id",
                            context.packageName
                        )
                    // The TextView inside the row that receives the formatted title and
                    // description.
                    val explainTxtView = explainTxtLayoutView.findViewById<TextView>(textViewId)

                    // Html 적용
                    val color = if (com.galvivo.ui.Configuration.hiveTheme == com.galvivo.ui.Configuration.HiveTheme.hiveLight) {
                        "#2d3137"
                    } else {
                        "#ffffff"
                    }
                    // The title is bold and coloured by theme (#2d3137 for the light theme,
                    // #ffffff otherwise), and a line break separates it from the description,
                    // which keeps the TextView's own colour. Both strings are inserted as they
                    // are, so any markup inside them is interpreted as well.
                    val htmlFormattedString =
                        "<font face='sans-serif' color='$color'> <b> $explainStrTitle </b></font> <br> $explainStrContents"


                    // On N and later FROM_HTML_MODE_LEGACY is passed explicitly; older versions
                    // only have the one-argument fromHtml, which behaves the same way.
                    val fromHtml = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(htmlFormattedString, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(htmlFormattedString)
                    }

                    // Html 텍스트 설정
                    explainTxtView.text = fromHtml

                    // 마지막 텍스트인 경우
                    if (i == permissionSize - 1) {
                        // The cast requires the TextView's parent in hive_permission_content to be
                        // a LinearLayout. Zeroing all four margins removes the spacing under the
                        // row for the last entry of permissionList. The params are changed in
                        // place before the row is attached, so no extra layout request is needed.
                        val layoutParams =
                            explainTxtView.layoutParams as LinearLayout.LayoutParams

                        // 마지막 텍스트의 Bottom Margin은 0 으로 설정한다.
                        layoutParams.setMargins(0, 0, 0, 0)
                    }

                    textViewArr.add(explainTxtLayoutView)
                    // Rows appear in permissionList order, which after the HashSet deduplication
                    // differs from the order in which the permissions were requested.
                    this.permissionLayoutContentView.addView(explainTxtLayoutView)
                }
            }
        }

        // The message view is made visible whenever any group was collected, even if no row passed
        // the blank check; nothing here hides it again.
        if (permissionList.size > 0) {
            val explainDescView = findViewById<TextView>(
                context.resources.getIdentifier(
                    "hive_permission_dialog_message",
                    "id",
                    context.packageName
                )
            )
            explainDescView.visibility = View.VISIBLE
        }

        // Registers a global-layout listener that unregisters itself at the first layout pass and
        // does nothing else; each resetUI call adds one more such listener.
        val buttonViewTreeObserver = permissionLayoutButtonOK.viewTreeObserver
        buttonViewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    // Reads the observer again instead of using the one captured at registration,
                    // because an observer taken before the view was attached can be dead by the
                    // time the callback runs, and removing a listener from a dead observer throws.
                    val buttonViewTreeObserver = permissionLayoutButtonOK.viewTreeObserver
                    // JELLY_BEAN is API 16, where removeOnGlobalLayoutListener was added; older
                    // releases only have removeGlobalOnLayoutListener, which is deprecated, hence
                    // the suppression above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        buttonViewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        buttonViewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                }
            }
        )
    }

    /**
     * 그룹별 Permission Category 정보를 얻어 온다
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        // Maps a group name to a PermissionCategory. Only six platform groups and "Common" are
        // recognised, so SMS, CALENDAR, SENSORS, null and any other value give Other.
        return when (permissionName) {
            "android.permission-group.CONTACTS" -> {
                Permission.PermissionCategory.Contacts
            }
            "android.permission-group.PHONE" -> {
                Permission.PermissionCategory.Phone
            }
            "android.permission-group.CAMERA" -> {
                Permission.PermissionCategory.Camera
            }
            "android.permission-group.LOCATION" -> {
                Permission.PermissionCategory.Location
            }
            "android.permission-group.STORAGE" -> {
                Permission.PermissionCategory.Storage
            }
            "android.permission-group.MICROPHONE" -> {
                Permission.PermissionCategory.Microphone
            }
            "Common" -> {
                Permission.PermissionCategory.Common
            }
            else -> {
                Permission.PermissionCategory.Other
            }
        }
    }

    /**
     * Fixed lookup from a permission name to its group name. Any permission not listed returns an
     * empty string, which checkPermissionGroupAndroidQ drops as blank. Example:
     * "android.permission.RECORD_AUDIO" gives "android.permission-group.MICROPHONE".
     */
    private fun getOldPermissionGroup(p: String): String {
        return when (p) {
            "android.permission.READ_SMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.READ_CALENDAR" -> {
                "android.permission-group.CALENDAR"
            }
            "android.permission.ACCESS_FINE_LOCATION" -> {
                "android.permission-group.LOCATION"
            }
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.ANSWER_PHONE_CALLS" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.RECEIVE_WAP_PUSH" -> {
                "android.permission-group.SMS"
            }
            "android.permission.BODY_SENSORS" -> {
                "android.permission-group.SENSORS"
            }
            "android.permission.READ_PHONE_NUMBERS" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.RECEIVE_MMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.RECEIVE_SMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.READ_EXTERNAL_STORAGE" -> {
                "android.permission-group.STORAGE"
            }
            "android.permission.ACCESS_COARSE_LOCATION" -> {
                "android.permission-group.LOCATION"
            }
            "android.permission.READ_PHONE_STATE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.SEND_SMS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.CALL_PHONE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.WRITE_CONTACTS" -> {
                "android.permission-group.CONTACTS"
            }
            "android.permission.READ_CONTACTS" -> {
                "android.permission-group.CONTACTS"
            }
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.ACCEPT_HANDOVER" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.CAMERA" -> {
                "android.permission-group.CAMERA"
            }
            "android.permission.GET_ACCOUNTS" -> {
                "android.permission-group.CONTACTS"
            }
            "android.permission.WRITE_CALENDAR" -> {
                "android.permission-group.CALENDAR"
            }
            "android.permission.USE_FINGERPRINT" -> {
                "android.permission-group.SENSORS"
            }
            "android.permission.USE_SIP" -> {
                "android.permission-group.PHONE"
            }
            "android.permission.READ_CELL_BROADCASTS" -> {
                "android.permission-group.SMS"
            }
            "android.permission.WRITE_EXTERNAL_STORAGE" -> {
                "android.permission-group.STORAGE"
            }
            "android.permission.USE_BIOMETRIC" -> {
                "android.permission-group.SENSORS"
            }
            "android.permission.RECORD_AUDIO" -> {
                "android.permission-group.MICROPHONE"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * 안드로이드 버전이 Q 이상인 경우, 권한 그룹 리스트를 체크한다
     */
    private fun checkPermissionGroupAndroidQ(context: Context) {
        // A new list replaces the old one, so the property getter returns a different instance
        // after this runs.
        permissionList = ArrayList()
        // A failure anywhere in the loop is logged and ends the loop; groups already added are
        // kept.
        try {
            for (permission in CheckPermission.shouldShowRationalePermissions) {
                val permissionGroup = getOldPermissionGroup(permission)
                // Blank results mark permissions missing from the table, and those are skipped.
                if (permissionGroup.isNotBlank()) {
                    permissionList.add(permissionGroup)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(e.toString())
        }

        // 중복 처리
        val hashSet = HashSet(permissionList)
        // Example: READ_CONTACTS, WRITE_CONTACTS and CAMERA give [CONTACTS, CONTACTS, CAMERA],
        // which becomes two entries in whatever order the set iterates.
        permissionList.clear()
        permissionList.addAll(hashSet)

        // Common List
        if (permissionList.size > 0) {
            // commonList is replaced by a new list holding only "Common". With no groups it keeps
            // its previous contents, which are empty after construction.
            commonList = ArrayList<String>()
            commonList.add("Common")
        }
    }

    /**
     * 안드로이드 버전이 Q 미만인 경우, 권한 그룹 리스트를 체크한다
     */
    private fun checkPermissionGroup(context: Context) {
        // Clears the list in place, unlike the Q variant, so the instance from the property
        // initializer is kept.
        permissionList.clear()
        try {
            for (permission in CheckPermission.shouldShowRationalePermissions) {
                try {
                    // getPermissionInfo throws PackageManager.NameNotFoundException for a
                    // permission the device does not know; the inner catch logs it with the
                    // permission name and moves on to the next one.
                    val packageManager = activity.packageManager
                    val permissionInfo = packageManager.getPermissionInfo(permission, 0) ?: continue
                    // A permission without a group, or whose group info is missing, is skipped
                    // with continue.
                    val group = permissionInfo.group ?: continue

                    val permissionGroupInfo =
                        activity.packageManager.getPermissionGroupInfo(group, 0) ?: continue

                    // Only the nine group names below are kept; any other group, for example one
                    // defined by an app, is dropped without a log.
                    val permissionGroup = permissionGroupInfo.name

                    if (permissionGroup == "android.permission-group.PHONE") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.STORAGE") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.CONTACTS") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.MICROPHONE") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.LOCATION") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.CAMERA") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.CALENDAR") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.SMS") {
                        permissionList.add(permissionGroup)
                    } else if (permissionGroup == "android.permission-group.SENSORS") {
                        permissionList.add(permissionGroup)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] " + permission + " Exception : " + e)
                }
            }
        } catch (e: Exception) {
            // The outer catch covers failures outside the per-permission block, such as iterating
            // the permission collection; they end the loop.
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }

        // 중복 처리
        val hashSet = HashSet(permissionList)
        permissionList.clear()
        permissionList.addAll(hashSet)

        // Common List
        if (permissionList.size > 0) {
            // Appends rather than replaces, so commonList gains one "Common" for each call that
            // found groups; init makes one call.
            commonList.add("Common")
        }
    }

    /**
     * 다이얼로그 타이틀을 얻어 온다..!
     */
    fun getTitleStr(res: Resources): String {
        // Resolves "hive_permission_ui_title" by name through the application context and reads
        // the text from res. The id is the same for every Resources of this package, so res only
        // decides which configuration, such as the locale, the text comes from. A missing name
        // gives id 0, and getString then throws Resources.NotFoundException.
        val stringIdPref = "hive_permission_ui"
        val titleIdentifier = mContext.resources.getIdentifier(
            stringIdPref + "_title",
            "string",
            mContext.packageName
        )

        return res.getString(titleIdentifier)
    }

    /**
     * 권한 설명 텍스트를 얻어온다 ( 해당 권한 그룹 )
     */
    fun getContentsStr(groupName: String, index: Int): String {
        // Returns the title (index 0) or the description (index 1) of a group from the
        // "<prefix>_title" and "<prefix>_desc" strings, read through the activity. Any other index
        // throws IndexOutOfBoundsException. Groups without a branch, including CONTACTS, which
        // both collectors can produce, give "" for both. Example: "android.permission-group.SMS"
        // with index 1 reads hive_permission_sms_desc.
        val resultList = ArrayList<String>()
        var titleStr = ""
        var contents = ""
        var stringIdPref = ""
        // Each branch only sets the prefix and repeats the same two lookups. A branch whose string
        // resource is missing throws Resources.NotFoundException from getString instead of
        // returning "".
        when (groupName) {
            "android.permission-group.PHONE" -> {
                stringIdPref = "hive_permission_phone"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.STORAGE" -> {
                stringIdPref = "hive_permission_storage"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.MICROPHONE" -> {
                stringIdPref = "hive_permission_microphone"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.LOCATION" -> {
                stringIdPref = "hive_permission_location"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.CAMERA" -> {
                stringIdPref = "hive_permission_camera"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.CALENDAR" -> {
                stringIdPref = "hive_permission_calendar"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.SMS" -> {
                stringIdPref = "hive_permission_sms"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
            "android.permission-group.SENSORS" -> {
                stringIdPref = "hive_permission_sensors"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = activity.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = activity.getString(contentIdentifier)
            }
        }

        resultList.add(titleStr)
        resultList.add(contents)

        return resultList[index]
    }

    /**
     * 권한 설명 텍스트를 얻어온다 ( 해당 권한 그룹 )
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        // Same mapping as getContentsStr(groupName, index), but the text is read from res. Ids are
        // still resolved through the application context, so res must belong to the same package.
        val resultList = ArrayList<String>()
        var titleStr = ""
        var contents = ""
        var stringIdPref = ""
        when (groupName) {
            "android.permission-group.PHONE" -> {
                stringIdPref = "hive_permission_phone"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.STORAGE" -> {
                stringIdPref = "hive_permission_storage"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.MICROPHONE" -> {
                stringIdPref = "hive_permission_microphone"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.LOCATION" -> {
                stringIdPref = "hive_permission_location"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.CAMERA" -> {
                stringIdPref = "hive_permission_camera"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.CALENDAR" -> {
                stringIdPref = "hive_permission_calendar"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.SMS" -> {
                stringIdPref = "hive_permission_sms"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
            "android.permission-group.SENSORS" -> {
                stringIdPref = "hive_permission_sensors"

                var titleIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_title",
                    "string",
                    mContext.packageName
                )
                titleStr = res.getString(titleIdentifier)

                var contentIdentifier = mContext.resources.getIdentifier(
                    stringIdPref + "_desc",
                    "string",
                    mContext.packageName
                )
                contents = res.getString(contentIdentifier)
            }
        }

        resultList.add(titleStr)
        resultList.add(contents)

        return resultList[index]
    }

    /**
     * 권한 설명 텍스트를 얻어온다 ( Common 권한 그룹 )
     */
    fun getCommonContentsStr(commonName: String, index: Int): String {
        // Returns the "hive_permission_common" title (index 0) or description (index 1) when
        // commonName is exactly "Common", and "" for any other name. Lookups use the view's
        // context and the text comes from the activity; any index other than 0 or 1 throws.
        val resultList = ArrayList<String>()
        var titleStr = ""
        var contents = ""
        var stringIdPref = ""
        if (commonName.equals("Common")) {
            stringIdPref = "hive_permission_common"

            var titleIdentifier = context.resources.getIdentifier(
                stringIdPref + "_title",
                "string",
                context.packageName
            )
            titleStr = activity.getString(titleIdentifier)

            var contentIdentifier = context.resources.getIdentifier(
                stringIdPref + "_desc",
                "string",
                context.packageName
            )
            contents = activity.getString(contentIdentifier)
        }

        resultList.add(titleStr)
        resultList.add(contents)

        return resultList[index]
    }

    /**
     * 권한 설명 텍스트를 얻어온다 ( Common 권한 그룹 )
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        // Resources variant of getCommonContentsStr: ids come from the view's context and the text
        // from res, with the same "Common" check and index rule.
        val resultList = ArrayList<String>()
        var titleStr = ""
        var contents = ""
        var stringIdPref = ""

        if (commonName.equals("Common")) {
            stringIdPref = "hive_permission_common"

            val commonTitle = context.resources.getIdentifier(
                stringIdPref + "_title",
                "string",
                context.packageName
            )
            titleStr = res.getString(commonTitle)

            val commonDesc = context.resources.getIdentifier(
                stringIdPref + "_desc",
                "string",
                context.packageName
            )
            contents = res.getString(commonDesc)
        }

        resultList.add(titleStr)
        resultList.add(contents)

        return resultList[index]
    }

    /**
     * Clears this popup's children; if nothing was ever inflated, rootView is null and the call
     * does nothing.
     */
    fun release() {
        rootView?.removeAllViews()
    }

    /**
     * Has the same effect as the button: only the listener is notified.
     */
    fun onBackKeyDown() {
        finish()
    }
}
