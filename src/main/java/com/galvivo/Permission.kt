package com.galvivo

/** The permission notice's data: what the game asks Android for, and why, in the game's language. */
object Permission {
    enum class PermissionCategory { Contacts, Phone, Camera, Location, Storage, Microphone, Common, Other }

    /** One permission group (or the common entry) with its title and description. */
    class PermissionViewUnitData(val title: String, val contents: String, val permissionCategory: PermissionCategory) {
        override fun toString(): String = "PermissionViewUnitData { title: $title, category: $permissionCategory, contents: $contents }"
    }

    /**
     * The whole notice: its lead text, the permission groups asked for, and the common entries
     * listed apart from them.
     */
    class PermissionViewData(
        val contents: String,
        val permissions: List<PermissionViewUnitData>,
        val commons: List<PermissionViewUnitData>,
    ) {
        override fun toString(): String = "PermissionViewData { contents: $contents, permissions: $permissions, commons: $commons }"
    }

    interface PermissionViewDataListener {
        /**
         * [data] is nullable, so the listener has to check it before reading the notice.
         */
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }
}
