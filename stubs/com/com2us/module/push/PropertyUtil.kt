// Stand-in for the v1 push module's property store (a legacy module this project does not have): reads the v1
// file "Push.props" (java.util.Properties) from the app's files folder.
package com.com2us.module.push

import android.content.Context
import java.io.File
import java.util.Properties

object PropertyUtil {
    private var context: Context? = null
    private val properties = Properties()

    fun getInstance(context: Context): PropertyUtil {
        this.context = context
        return this
    }

    fun loadProperty() {
        properties.clear()
        val file = File(context?.filesDir ?: return, "Push.props")
        if (file.isFile) file.inputStream().use { properties.load(it) }
    }

    fun getProperty(key: String): String? = properties.getProperty(key)
}
