package io.github.lantevik.cardeck.launcher

/** 卡片手势的处理结果。 */
enum class CardGesture {
    /** 不是卡片手势：交由普通分发。 */
    NOT_HANDLED,
    /** 是卡片手势并已处理：消费。 */
    CONSUME,
    /** 判定为一次轻点。 */
    TAP,
}
