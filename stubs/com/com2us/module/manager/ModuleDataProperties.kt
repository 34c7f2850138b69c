// Stand-in for the v1 module manager's property store (a legacy module this project does not have): reads the
// v1 file "ModuleData.props" (java.util.Properties) from the app's files folder, for the v1 data migration.
package com.com2us.module.manager

import android.content.Context
import java.io.File
import java.util.Properties

object ModuleDataProperties {
    private var context: Context? = null
    private val properties = Properties()

    fun setContext(context: Context) {
        this.context = context
    }

    fun loadProperties() {
        properties.clear()
        val file = File(context?.filesDir ?: return, "ModuleData.props")
        if (file.isFile) file.inputStream().use { properties.load(it) }
    }

    fun getProperty(key: String): String = properties.getProperty(key) ?: ""
}
