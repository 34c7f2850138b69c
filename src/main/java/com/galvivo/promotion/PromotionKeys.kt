/*
 * Holds string keys that share a "promotion." prefix. They name per-type request timestamps, the
 * download info version, a companion-sent flag, the video promotion id and start time, the news
 * menu click time and the offerwall state.
 */
package com.galvivo.promotion

object PromotionKeys {
    val TIME_REQUESTED_FULLBANNER: String = "promotion.time_requested_fullbanner"
    val TIME_REQUESTED_MAINPAGE: String = "promotion.time_requested_mainpage"
    /**
     * The key string ends in "new", not "news", so callers should use this constant rather than
     * build the string from its name.
     */
    val TIME_REQUESTED_NEWS: String = "promotion.time_requested_new"
    val TIME_REQUESTED_NOTICE: String = "promotion.time_requested_notice"
    val TIME_REQUESTED_CUSTOMVIEW: String = "promotion.time_requested_customview"
    val TIME_REQUESTED_CUSTOMBOARD: String = "promotion.time_requested_customboard"
    val DOWNLOAD_INFO_VERSION: String = "promotion.download_info_version"
    val IS_COMPANION_SENDED: String = "promotion.is_companion_sended"
    val VIDEO_PROMOTION_PID: String = "promotion.video_promotion_pid"
    val VIDEO_PROMOTION_START_AT: String = "promotion.video_promotion_start_at"
    val NEWS_MENU_CLICKED_TIME: String = "promotion.menu_clicked_time"
    val TIME_REQUESTED_CUSTOM: String = "promotion.time_requested_custom"
    val OFFERWALL_STATE: String = "promotion.offerwall_state"
}
