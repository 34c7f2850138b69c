/*
 * Checks the permission notice and the permission data the SDK builds from the permissions the app
 * declares. declarePermissions writes the declared list into Robolectric's package info before
 * each test. notice clears the shown flag in Property, starts a game Activity, builds
 * CheckPermission from the intent that Activity started, and reads each row's text. Tests that
 * switch the game language to Korean put back the previous language in a finally block, so later
 * tests see the original language even when an assertion or wait fails.
 */
package com.galvivo.permission

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveTest
import com.galvivo.Permission
import com.galvivo.Permission.PermissionCategory
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.prilerex.hivecore.Configuration.HIVELanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PermissionTest : HiveTest() {
    /** The game declares camera, microphone and contacts (no text for contacts, so left out) besides INTERNET. */
    @Before
    fun declarePermissions() {
        val app = RuntimeEnvironment.getApplication()
        // getInternalMutablePackageInfo edits the package info Robolectric returns, so the SDK
        // sees these four permissions in requestedPermissions.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(
            "android.permission.INTERNET", "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.READ_CONTACTS")
    }

    /**
     * A plain Activity is enough here: with the view on and the notice not yet shown, its setup
     * alone makes the SDK start CheckPermission.
     */
    private fun gameActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The notice a new game Activity starts, with the text of each of its rows. */
    private fun notice(): Pair<CheckPermission, List<String>> {
        // Clearing PERMISSION_VIEW_PAGE_SHOWN makes the notice due again. Once the notice has been
        // shown, a new game Activity starts nothing, as the end of the second test checks.
        Property.INSTANCE.removeValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN)
        val intent = shadowOf(gameActivity()).nextStartedActivity
        // The started intent must name CheckPermission. component!! fails the test if the intent
        // has no component.
        assertEquals(CheckPermission::class.java.name, intent.component!!.className)
        val notice = Robolectric.buildActivity(CheckPermission::class.java, intent).setup().get()
        val rows = notice.findViewById<LinearLayout>(Resource.getViewId(notice, "hive_permission_scroll_content_linear"))
        // Collects one text per child row of the scroll content layout, in row order.
        return notice to (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(Resource.getViewId(notice, "hive_permission_string_text_view")).text.toString()
        }
    }

    @Test
    fun `the permission data comes in the game's language with each declared group`() {
        gameActivity()
        val before = Configuration.hiveLanguage
        Configuration.setGameLanguage("ko")
        var answer: Pair<ResultAPI, Permission.PermissionViewData?>? = null
        // The language is put back in finally even when the wait or the request fails.
        try {
            AuthV4.requestPermissionViewData(object : Permission.PermissionViewDataListener {
                override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
                    answer = result to data
                }
            })
            awaitMain { answer != null }
        } finally {
            Configuration.setGameLanguage(before)
        }
        val (result, data) = answer!!
        assertTrue(result.isSuccess)
        assertEquals("게임에서 사용하는 권한", data!!.contents)
        // The rows are compared as a set, so their order is not checked. Only camera and
        // microphone have rows.
        assertEquals(setOf("카메라" to PermissionCategory.Camera, "마이크" to PermissionCategory.Microphone),
            data.permissions.map { it.title to it.permissionCategory }.toSet())
        assertEquals("프로필 사진 촬영에 사용합니다.", data.permissions.first { it.permissionCategory == PermissionCategory.Camera }.contents)
        // commons holds a single entry, of category Common.
        assertEquals(listOf(PermissionCategory.Common), data.commons.map { it.permissionCategory })

        // ConfigurationImpl builds the English data directly, so the game language stays as it is
        // and needs no restore.
        val english = ConfigurationImpl.getPermissionViewData(HIVELanguage.HIVELanguageEN)!!
        assertEquals("Permissions used by this game", english.contents)
        assertEquals("Common", english.commons.single().title)
    }

    @Test
    fun `with the view on the notice shows once, and OK or back close it`() {
        Property.INSTANCE.removeValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN)
        // With hivePermissionViewOn false, a new game Activity starts no notice even though the
        // shown flag was cleared.
        Configuration.hivePermissionViewOn = false
        assertNull(shadowOf(gameActivity()).nextStartedActivity)
        Configuration.hivePermissionViewOn = true
        val (notice, texts) = notice()
        // Two rows, one mentioning Camera and one Microphone.
        assertEquals(2, texts.size)
        assertTrue(texts.any { it.contains("Camera") } && texts.any { it.contains("Microphone") })
        assertEquals(View.VISIBLE, notice.findViewById<View>(Resource.getViewId(notice, "hive_permission_dialog_message")).visibility)
        notice.findViewById<View>(Resource.getViewId(notice, "hive_permission_dialog_main_button")).performClick()
        assertTrue(notice.isFinishing)

        // A second CheckPermission built from the same intent checks the back key on its own;
        // onBackPressed is deprecated, hence the Suppress.
        val again = Robolectric.buildActivity(CheckPermission::class.java, notice.intent).setup().get()
        @Suppress("DEPRECATION")
        again.onBackPressed()
        assertTrue(again.isFinishing)

        // The notice has now been shown, so a new game Activity starts no notice even with the
        // view on.
        assertNull(shadowOf(gameActivity()).nextStartedActivity)
    }

    @Test
    fun `the notice lists its rows in the game's language`() {
        Configuration.hivePermissionViewOn = true
        val before = Configuration.hiveLanguage
        Configuration.setGameLanguage("ko")
        try {
            // notice() clears the shown flag itself, so the Korean rows appear even if an earlier
            // test already showed the notice.
            val texts = notice().second
            assertTrue(texts.toString(), texts.any { it.contains("카메라") } && texts.any { it.contains("마이크") })
        } finally {
            Configuration.setGameLanguage(before)
        }
    }
}
