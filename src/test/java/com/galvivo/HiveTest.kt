package com.galvivo

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Starts the SDK as Android does: Robolectric creates the application, and, as Android's process start does, each
 * provider the manifest declares (HiveInitProvider) is created. The stand-in server answers the SDK's calls.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HiveTest {
    @Before
    fun startSdk() {
        StandInServer.start()
        StandInServer.reset()
        startManifestProviders()
    }

    /** The part of Android's process start that Robolectric leaves out: the manifest's providers. */
    private fun startManifestProviders() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach { provider ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(provider)
        }
    }

    /** Runs the main looper until [done] holds (the SDK answers on the main thread), for at most 10 s. */
    fun awaitMain(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
