/*
 * Shared string keys for stored flags and counters, analytics event names, and a purchase product
 * id. Each is a const val, so the compiler copies its value into every place that uses it.
 */
package com.lanralix.android.chinese.writing.common

object Constants {

    const val CONSTANT_FILE_NAME = "chinese-writing"
    /**
     * Keys for stored true/false flags.
     */
    const val IS_SIMPLE = "is_simple"
    const val IS_VIP = "is_vip"

    /**
     * Event names for the steps of the remove-ads flow: start, success and failure.
     */
    const val EVENT_REMOVE_ADS_SUCCESS = "event_remove_ads_success"
    const val EVENT_REMOVE_ADS = "event_remove_ads"
    const val EVENT_REMOVE_ADS_FAILURE = "event_remove_ads_failure"

    /**
     * Key for a stored search counter.
     */
    const val SEARCH_EVENT_COUNT = "writing_search_event_count"

    // 展示笔顺
    const val WRITING_SHOW_STROKE = "writing_show_stroke"
    // 展示下一笔
    const val WRITING_NEXT_STROKE = "writing_next_stroke"
    // 回到上一笔
    const val WRITING_PREVIOUS_STROKE = "writing_previous_stroke"
    // 播放音频
    const val WRITING_PLAY_AUDIO = "writing_play_audio"
    // 开始仿写
    const val WRITING_START_SIMULATE_STROKE = "writing_start_simulate_stroke"
    // 开始练习
    const val WRITING_START_EXERCISE_STROKE = "writing_start_exercise_stroke"
    // 仿写成功
    const val WRITING_SIMULATE_SUCCESS = "writing_simulate_success"
    // 反馈事件
    const val EVENT_WRITING_FEEDBACK = "writing_feedback"
    // 去评价
    const val EVENT_WRITING_RATEUS = "writing_rateus"
    // 收藏
    const val EVENT_WRITING_FAVOURITE = "writing_favourite"
    // 分享
    const val EVENT_WRITING_TELL_FRIEND = "writing_tell_friend"
    // 更多应用
    const val EVENT_MORE_APP = "writing_more_app"

    // 内购商品
    const val WRITING_BUY_4_99 = "com.lanralix.android.chinese.writing.2.99"

    // 统计启动次数
    const val START_COUNT = "writing_start_count"

    // 记录是否已经评价
    const val IS_RATING = "is_rating"
}
