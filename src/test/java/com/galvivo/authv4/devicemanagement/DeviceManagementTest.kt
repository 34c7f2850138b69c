/*
 * Opens the device management screens through AuthV4.showDeviceManagement, walks them by clicking
 * their views, and checks both the rows shown and the DeviceManagement user and device maps. Each
 * test starts with a guest signed in by @Before, and most set the player's devices with
 * DeviceManagement.addUser before show(). Each screen is started as an Activity; nextScreen takes
 * its Intent from the application's started-activity queue and builds a HiveUiActivity from it, so
 * screens must be taken in the order they are started. The DeviceManagementNetwork calls are also
 * driven directly, with no screen, in the SMS test.
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.AuthV4
import com.galvivo.HiveTest
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.prilerex.hiveprotocol.UrlManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.DeviceManagement

/** AuthV4.showDeviceManagement and the device calls, for a guest signed in through AuthV4, against the stand-in server. */
class DeviceManagementTest : HiveTest() {
    private lateinit var player: AuthV4.PlayerInfo
    /**
     * This device's DID from the account; the !! assumes setup has given one.
     */
    private val did: String get() = HiveLifecycle.account.did!!
    /**
     * Read afresh on each access: the device map the server holds for the player, or null while
     * the player has no user record.
     */
    private val devices get() = DeviceManagement.users[player.playerId]?.devices

    @Before
    fun signIn() {
        Robolectric.buildActivity(Activity::class.java).setup()
        authSetup()
        player = signInGuest()
        // Drains every activity started during setup and sign-in, so the first nextScreen in a
        // test returns the screen from showDeviceManagement and not an earlier one.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit
    }

