/*
 * Drives the Push API with ADM as the remote channel, checking results on Robolectric's
 * AlarmManager and NotificationManager shadows: token registration at setup, the remote agreement
 * and its age gate, scheduling, firing and cancelling local pushes, foreground display settings
 * with a tapped notification's open report, and migration of v1 push values. Most tests start with
 * gameStartsAndSetsUp, which gives the SDK an Activity context and a new device id, then read what
 * standin.Push holds under keys of the form "device:<did>" or "player:<vid>". Tests that change
 * foreground settings set both flags back to shown in finally, since the settings outlive a test.
 */
package com.galvivo.push

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.galvivo.Configuration
import com.galvivo.example.GameActivity
import com.galvivo.HiveTest
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.standalone.HiveLifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : HiveTest() {
    /**
     * These getters look everything up on each use, so the shadows always belong to the current
     * test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The game's Activity starts and hands the SDK its context; then AuthV4 finishes setup with a new device id. */
    private fun gameStartsAndSetsUp(): String {
        // The application context is set first and then replaced by a started Activity, as a game
        // does on launch.
        Configuration.context = app
        Configuration.context = Robolectric.buildActivity(Activity::class.java).setup().get()
        Property.INSTANCE.removeValue(AuthV4Keys.DID) // a new install: the server issues a new device id
        // Returns the device id authSetup obtained; the !! expects setup to succeed.
        return authSetup()!!
    }

    private fun remotePush(): Pair<ResultAPI, Push.RemotePush?> {
        var answer: Pair<ResultAPI, Push.RemotePush?>? = null
        Push.getRemotePush(object : Push.RemotePushListener {
            override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) { answer = result to remotePush }
        })
        awaitMain { answer != null }
        return answer!!
    }

    /**
     * Unlike the other helpers this doesn't wait: it returns whatever the listener stored before
     * the call returned, so null means no callback yet. With set given it writes the settings,
     * otherwise it reads them.
     */
    private fun foregroundPush(set: Push.PushSetting? = null): Push.PushSetting? {
        var answer: Push.PushSetting? = null
        val listener = object : Push.PushSettingListener {
            override fun onPushSetting(result: ResultAPI, setting: Push.PushSetting?) { answer = setting }
        }
        if (set != null) Push.setForegroundPush(set, listener) else Push.getForegroundPush(listener)
        return answer
    }

    private fun registerLocal(push: Push.LocalPush?): Pair<ResultAPI, Push.LocalPush?> {
        var answer: Pair<ResultAPI, Push.LocalPush?>? = null
        Push.registerLocalPush(push, object : Push.LocalPushListener {
            override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush?) { answer = result to localPush }
        })
        awaitMain { answer != null }
        return answer!!
    }

    /**
     * Reads the noticeId extra of each scheduled alarm's PendingIntent, with 0 where it is
     * missing, as a set so order doesn't matter.
     */
    private fun scheduledNoticeIds() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra("noticeId", 0) }.toSet()

    /** ADM delivers a message the push server sent. */
    private fun admMessage(pushId: Int) {
        // The broadcast names the app's package so only its own receiver gets it; idling the main
        // looper lets the receiver finish before the test checks notifications.
        app.sendBroadcast(Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("push_id", pushId.toString()).putExtra("title", "Event").putExtra("msg", "A new event started"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun `setup registers the ADM registration id with the server for the device`() {
        val did = gameStartsAndSetsUp()
        // ADM registration runs asynchronously, so the test waits until the server holds a token
        // for this device.
        awaitMain { standin.Push.entries["device:$did"]?.tokens?.get("ADM") != null }
        val token = standin.Push.entries["device:$did"]!!.tokens["ADM"]
        assertTrue(token!!.startsWith("amzn1.adm-registration"))
        // The same registration id is kept locally under PushKeys.REGID_AMAZON.
        assertEquals(token, Property.INSTANCE.getValue(PushKeys.REGID_AMAZON))
    }

    @Test
    fun `setRemotePush stores and sends the player's agreement, getRemotePush returns it, and the age gate refuses`() {
        gameStartsAndSetsUp()
        val vid = signInGuest().playerId.toString()
        try {
            var set: ResultAPI? = null
            // RemotePush(true, false) agrees to notices and refuses night pushes; the callback
            // must run before setRemotePush returns, which the unguarded set!! relies on.
            Push.setRemotePush(Push.RemotePush(true, false), object : Push.RemotePushListener {
                override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) { set = result }
            })
            assertTrue(set!!.isSuccess)
            // The agreement is stored under the signed-in player's key, together with the ADM
            // token.
            awaitMain { standin.Push.entries["player:$vid"]?.let { it.notice == true && it.night == false && it.tokens["ADM"] != null } == true }
            val (result, push) = remotePush()
            assertTrue(result.isSuccess)
            assertTrue(push!!.isAgreeNotice)
            assertFalse(push.isAgreeNight)

            // With the under-13 age gate on, getRemotePush refuses with PushAgeGateUnder13; the
            // gate and the sign-in are undone in finally.
            Configuration.setAgeGateU13(true)
            assertEquals(ResultAPI.Code.PushAgeGateUnder13, remotePush().first.code)
        } finally {
            Configuration.setAgeGateU13(false)
            HiveLifecycle.onSignOut()
        }
    }

    @Test
    fun `a registered local push shows its notification when the alarm fires`() {
        gameStartsAndSetsUp()
        // A 60-second local push: its single alarm must trigger 50 to 60 seconds from now, the
        // slack covering time spent before the check.
        val (result, push) = registerLocal(Push.LocalPush(7001, "Energy", "Your energy is full", 60))
        assertTrue(result.isSuccess)
        assertEquals(7001, push!!.noticeId)
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 50_000..60_000)
        // Firing the alarm posts a notification whose id is the noticeId and whose text is the
        // message.
        alarms.fireAlarm(alarm)
        awaitMain { notifications.getNotification(7001) != null }
        assertEquals("Your energy is full", notifications.getNotification(7001).extras.getString("android.text"))
    }

    @Test
    fun `local pushes are cancelled one, several or all at once, and a missing local push is an invalid parameter`() {
        // After setup, four local pushes with ids 1 to 4 are registered 600 seconds out, so none
        // fire during the test.
        gameStartsAndSetsUp()
        (1..4).forEach { assertTrue(registerLocal(Push.LocalPush(it, "t$it", "m$it", 600)).first.isSuccess) }
        // Cancelling 1 alone, then 2 and 3 as a list, must leave only 4's alarm.
        Push.unregisterLocalPush(1)
        Push.unregisterLocalPushes(arrayListOf(2, 3))
        awaitMain { scheduledNoticeIds() == setOf(4) }
        Push.unregisterAllLocalPush()
        awaitMain { alarms.scheduledAlarms.isEmpty() }

        // A null LocalPush is refused with PushInvalidParamLocalPush and no push in the answer.
        val (invalid, push) = registerLocal(null)
        assertEquals(ResultAPI.Code.PushInvalidParamLocalPush, invalid.code)
        assertNull(push)
    }

    @Test
    fun `while the game runs, pushes show as the foreground settings say, and a tapped one reports its open`() {
        gameStartsAndSetsUp()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup()
        // The game's manifest names its Activity as the launcher, which a notification opens.
        val launcher = ComponentName(app, GameActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        try {
            // PushSetting(false, true) hides remote pushes and shows local ones while the game
            // runs; the setter answers the stored setting.
            val set = foregroundPush(Push.PushSetting(false, true))!!
            assertFalse(set.isRemotePushEnabledWhileRunning)
            assertTrue(foregroundPush()!!.isLocalPushEnabledWhileRunning)

            // With remote display off an ADM message posts nothing, yet a local push with delay 0
            // still shows once its alarm fires.
            admMessage(501)
            assertNull(notifications.getNotification(501))
            registerLocal(Push.LocalPush(7101, "Local", "shown while running", 0))
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            awaitMain { notifications.getNotification(7101) != null }

            // Once remote pushes are shown again, the message appears, and handing its content
            // intent to the running GameActivity reports an open for push_id 502.
            foregroundPush(Push.PushSetting(true, true))
            admMessage(502)
            assertEquals("A new event started", notifications.getNotification(502).extras.getString("android.text"))
            game.newIntent(shadowOf(notifications.getNotification(502).contentIntent).savedIntent)
            awaitMain { standin.Push.opens.any { it.optInt("push_id") == 502 } }
        } finally {
            foregroundPush(Push.PushSetting(true, true))
        }
    }

    @Test
    fun `a v1 install's push settings and ADM id migrate and are what Push answers`() {
        Configuration.context = app
        Configuration.context = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A v1 install: no migration yet, no v4 push values.
        Property.INSTANCE.removeValue(AuthKeys.MIGRATION_COMPLETION)
        listOf(PushKeys.IS_AGREE_NOTICE, PushKeys.IS_AGREE_NIGHT, PushKeys.REGID_AMAZON).forEach { Property.INSTANCE.removeValue(it) }
        // The v1 file holds both agreements and an ADM id; its operation flags decide the
        // foreground setting checked at the end, remote shown and local hidden.
        File(app.filesDir, "Push.props").writeText(
            "isPush=1\nisAgreeNotice=1\nisAgreeNight=1\nisOperation=false\nisGCMOperation=true\nAmazonPushRegId=amzn1.v1-id\n")
        try {
            // Migration runs before setup, so setup registers the migrated ADM id rather than a
            // new one.
            assertTrue(Configuration.migrateSdkv1PropData())
            val did = authSetup()!!

            awaitMain { standin.Push.entries["device:$did"]?.tokens?.get("ADM") == "amzn1.v1-id" }
            // The agreement comes from the migrated values; Push never asks the server's agreement
            // endpoint.
            assertTrue(standin.StandInServer.calls.none { it.path == "/push/agreement/info" })
            val push = remotePush().second!!
            assertTrue(push.isAgreeNotice && push.isAgreeNight)
            val setting = foregroundPush()!!
            assertTrue(setting.isRemotePushEnabledWhileRunning)
            assertFalse(setting.isLocalPushEnabledWhileRunning)
        } finally {
            foregroundPush(Push.PushSetting(true, true))
        }
    }
}
