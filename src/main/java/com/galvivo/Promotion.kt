package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.promotion.PromotionImpl

/**
 * The public entry point of Promotion. Each call writes a "called" log, hands the work to PromotionImpl and then
 * writes a "return" log; results arrive through the listener on the main thread.
 */
public object Promotion {
    /**
     * This is "Promotion", the object's simple name, and it tags every called and return log
     * below.
     */
    val TAG: String = Promotion::class.java.simpleName

    /** The kinds of promotion pages the server lists; [value] is the list's "type". */
    enum class PromotionType(val value: String) {
        NEWS("news"),
        NOTICE("notice"),
        SPOT("spot"),
        BANNER("banner"),
    }

    /** What happened to a promotion screen. */
    enum class PromotionViewResultType {
        /** The screen is shown. */
        OPENED,
        /** The screen closed (or there was nothing to show); the game goes on. */
        CLOSED,
        /** The player chose to leave the game in the exit popup. */
        EXIT,
        /** A video promotion started playing. */
        START_PLAYBACK,
        /** The video promotion ended or was closed. */
        FINISH_PLAYBACK,
    }

    interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
    }

    /**
     * 프로모션 웹뷰(뉴스, 공지, 배너)를 보여주는 API
     *
     * @param promotionType 보여줄 프로모션 종류
     * @param isForced      게임이 직접 연 경우 true: "오늘 보지 않기"를 무시하고 보여준다
     * @param listener      결과 리턴을 받을 리스너
     */
    fun showPromotion(promotionType: PromotionType, isForced: Boolean, listener: PromotionViewListener?) {
        // The listener is logged by its toString, so a null listener shows as "null".
        LoggerImpl.apiCalledLog(TAG, "promotionType = $promotionType, isForced = $isForced, listener = $listener")
        PromotionImpl.showPromotion(promotionType, isForced, listener)
        // The return log is written as soon as PromotionImpl returns, which can be before the
        // screen's result reaches the listener.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 게임 종료 팝업(더 많은 게임 안내)을 보여주는 API
     */
    fun showExit(listener: PromotionViewListener?) {
        // Only the listener is logged; the exit popup takes no other input.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PromotionImpl.showExit(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 리뷰 유도 팝업을 보여주는 API
     */
    fun showReview(listener: PromotionViewListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PromotionImpl.showReview(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
