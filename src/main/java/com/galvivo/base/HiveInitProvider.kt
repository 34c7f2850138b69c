/*
 * Runs one-time startup wiring when the provider is created. It sets the SDK version, registers
 * the shared lifecycle object with both the activity and lifecycle listener lists, and registers
 * the built-in social providers. It also prepares CookieSyncManager and configures the global
 * image loader singleton. Steps that need a context are skipped when getContext() is null, but the
 * image loader is still built with whatever getContext() returns.
 */
package com.galvivo.base

import android.os.Build
import android.util.Log
import android.webkit.CookieSyncManager
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.SocialV4
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.social.provider.SocialV4ProviderFacebook
import com.galvivo.social.provider.SocialV4ProviderGoogle
import com.galvivo.standalone.HiveLifecycle
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

class HiveInitProvider : HiveCoreInitProvider() {
    private val TAG = HiveInitProvider::class.java.simpleName

    override fun onCreate(): Boolean {
        super.onCreate()
        Configuration.setSdkVersion("4.15.5.1")
        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
        // The social providers built into the app register themselves, as provider modules do.
        SocialV4ProviderAdapter.setExtSocialV4Provider(SocialV4.ProviderType.FACEBOOK, SocialV4ProviderFacebook)
        SocialV4ProviderAdapter.setExtSocialV4Provider(SocialV4.ProviderType.GOOGLE, SocialV4ProviderGoogle)
        // The hub's web dialogs sync their cookies through CookieSyncManager, which must exist first.
        getContext()?.let { CookieSyncManager.createInstance(it) }
        getContext()?.let { context ->
            Log.i(TAG, "$TAG  initialization successful")
            // Before Lollipop, Google Play services is asked to update the device's security
            // provider. Any failure is ignored so that startup continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ProviderInstaller.installIfNeeded(context)
                } catch (e: Exception) {
                }
            }
        }
        val config = ImageLoaderConfiguration.Builder(getContext())
        // The values are a worker priority of 3 (NORM_PRIORITY 5 minus 2), one cached size per
        // image in memory, and MD5-derived disk file names. The disk cache is capped at 83,886,080
        // bytes, and tasks run first in, first out.
        config.threadPriority(Thread.NORM_PRIORITY - 2)
        config.denyCacheImageMultipleSizesInMemory()
        config.diskCacheFileNameGenerator(Md5FileNameGenerator())
        config.diskCacheSize(80 * 1024 * 1024) // 80 Mb
        config.tasksProcessingOrder(QueueProcessingType.FIFO)
        val imageLoader = ImageLoader.getInstance()
        imageLoader.init(config.build())
        // Returns false after finishing all of its setup.
        return false
    }
}
