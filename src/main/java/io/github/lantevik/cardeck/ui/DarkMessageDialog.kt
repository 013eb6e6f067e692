package io.github.lantevik.cardeck.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.github.lantevik.cardeck.R

/**
 * Shared message popup: a title, a scrollable body and a set of action buttons.
 *
 * Picks between two layouts internally based on how many actions were passed:
 * 1-2 -> horizontal row; 3+ -> stacked column. Callers don't choose, the action
 * count is the choice.
 */
object DarkMessageDialog {

    /** Button emphasis -> visual treatment. Use [PRIMARY] for the recommended action,
     * [DANGER] for destructive ones, [TEXT] for escape hatches like "Cancel" / "Later". */
    enum class Emphasis { PRIMARY, TEXT, DANGER }

    /**
     * With dismissOnClick false, the dialog stays open after onClick runs.
     */
    data class Action(
        val label: String,
        val emphasis: Emphasis = Emphasis.TEXT,
        val dismissOnClick: Boolean = true,
        val onClick: () -> Unit,
    )

    /**
     * Build + show a dialog.
     *
     *  - [title] / [message]: body content; long messages scroll inside `msgScroll`,
     *    which is capped at 46% of the screen height once the body exceeds it.
     *  - [actions]: 1-2 -> footer row; 3+ -> stacked column. Each action's look
     *    comes from [Action.emphasis].
     *  - [cancelable]: defaults to true; pass false for blocking confirmations.
     *  - [onCancel]: optional; called when the dialog is cancelled (only when
     *    cancelable).
     *
     * Returns the [AlertDialog] handle so callers can chain extra setups.
     */
    fun show(
        activity: Activity,
        title: String,
        message: String,
        actions: List<Action>,
        cancelable: Boolean = true,
        onCancel: (() -> Unit)? = null,
    ): AlertDialog {
        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_message, null)
        val titleView = v.findViewById<TextView>(R.id.msgTitle)
        val bodyView = v.findViewById<TextView>(R.id.msgBody)
        val scroll = v.findViewById<ScrollView>(R.id.msgScroll)
        val actionsRow = v.findViewById<LinearLayout>(R.id.msgActions)

        titleView.text = title
        bodyView.text = message

        val dp = activity.resources.displayMetrics.density
        val stacked = actions.size > 2
        actionsRow.orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Horizontal hugs the END of the row and centers vertically; stacked
        // aligns to the end (each row spans full width via match_parent).
        actionsRow.gravity = if (stacked) Gravity.END else Gravity.END or Gravity.CENTER_VERTICAL

        /**
         * The dialog is created before the buttons because their click handlers capture dlg to
         * dismiss it.
         */
        val dlg = AlertDialog.Builder(activity)
            .setView(v)
            .create()

        actions.forEachIndexed { i, action ->
            actionsRow.addView(buildButton(activity, action, dp, stacked, i == 0) {
                action.onClick()
                // onClick runs before dismiss, so it still sees the dialog as showing.
                if (action.dismissOnClick) dlg.dismiss()
            })
        }

        // The body ScrollView's height is capped at 46% of the screen height so
        // long messages scroll; the cap is re-applied whenever PanelWindow
        // re-sizes the showing panels.
        dlg.setCancelable(cancelable)
        dlg.setCanceledOnTouchOutside(cancelable)
        /**
         * Buttons close through dismiss(), which does not fire this listener. onCancel therefore
         * only runs for back presses and outside touches.
         */
        if (cancelable) dlg.setOnCancelListener { onCancel?.invoke() }
        dlg.setOnShowListener {
            // The cap depends on screen height, so it is recomputed on every PanelWindow resize,
            // not only on first show.
            val sizeSheet: (Activity) -> Unit = { act ->
                val maxPx = (act.resources.displayMetrics.heightPixels * 0.46f).toInt()
                bodyView.post {
                    val params = scroll.layoutParams
                    // Measures the body rather than the scroll view, so a body that shrinks below
                    // the cap returns to WRAP_CONTENT. Example: 2000px screen height gives a cap
                    // of 920px.
                    val capped = if (bodyView.height > maxPx) maxPx else ViewGroup.LayoutParams.WRAP_CONTENT
                    // layoutParams are only reassigned on change, which avoids a relayout on every
                    // resize.
                    if (params.height != capped) { params.height = capped; scroll.layoutParams = params }
                }
            }
            PanelWindow.apply(dlg, activity, onResize = sizeSheet)
            sizeSheet(activity)
        }
        dlg.show()
        return dlg
    }

    private fun buildButton(
        activity: Activity,
        action: Action,
        dp: Float,
        stacked: Boolean,
        isFirst: Boolean,
        onClick: () -> Unit,
    ): TextView {
        val btn = TextView(activity).apply {
            text = action.label
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding((16 * dp).toInt(), (10 * dp).toInt(), (16 * dp).toInt(), (10 * dp).toInt())
        }
        // TEXT buttons take a tonal style when stacked and a text style in a
        // row. DANGER gets an error-coloured rounded fill so the destructive
        // action stands apart.
        when (action.emphasis) {
            Emphasis.PRIMARY -> {
                btn.background = activity.getDrawable(R.drawable.bg_cta_fill)
                btn.setTextColor(activity.getColor(R.color.m3_on_primary))
            }
            Emphasis.TEXT -> {
                btn.background = activity.getDrawable(if (stacked) R.drawable.bg_btn_tonal else R.drawable.bg_tbtn)
                btn.setTextColor(activity.getColor(if (stacked) R.color.m3_on_sec_container else R.color.m3_primary))
            }
            Emphasis.DANGER -> {
                btn.background = GradientDrawable().apply {
                    // A radius far larger than any button height rounds both ends fully.
                    cornerRadius = 999f * dp // fully-rounded pill
                    setColor(activity.getColor(R.color.m3_err_container))
                }
                btn.setTextColor(activity.getColor(R.color.m3_on_err_container))
            }
        }
        // Layout: spaced row inside a horizontal LinearLayout, stacked rows fill
        // the parent's width and separate by margin.
        val lp: ViewGroup.LayoutParams = if (stacked) {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { if (!isFirst) topMargin = (6 * dp).toInt() }
        } else {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { if (!isFirst) marginStart = (6 * dp).toInt() }
        }
        btn.layoutParams = lp
        // Disabled before running so a double tap can't fire the action twice. With dismissOnClick
        // false, the button stays disabled.
        btn.setOnClickListener { btn.isEnabled = false; onClick() }
        return btn
    }
}