    /** The game's call; answers a holder the listener fills when the screens close. */
    private fun show(): Array<ResultAPI?> {
        // An array rather than a local var, so the holder can be returned and the listener's later
        // write seen by the caller.
        val closed = arrayOfNulls<ResultAPI>(1)
        AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener {
            override fun onAuthV4ShowDeviceManagement(result: ResultAPI?) { closed[0] = result }
        })
        return closed
    }

    /** The next screen the SDK starts, created as Android would. */
    private fun nextScreen(): Activity {
        var intent: Intent? = null
        // Keeps the Intent taken, since nextStartedActivity removes it from the queue.
        awaitMain { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The device list's rows, laid out. */
    private fun Activity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.hive_device_management_device_management_info_recycler_view)
        // A RecyclerView makes row views only after measure and layout, so it is given an exact
        // 1000 by 2000 size first; only rows fitting that height are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun Activity.titles() = rows().map { (it.findViewById<TextView>(R.id.hive_device_management_device_management_info_item_title)).text.toString() }

    /**
     * first throws if no row has that title, which fails the test.
     */
    private fun Activity.row(title: String) = rows().first {
        it.findViewById<TextView>(R.id.hive_device_management_device_management_info_item_title).text.toString() == title
    }

    @Test
    fun `the list shows the player's devices, a rename and a deletion change the server and the list`() {
        // addUser takes pairs of device id to name; the titles below follow this order.
        DeviceManagement.addUser(player.playerId, did to "My phone", "tab-1" to "Tablet", "old-1" to "Old phone")
        val closed = show()
        val list = nextScreen()
        assertEquals(listOf("My phone", "Tablet", "Old phone"), list.titles())
        // The row for this device's did shows the connection icon; another device's row hides it.
        assertEquals(View.VISIBLE, list.row("My phone").findViewById<View>(R.id.hive_device_management_device_management_info_item_icon_connection).visibility)
        assertEquals(View.GONE, list.row("Tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_icon_connection).visibility)
        assertTrue(list.text(R.id.hive_device_management_text_1).contains("5"))

        // The edit icon starts the rename screen, prefilled with the current name.
        list.row("Tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_edit).performClick()
        val rename = nextScreen()
        assertEquals("Tablet", rename.text(R.id.hive_device_management_button_input))
        rename.findViewById<EditText>(R.id.hive_device_management_button_input).setText("Kitchen tablet")
        rename.click(R.id.hive_device_management_active_button)
        // Waits until both the server's entry for tab-1 and the list's titles carry the new name.
        awaitMain { devices!!.getValue("tab-1").name == "Kitchen tablet" && "Kitchen tablet" in list.titles() }

        list.row("Old phone").findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).performClick()
        // Deleting asks for confirmation on its own screen, whose active button sends the
        // deletion.
        nextScreen().click(R.id.hive_device_management_active_button)
        // The deleted row leaves the list while the others keep their order.
        awaitMain { "old-1" !in devices!! && list.titles() == listOf("My phone", "Kitchen tablet") }

        // Closing the list ends the flow and answers the game with success.
        list.click(R.id.hive_device_management_button_close)
        awaitMain { closed[0] != null }
        assertTrue(closed[0]!!.isSuccess)
    }

    @Test
    fun `after this device is renamed, another device renamed can still be deleted`() {
        DeviceManagement.addUser(player.playerId, did to "My phone", "tab-1" to "Tablet")
        show()
        val list = nextScreen()
        // This device is renamed first, then another one; each pass waits for the new title and
        // then runs two seconds of main-looper time before the next tap.
        for ((old, new) in listOf("My phone" to "Phone", "Tablet" to "Kitchen tablet")) {
            list.row(old).findViewById<View>(R.id.hive_device_management_device_management_info_item_edit).performClick()
            val rename = nextScreen()
            rename.findViewById<EditText>(R.id.hive_device_management_button_input).setText(new)
            rename.click(R.id.hive_device_management_active_button)
            awaitMain { new in list.titles() }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) // the row's change animation ends
        }
        // After both renames, the delete icon on the other device's row must still be enabled.
        assertTrue(list.row("Kitchen tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).isEnabled)
    }

    @Test
    fun `deleting the last device shows the last-device guide and keeps it`() {
        // The player's only device is not this one; deleting it brings up the last-device guide
        // and the device stays.
        DeviceManagement.addUser(player.playerId, "old-1" to "Old phone")
        show()
        val list = nextScreen()
        list.row("Old phone").findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).performClick()
        val guide = nextScreen()
        val shown = arrayListOf<View>()
        // findViewsWithText collects every view in the window showing the guide string; exactly
        // one must show it.
        guide.window.decorView.findViewsWithText(shown, guide.getString(R.string.hive_device_management_last_delete_guide), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, shown.size)
        assertTrue("old-1" in devices!!)
    }

    @Test
    fun `a deletion the server refuses shows the error guide with its code`() {
        DeviceManagement.addUser(player.playerId, did to "My phone", "tab-1" to "Tablet")
        show()
        val list = nextScreen()
        // Removed from the server after the list was drawn, so the row still shows but the
        // deletion fails with DeviceManagement.NO_DEVICE, which the error guide prints in
        // brackets.
        devices!!.remove("tab-1") // deleted meanwhile from another device
        list.row("Tablet").findViewById<View>(R.id.hive_device_management_device_management_info_item_delete).performClick()
        nextScreen().click(R.id.hive_device_management_active_button)
        val guide = nextScreen()
        assertEquals("[${DeviceManagement.NO_DEVICE}]", guide.text(R.id.hive_device_management_error_code))
    }

    @Test
    fun `the consent screen's more opens the terms, cancel answers canceled and agree registers this device`() {
        // With no addUser call the player has no devices, and show opens the consent screen first.
        val cancelled = show()
        val consent = nextScreen()
        consent.click(R.id.hive_device_management_btn_more)
        // The more button starts an activity whose data is the device management terms URL.
        assertEquals(UrlManager.Terms.deviceManagement, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        // The agree button stays disabled until the check layout is tapped.
        assertFalse(consent.findViewById<View>(R.id.hive_device_management_active_button).isEnabled)
        consent.click(R.id.hive_device_management_cancel_button)
        awaitMain { cancelled[0] != null }
        assertEquals(ResultAPI.Code.AuthV4UserCanceled, cancelled[0]!!.code)
        // Cancelling leaves no user on the server.
        assertNull(devices)

        show()
        val again = nextScreen()
        // Checking, then agreeing, registers this device under its did with the device model as
        // its name, and opens the list.
        again.click(R.id.hive_device_management_check_layout)
        again.click(R.id.hive_device_management_active_button)
        val list = nextScreen()
        assertEquals(listOf(Android.deviceModel), list.titles())
        assertEquals(setOf(did), devices!!.keys)
    }

    @Test
    fun `showDeviceManagement before sign-in answers invalid session`() {
        // Signs out with a null listener, then waits until the player info is cleared.
        AuthV4.signOut(null)
        awaitMain { AuthV4.playerInfo == null }
        val closed = show()
        awaitMain { closed[0] != null }
        assertEquals(ResultAPI.Code.AuthV4InvalidSession, closed[0]!!.code)
    }

    @Test
    fun `an SMS code verified gives the signature that sets the user, adds a device and deletes the user`() {
        val account = HiveLifecycle.account
        // Turns a callback call into a value: call gets a function that stores its argument, and
        // answer waits until it is set; T : Any keeps that value non-null.
        fun <T : Any> answer(call: ((T) -> Unit) -> Unit): T {
            var value: T? = null
            call { value = it }
            awaitMain { value != null }
            return value!!
        }
        val sent = answer { done -> DeviceManagementNetwork.smsSend(account, "82", "1012345678", "N") { done(it) } }
        // The code sent lands in DeviceManagement.inbox under the two smsSend values joined by a
        // space.
        val code = DeviceManagement.inbox.getValue("82 1012345678")
        // A code that is not the right one: adding 1 modulo 1,000,000 and padding with %06d keeps
        // six digits, so 999999 becomes 000000.
        val wrong = (code.toInt() + 1) % 1_000_000
        assertFalse(answer { done -> DeviceManagementNetwork.smsVerify(account, sent.signature, "%06d".format(wrong)) { done(it) } }.isSuccess())
        // Verifying the right code with the send's signature gives the signature the following
        // calls use.
        val verified = answer { done -> DeviceManagementNetwork.smsVerify(account, sent.signature, code) { done(it) } }
        assertTrue(verified.isSuccess())

        // deviceSetUser records the phone number and names this device; deviceAdd then adds
        // another device under the same signature.
        assertTrue(answer { done -> DeviceManagementNetwork.deviceSetUser(account, "82", "1012345678", verified.signature, did, "Phone") { done(it) } }.isSuccess())
        assertTrue(answer { done -> DeviceManagementNetwork.deviceAdd(account, verified.signature, "tab-1", "Tablet") { done(it) } }.isSuccess())
        assertEquals(mapOf(did to "Phone", "tab-1" to "Tablet"), devices!!.mapValues { it.value.name })
        assertEquals("1012345678", DeviceManagement.users.getValue(player.playerId).phoneNumber)
        // deviceDeleteUser removes the whole user, so the device map reads null.
        assertTrue(answer { done -> DeviceManagementNetwork.deviceDeleteUser(account, verified.signature) { done(it) } }.isSuccess())
        assertNull(devices)
    }
}
