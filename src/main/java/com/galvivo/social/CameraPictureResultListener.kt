package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/** Hands a camera picture to the inquiry page of [dialog] through its getPictureCallback. */
class CameraPictureResultListener(private val dialog: AuthV4SocialDialog) : HivePicture.HivePictureResultListener {
    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
        if (result.isSuccess() && !base64encodeString.isNullOrBlank()) {
            // NO_WRAP Base64 has no quotes or line breaks, so it can sit inside the single-quoted
            // JavaScript argument.
            dialog.loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
        } else {
            LoggerImpl.d("AuthV4SocialDialog camera picture failed: $result")
        }
    }
}
