package com.prilerex.hivecore

import android.content.Context

/**
 * property manager Class
 *
 * @see Property
 */
object PropertyManager {

    /**
     * One Property is kept per fileName, so every caller asking for the same file shares one map.
     */
    private val propertyMap: MutableMap<String, Property> = mutableMapOf() // fileName, property

    /**
     * get Property, creating it if it does not exist yet.
     */
    fun getInstance(fileName: String): Property {
        var property = propertyMap[fileName]
        if (property == null) {
            property =  Property(fileName)
            propertyMap[fileName] = property
        }

        return property
    }

    /**
     *  set app context and return the Property.
     *  @param context application context
     */
    fun getInstance(context: Context, fileName: String) : Property {
        // check and set application context
        HiveCoreInitProvider.initContext = context.applicationContext
        // The context must be set before the first Property is constructed, because construction
        // reads filesDir from it.
        return getInstance(fileName)
    }
}
