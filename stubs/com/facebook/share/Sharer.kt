// Stand-in for the Facebook SDK's sharing (not served here): the share result type.
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
