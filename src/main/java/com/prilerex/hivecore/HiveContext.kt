package com.prilerex.hivecore

import android.content.Context
import java.util.Locale

/**
 * A context whose resources follow the game's language rather than the device's.
 */
object HiveContext {
    private var language: String? = null
    private var localized: Context? = null

    val resourceContext: Context
        get() = localized ?: HiveCoreInitProvider.initContext

    @Synchronized
    fun updateLocale(gameLanguage: String) {
        // Asking again for the same language keeps the built context.
        if (gameLanguage == language && localized != null) return
        language = gameLanguage
        localized = inLanguage(HiveCoreInitProvider.initContext, gameLanguage)
    }

    /** [base] with its resources in [gameLanguage]; [base] itself when no language is set. */
    fun inLanguage(base: Context, gameLanguage: String): Context = if (gameLanguage.isBlank()) base else {
        val config = android.content.res.Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(gameLanguage))
        base.createConfigurationContext(config)
    }
}
