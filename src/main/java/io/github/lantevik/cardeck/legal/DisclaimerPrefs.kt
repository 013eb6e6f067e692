/*
 * Persists the accepted disclaimer version as an int in private shared preferences. A missing key
 * reads as 0, so a fresh install or a reset falls below CURRENT_VERSION 2 and the dialog must be
 * shown. accept stores CURRENT_VERSION, which satisfies the check until that constant is raised.
 */
package io.github.lantevik.cardeck.legal

import android.content.Context

/**
 * 启动声明的接受状态持久化。按**版本达标**判定：已接受版本 ≥ [CURRENT_VERSION] 即视为已声明。
 */
object DisclaimerPrefs {
  private const val PREFS = "disclaimer"
  private const val KEY_ACCEPTED_VERSION = "accepted_version"

  /** 当前声明版本；递增后旧的接受记录即不再达标。 */
  const val CURRENT_VERSION = 2

  fun acceptedVersion(context: Context): Int =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getInt(KEY_ACCEPTED_VERSION, 0)

  /** 是否已接受当前版本（决定启动时是否弹强制阅读）。 */
  fun hasAcceptedCurrent(context: Context): Boolean =
    acceptedVersion(context) >= CURRENT_VERSION

  fun accept(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putInt(KEY_ACCEPTED_VERSION, CURRENT_VERSION).apply()
  }

  /** 清除接受记录。 */
  fun reset(context: Context) {
    // The key is removed rather than set to 0, and the read default makes the two equivalent.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .remove(KEY_ACCEPTED_VERSION).apply()
  }
}
