/*
 * Pure decision helpers for the disclaimer dialog, kept free of dialog and thread code so they can
 * be unit tested: whether Accept is enabled, which blocking hint to show, and whether launch must
 * show the dialog.
 */
package io.github.lantevik.cardeck.legal

/**
 * 声明弹窗的纯决策：对话框 / 主线程无关，便于单测。
 * 「接受」按钮启用 = 倒计时归零 **且** （内容短无需滚动 || 已滑到底）；
 * 任一未达都不可点，并显示对应拦截说明。
 */
fun canAcceptDisclaimer(
  countdownDone: Boolean,
  contentScrollable: Boolean,
  scrolledToBottom: Boolean,
): Boolean = countdownDone && (!contentScrollable || scrolledToBottom)

/**
 * 「接受」按钮被拦时的提示文案（说明差几步：倒计时、滑读）；可接受则 null。
 */
fun disclaimerBlockReason(
  countdownDone: Boolean,
  contentScrollable: Boolean,
  scrolledToBottom: Boolean,
  remainingSeconds: Int,
): String? = when {
  // This combined case must be tested first, because the next branch would otherwise hide the
  // scroll requirement. Example: 3 s left and not at the bottom gives the combined message.
  !countdownDone && contentScrollable && !scrolledToBottom ->
    "请滑动阅读至底部，并等待 $remainingSeconds 秒"
  !countdownDone -> "请等待 $remainingSeconds 秒后接受"
  contentScrollable && !scrolledToBottom -> "请滑动阅读至底部"
  else -> null
}

/** 已接受版本低于当前版本时，启动需弹出声明。 */
fun needsDisclaimerAtLaunch(
  acceptedVersion: Int,
  currentVersion: Int,
): Boolean = acceptedVersion < currentVersion
