package io.github.lantevik.cardeck.input

/**
 * 一个手指的瞬时接触状态：[slot] 为手指 slot 索引，[xPixels]/[yPixels] 为像素坐标，
 * [down] 表示该手指是否按在屏上。
 */
data class Contact(val slot: Int, val xPixels: Int, val yPixels: Int, val down: Boolean)
