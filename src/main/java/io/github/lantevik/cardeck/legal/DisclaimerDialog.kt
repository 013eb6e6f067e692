/*
 * Builds and shows the disclaimer dialog from an inflated layout, filling it with the sections
 * from DisclaimerContent. In acceptance mode, three triggers all call refresh, which recomputes
 * the Accept state through canAcceptDisclaimer and disclaimerBlockReason: a main-looper ticker
 * every 200 ms, the scroll listener and a post after first layout. The bottom-reached flag is one
 * shared BooleanRef, so once set by any trigger it stays set. Accepting writes DisclaimerPrefs
 * before dismissing. The dismiss listener stops the ticker and forwards onDismiss. With the
 * default deadlineAt of 0, the remaining time is already zero, so only the scroll rule applies.
 */
package io.github.lantevik.cardeck.legal

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.ui.PanelWindow
import kotlin.jvm.internal.Ref

/**
 * 启动免责声明对话框。两种模式：
 *
 *  - [requireAcceptance]=true（首次使用）：底部「接受」按钮要同时满足
 *    「倒计时归零」且「内容滑到底」（短内容自动判定已到底），否则置灰并提示剩余倒计时
 *    （按钮显示「接受（Ns）」）；「拒绝」关闭对话框并回调 [onDecline]。
 *    此模式下禁止系统返回与点到对话框外关闭。
 *  - [requireAcceptance]=false（从 App 内主界面重查）：无倒计时、无拒绝、可直接关闭；底部按钮显示「关闭」。
 *
 * 按「版本达标」持久化接受状态（见 [DisclaimerPrefs]）。内容见 [DisclaimerContent]。
 */
object DisclaimerDialog {

  /** 强制阅读倒计时时长（10 秒）。 */
  const val COUNTDOWN_MS = 10_000L
  /**
   * Passed to PanelWindow.apply once the dialog is shown.
   */
  private const val WINDOW_HEIGHT_FRACTION = 0.78f

  /**
   * @param requireAcceptance 首次：true；从 App 内重查：false。
   * @param deadlineAt 强制等待截止的 [SystemClock.elapsedRealtime] 时间戳。
   * @param onDecline 用户点「拒绝」（[requireAcceptance]=true 专用）时回调。
   * @param onDismiss 对话框关闭时（任意原因）回调。
   */
  fun show(
    activity: Activity,
    requireAcceptance: Boolean,
    deadlineAt: Long = 0L,
    onDecline: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
  ): AlertDialog {
    val view = LayoutInflater.from(activity).inflate(R.layout.dialog_disclaimer, null)
    val subtitle = view.findViewById<TextView>(R.id.disclaimerSubtitle)
    val scroll = view.findViewById<ScrollView>(R.id.disclaimerScroll)
    val sections = view.findViewById<LinearLayout>(R.id.disclaimerSections)
    val blockHint = view.findViewById<TextView>(R.id.disclaimerBlockHint)
    val btnDecline = view.findViewById<TextView>(R.id.btnDecline)
    val btnAccept = view.findViewById<TextView>(R.id.btnAccept)

    renderSections(activity, sections)

    if (requireAcceptance) {
      subtitle.text = "首次使用前请完整阅读。接受后可在主界面底部随时重看。"
    } else {
      subtitle.text = "你可以随时回来查看本声明（当前版本 v${DisclaimerPrefs.CURRENT_VERSION}）。"
      btnDecline.visibility = View.GONE // 重查模式无拒绝（按钮为「关闭」）
      btnAccept.isEnabled = true
      btnAccept.text = "关闭"
      blockHint.visibility = View.GONE
    }

    val dialog = AlertDialog.Builder(activity)
      .setView(view)
      .create()
    // When acceptance is required, back and outside taps cannot close the dialog, so only Accept
    // or Decline can end it.
    dialog.setCancelable(!requireAcceptance) // 接受模式：禁返回/点外关闭；重查模式可直接关
    dialog.setCanceledOnTouchOutside(!requireAcceptance)

    // Only acceptance mode has a handler and a ticker. In review mode both stay null, so the
    // dismiss listener has nothing to remove.
    val handler = if (requireAcceptance) Handler(Looper.getMainLooper()) else null
    var ticker: Runnable? = null
    // This is a mutable holder rather than a local var, so the scroll listener, the ticker and the
    // post all read and set the same latched value.
    val reachedBottom = Ref.BooleanRef()

    if (requireAcceptance) {
      SessionController.appendLog(
        "DISCLAIMER: 弹出强制声明（倒计时 ${COUNTDOWN_MS / 1000} 秒 + 需滑到底） remain=${(deadlineAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)}ms",
      )
      // 约 200ms 复核一次条件（既驱动倒计时按钮刷新，也兜住「未处于滚动状态却已到底」）
      ticker = object : Runnable {
        override fun run() {
          refresh(scroll, sections, reachedBottom, deadlineAt, btnAccept, blockHint)
          // The ticker reposts itself indefinitely. It stops only through removeCallbacks in the
          // dismiss listener; without that it would keep updating a closed dialog.
          handler?.postDelayed(this, 200L)
        }
      }
      handler!!.post(ticker!!)

      scroll.setOnScrollChangeListener { _, _, _, _, _ ->
        refresh(scroll, sections, reachedBottom, deadlineAt, btnAccept, blockHint)
      }
      // 首次布局后立即复核（内容不足一屏时直接可点）
      scroll.post { refresh(scroll, sections, reachedBottom, deadlineAt, btnAccept, blockHint) }

      btnAccept.setOnClickListener {
        // This checks the enabled state again, so acceptance is persisted only when refresh last
        // allowed it.
        if (!btnAccept.isEnabled) return@setOnClickListener // 条件未满足不能接受
        // Acceptance is written before dismissing, so onDismiss already sees the current version
        // as accepted. SharedPreferences apply updates memory immediately.
        DisclaimerPrefs.accept(activity)
        dialog.dismiss()
      }
      btnDecline.setOnClickListener {
        dialog.dismiss()
        onDecline?.invoke()
      }
    } else {
      btnAccept.setOnClickListener { dialog.dismiss() }
    }

    dialog.setOnDismissListener {
      // This stops the 200 ms loop. In review mode ticker is null and the step is skipped.
      ticker?.let { handler?.removeCallbacks(it) }
      onDismiss?.invoke()
    }
    dialog.setOnShowListener { PanelWindow.apply(dialog, activity, WINDOW_HEIGHT_FRACTION) }
    dialog.show()
    return dialog
  }

