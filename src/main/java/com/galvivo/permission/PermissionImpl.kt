package com.galvivo.permission

import com.galvivo.Permission
import com.prilerex.hivecore.Configuration.HIVELanguage

object PermissionImpl {
    fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData? = null
}
