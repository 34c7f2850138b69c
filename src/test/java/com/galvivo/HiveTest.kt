package com.galvivo

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.galvivo.standalone.HiveLifecycle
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
        // Reset after start so that no state left by an earlier test in this JVM reaches this one.
        StandInServer.reset()
        // This runs last because creating the providers starts the SDK, and the server must be
        // answering by then.
        startManifestProviders()
    }

    /** The part of Android's process start that Robolectric leaves out: the manifest's providers. */
    private fun startManifestProviders() {
        // A new process has no listeners yet; the SDK's objects outlive a test in this JVM.
        HiveLifecycle.unregisterActivityLifecycleListeners(HiveSdkLifecycle)
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // The list is null when the manifest declares no providers, and then nothing is created.
        info.providers?.forEach { provider ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(provider.name) as Class<ContentProvider>
            // The manifest's ProviderInfo is passed so that the provider is created with its
            // declared authority.
            Robolectric.buildContentProvider(type).create(provider)
        }
    }

    /** The game's AuthV4.setup from a fresh start; answers the device id setup reports. */
    fun authSetup(): String? {
        // The reset makes setup run as it would after a fresh start, even if an earlier test
        // already set up.
        AuthV4.reset()
        var answer: Pair<ResultAPI?, String?>? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI?, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                answer = result to did
            }
        })
        awaitMain { answer != null }
        check(answer!!.first?.isSuccess == true) { "setup failed: ${answer!!.first}" }
        return answer!!.second
    }

    /** The game's sign-in as a guest after [authSetup]; answers the player. */
    fun signInGuest(): AuthV4.PlayerInfo {
        var player: AuthV4.PlayerInfo? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI?, playerInfo: AuthV4.PlayerInfo?) {
                // A failed sign-in throws here on the main looper, so the test fails inside
                // awaitMain instead of timing out.
                check(result?.isSuccess == true) { "sign-in failed: $result" }
                player = playerInfo
            }
        })
        awaitMain { player != null }
        return player!!
    }

    /** Runs the main looper until [done] holds (the SDK answers on the main thread), for at most 10 s. */
    fun awaitMain(done: () -> Boolean) {
        // The deadline uses wall-clock time, because idle() does not advance it.
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives work off the main thread time to post its answer before the next
            // idle().
            Thread.sleep(5)
        }
    }
}
