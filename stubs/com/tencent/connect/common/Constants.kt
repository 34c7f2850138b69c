// Stand-in for the QQ SDK's constants (the SDK cannot be had here): the login screen's request code.
package com.tencent.connect.common

object Constants {
    const val REQUEST_LOGIN = 11101
}
