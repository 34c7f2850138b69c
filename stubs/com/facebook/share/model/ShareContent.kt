// Stand-in for the Facebook SDK's sharing (not served here): the contents a share or game request dialog shows.
package com.facebook.share.model

import android.graphics.Bitmap
import android.net.Uri

/**
 * Each content keeps only a few of the SDK's fields: ShareContent has no hashtag, ref or people
 * ids, and a photo holds only a bitmap, with no caption or image URL.
 */
abstract class ShareContent

class SharePhoto private constructor(val bitmap: Bitmap?) {
    class Builder {
        private var bitmap: Bitmap? = null
        fun setBitmap(bitmap: Bitmap?): Builder = apply { this.bitmap = bitmap }
        fun build(): SharePhoto = SharePhoto(bitmap)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>) : ShareContent() {
    class Builder {
        private val photos = mutableListOf<SharePhoto>()
        fun addPhoto(photo: SharePhoto?): Builder = apply { photo?.let { photos.add(it) } }
        fun build(): SharePhotoContent = SharePhotoContent(photos.toList())
    }
}

class ShareLinkContent private constructor(val contentUrl: Uri?) : ShareContent() {
    class Builder {
        private var contentUrl: Uri? = null
        fun setContentUrl(url: Uri?): Builder = apply { contentUrl = url }
        fun build(): ShareLinkContent = ShareLinkContent(contentUrl)
    }
}

class GameRequestContent private constructor(
    val message: String?, val title: String?, val data: String?, val recipients: List<String>?
) {
    class Builder {
        private var message: String? = null
        private var title: String? = null
        private var data: String? = null
        private var recipients: List<String>? = null
        fun setMessage(message: String?): Builder = apply { this.message = message }
        fun setTitle(title: String?): Builder = apply { this.title = title }
        fun setData(data: String?): Builder = apply { this.data = data }
        fun setRecipients(recipients: List<String>?): Builder = apply { this.recipients = recipients }
        fun build(): GameRequestContent = GameRequestContent(message, title, data, recipients)
    }
}
