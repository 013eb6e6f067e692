package io.github.lantevik.cardeck.render

/** 卡片外边距（像素）。 */
const val CARD_MARGIN_PX = 16

/** 仪表区块之间的间距（像素）。 */
const val DASH_GAP_PX = 24f

/** 仪表拖动把手的触摸范围（像素）。 */
const val DASH_HANDLE_TOUCH_PX = 60f