  /** 复核并刷新：到底判定 → 倒计时剩余 → 按钮启用/文案 → 拦截提示。 */
  private fun refresh(
    scroll: ScrollView, content: LinearLayout, bottomReached: Ref.BooleanRef,
    deadlineAt: Long, btnAccept: TextView, blockHint: TextView,
  ) {
    // Before first layout the height is 0. The content then counts as not scrollable and the
    // bottom is not latched, so Accept waits for a later refresh.
    val ready = scroll.height > 0
    // The content is scrollable only if it is taller than the padded viewport. Example: a 600 px
    // scroll with 16 px top and bottom padding leaves 568 px, so 500 px of content is not
    // scrollable.
    val contentScrollable = ready &&
      content.height > (scroll.height - scroll.paddingTop - scroll.paddingBottom).coerceAtLeast(0)
    // latching：一旦到底即使不再触发滚动事件也保持已达标
    if (ready && !scroll.canScrollVertically(1)) bottomReached.element = true

    val remainMs = (deadlineAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    // The seconds are rounded up so the label never shows 0 s while still disabled. Example: 1500
    // ms gives 2 s, and 1 ms gives 1 s.
    val remainSec = ((remainMs + 999) / 1000).toInt()
    val countdownDone = remainMs <= 0

    btnAccept.isEnabled = canAcceptDisclaimer(countdownDone, contentScrollable, bottomReached.element)
    btnAccept.text = if (countdownDone) "接受" else "接受（${remainSec}s）"
    // 哪个未达就提示哪个（倒计时主导、滑到底次之）
    val hint = disclaimerBlockReason(countdownDone, contentScrollable, bottomReached.element, remainSec)
    blockHint.text = hint ?: ""
    blockHint.visibility = if (hint == null) View.GONE else View.VISIBLE
  }

  private fun renderSections(activity: Activity, container: LinearLayout) {
    val dp = activity.resources.displayMetrics.density
    DisclaimerContent.sections.forEachIndexed { i, sec ->
      val title = TextView(activity).apply {
        text = sec.title
        setTextColor(activity.getColor(R.color.m3_primary))
        textSize = 13.5f
        setTypeface(typeface, Typeface.BOLD)
        // The first title has no top gap; each later title gets 14 dp to separate it from the
        // previous section's body.
        setPadding(0, if (i == 0) 0 else (14 * dp).toInt(), 0, (5 * dp).toInt())
      }
      container.addView(title)
      val body = TextView(activity).apply {
        text = sec.body
        setTextColor(activity.getColor(R.color.m3_on_var))
        textSize = 12.5f
        setLineSpacing(4 * dp, 1f)
        setPadding(0, 0, 0, 0)
      }
      container.addView(body, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
      ))
    }
  }
}
