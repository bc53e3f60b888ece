/*
 * Plain data record whose id and exercise flag can change after construction.
 */
package com.lanralix.android.chinese.writing.entity

data class ChineseEntity(
    var id: Long,
    val word: String, //汉字
    val pinyin: String, //读音
    var isExercise: Boolean, //是否为必须练字
)
