package com.galvivo

/** Facebook's social types the SDK hands to its Facebook implementation. */
object SocialFacebook {
    /** A message or an invitation: who receives it, the dialog's title, the text and the data it carries. */
    class SocialFacebookMessage() {
        /**
         * null means no recipients are set; the strings start empty, never null.
         */
        var recipients: Array<String>? = null
        var data: String = ""
        var dialogTitle: String = ""
        var message: String = ""
    }
}
