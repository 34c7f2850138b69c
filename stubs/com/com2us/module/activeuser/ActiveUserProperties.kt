// Stand-in for the v1 active-user module's property store (a legacy module this project does not have): reads the
// v1 files "ActiveUser.props" and "ActiveUserDID.props" (java.util.Properties) from the app's files folder.
package com.com2us.module.activeuser

import android.content.Context
import java.io.File
import java.util.Properties

object ActiveUserProperties {
    private val properties = Properties()

    private fun load(context: Context, name: String): Properties = Properties().also { props ->
        val file = File(context.filesDir, name)
        if (file.isFile) file.inputStream().use { props.load(it) }
    }

    fun loadProperties(context: Context) {
        properties.clear()
        properties.putAll(load(context, "ActiveUser.props"))
    }

    fun getProperty(key: String): String? = properties.getProperty(key)

    fun getDIDProperty(context: Context, key: String): String? = load(context, "ActiveUserDID.props").getProperty(key)
}
