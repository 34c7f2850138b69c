// Stand-in for the vendored YouTube IFrame player: the IFrame player's parameters (see ../PlayerConstants.kt).
package com.prilerex.androidyoutubeplayer.player.options

import org.json.JSONObject

/** The `playerVars` the IFrame player is created with. */
class IFramePlayerOptions private constructor(private val playerOptions: JSONObject) {
    /** The value given for [key], or null. */
    fun getString(key: String): String? = if (playerOptions.has(key)) playerOptions.optString(key) else null

    override fun toString(): String = playerOptions.toString()

    class Builder {
        private val builderOptions = JSONObject()

        init {
            addInt("autoplay", 0)
            addInt("controls", 0)
            addInt("enablejsapi", 1)
            addInt("fs", 0)
            addInt("rel", 0)
        }

        /** A null value removes the key. */
        fun addString(key: String, value: String?): Builder = apply {
            if (value == null) builderOptions.remove(key) else builderOptions.put(key, value)
        }

        fun addInt(key: String, value: Int): Builder = apply { builderOptions.put(key, value) }

        fun build(): IFramePlayerOptions = IFramePlayerOptions(JSONObject(builderOptions.toString()))
    }
}
