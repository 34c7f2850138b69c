/*
 * Checks the SDK's start-up state after HiveTest has started it: the hive_config values
 * Configuration reads back, how values set at run time replace them, parsing a substituted
 * hive_config and the game's argument object, the file store, the kept account, the log listener
 * and the migration of v1 property files. Configuration, ConfigurationImpl and the stores are
 * shared by every test in the JVM. Tests that change them put the shipped values back in finally
 * blocks, so later tests see the same start.
 */
package com.galvivo

import android.content.ContextWrapper
import android.content.res.Resources
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleConst
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.PropertyManager
import java.io.File
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : HiveTest() {
    @Test
    fun `hive_config values are read back through Configuration, and a set value wins`() {
        // These are the values the app's hive_config gives at start, so a change to that resource
        // must change these expectations.
        assertEquals("com.galvivo.sample.android.global.normal", Configuration.appId)
        assertEquals(ZoneType.SANDBOX, Configuration.zone)
        assertEquals(8, Configuration.httpConnectTimeout)
        assertEquals(com.galvivo.ui.Configuration.HiveOrientation.ALL, Configuration.hiveOrientation)
        val map = Configuration.toMap()
        assertEquals(listOf("email", "public_profile"), map["facebookPermissions"])
        assertEquals(mapOf(Configuration.HIVEPermissionType.SDWRITE to true), map["permissions"])

        // Setting company after start must show in toMap at once, so toMap reads the current value
        // and not one taken when the file was parsed.
        Configuration.company = "C2S-test"
        assertEquals("C2S-test", Configuration.toMap()["company"])
        // A key set through the facade lands in hivecore's Configuration.keys under the same name,
        // adjustKey.
        Configuration.setConfigurations(Configuration.HiveConfigType.adjustKey, "adjust-key")
        assertEquals("adjust-key", com.prilerex.hivecore.Configuration.keys["adjustKey"])
        assertEquals("4.15.5.1", Configuration.getModuleVersion(ModuleConst.ModuleVersion.CORE))
        assertTrue(Configuration.referenceSDKVersion.contains("Adjust SDK = android4.32.0"))
    }

    @Test
    fun `a hive_config's ageGateU13 and its one tracker are read`() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val xml = """<properties><appId>${Configuration.appId}</appId><zone>sandbox</zone><ageGateU13>true</ageGateU13>
            <trackers><tracker name="adjust" key="adjust-key"/></trackers></properties>"""
        // Every openRawResource answers the XML above, whatever id is asked for, so
        // parseXmlConfigurationFile reads this text instead of the shipped resource.
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int): InputStream = xml.byteInputStream()
        }
        val before = Configuration.context
        Configuration.context = object : ContextWrapper(app) { override fun getResources() = resources }
        try {
            assertTrue(ConfigurationImpl.parseXmlConfigurationFile())
            assertTrue(Configuration.getAgeGateU13())
            // Attributes of a tracker element come back with an @ prefix under the tracker's name,
            // so key="adjust-key" on tracker adjust is read as adjust's @key.
            assertEquals("adjust-key", ConfigurationImpl.providersFromHiveConfig.getJSONObject("adjust").getString("@key"))
        } finally {
            // Restoring the context and parsing again brings the shipped values back; trackers is
            // also set back to an empty array.
            Configuration.context = before
            ConfigurationImpl.parseXmlConfigurationFile()
            ConfigurationImpl.trackers = JSONArray()
        }
    }

    @Test
    fun `the game's permissionWriteExternalStorage argument sets the permissions`() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        try {
            assertTrue(ConfigurationImpl.parseArgConfigurationData(app, JSONObject().put("permissionWriteExternalStorage", false)))
            // toString makes the check pass whether the map holds false as a Boolean or as a
            // String.
            assertEquals("false", (Configuration.toMap()["permissions"] as Map<*, *>)[HIVEPermissionType.SDWRITE].toString())
        } finally {
            // Puts SDWRITE back to true, which the first test expects from the shipped config.
            ConfigurationImpl.setPermissions(mapOf(HIVEPermissionType.SDWRITE to true))
        }
    }

    @Test
    fun `a stored value is read back after the store is reopened`() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val store = PropertyManager.getInstance(context, "reopen_test.dat")
        store["test.key"] = "kept"
        assertTrue(store.write())
        // PropertyManager keeps its files under a hive folder in filesDir, as this path shows.
        val file = File(context.filesDir, "hive/reopen_test.dat")
        // Reading as ISO-8859-1 maps each byte to one char, so any plain copy of kept in the file
        // would be found; the file must not hold the value as text.
        assertFalse(file.readBytes().toString(Charsets.ISO_8859_1).contains("kept"))
        // A fresh hivecore Property on the same file name must read back what the manager wrote.
        assertEquals("kept", com.prilerex.hivecore.Property("reopen_test.dat")["test.key"])
    }

    @Test
    fun `the signed-in account is kept across a restart and dropped on sign-out`() {
        HiveLifecycle.onSignIn(HiveLifecycle.HiveAccount().apply { vid = "1001"; did = "d-1"; accessToken = "t" })
        val restored = HiveLifecycle.getRecentHiveAccount()
        assertNotNull(restored)
        assertEquals("1001", restored!!.vid)
        // Sign-out must clear both the stored account and the in-memory account's vid.
        HiveLifecycle.onSignOut()
        assertNull(HiveLifecycle.getRecentHiveAccount())
        assertNull(HiveLifecycle.account.vid)
    }

    @Test
    fun `a log line reaches the listener set through the facade, and none after it is removed`() {
        val lines = mutableListOf<String>()
        Logger.setLogListener { type, _, message -> lines.add("$type $message") }
        Logger.log("hello from the game")
        // any is used because the listener may hear other lines; the type prints as Info for a
        // plain log call.
        assertTrue(lines.any { it.startsWith("Info hello from the game") })
        Logger.removeLogListener()
        lines.clear()
        Logger.log("unheard")
        assertTrue(lines.isEmpty())
    }

    @Test
    fun `v1 property files migrate once into the SDK store`() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // v1 files are key=value lines; the migration changes their values, so Y and 1 come back
        // as true and 0 as false.
        File(context.filesDir, "ActiveUser.props").writeText("agreement_version=7\nsend_referrer=Y\n")
        File(context.filesDir, "Push.props").writeText("isAgreeNotice=1\nisAgreeNight=0\n")
        HiveActivity.recentActivity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        assertTrue(Configuration.migrateSdkv1PropData())
        assertEquals("7", Property.INSTANCE.getValue(com.galvivo.auth.AuthKeys.AGREEMENT_VERSION))
        assertEquals("true", Property.INSTANCE.getValue("auth.is_sent_referrer"))
        assertEquals("true", Property.INSTANCE.getValue(com.galvivo.push.PushKeys.IS_AGREE_NOTICE))
        assertEquals("false", Property.INSTANCE.getValue(com.galvivo.push.PushKeys.IS_AGREE_NIGHT))
        File(context.filesDir, "ActiveUser.props").writeText("agreement_version=8\n")
        // The second run still returns true but keeps agreement_version at 7, ignoring the changed
        // v1 file, which is what migrating once means.
        assertTrue(Configuration.migrateSdkv1PropData())
        assertFalse(Property.INSTANCE.getValue(com.galvivo.auth.AuthKeys.AGREEMENT_VERSION) == "8")
    }
}
