// Stand-in for the Facebook SDK (not served here): its error type.
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
