package io.github.lantevik.cardeck.ui

import android.app.Activity
import android.app.Dialog
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import java.lang.ref.WeakReference

/**
 * Shared sizing for floating dialog panels: gives the dialog a transparent window
 * background, sizes it to [WIDTH_FRACTION] of the screen width (WRAP_CONTENT height
 * unless a height fraction is given) and registers it so [resizeShowing] can
 * re-size it later.
 */
object PanelWindow {

    /** Panel width as a fraction of screen width. */
    const val WIDTH_FRACTION = 0.92f

    // Dialogs currently on screen, so the activity can re-size them on configuration
    // change. Held weakly so a dismissed dialog is never pinned.
    private data class Entry(
        val dialog: WeakReference<AlertDialog>,
        val heightFraction: Float?,
        val onResize: ((Activity) -> Unit)? = null,
    )

    /**
     * Entries are matched by dialog identity. A dialog appears here at most once.
     */
    private val showing = mutableListOf<Entry>()

    /**
     * @param heightFraction if non-null, the panel height is set to this
     *   fraction of screen height. If null, the panel is WRAP_CONTENT.
     * @param onResize called with the activity whenever [resizeShowing] re-sizes
     *   this panel.
     */
    fun apply(
        dialog: AlertDialog,
        activity: Activity,
        heightFraction: Float? = null,
        onResize: ((Activity) -> Unit)? = null,
    ) {
        /**
         * With a transparent window background, only the inflated layout's own background shows.
         */
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        sizeTo(dialog, activity, heightFraction)
        register(dialog, heightFraction, onResize)
    }

    /** Re-size every panel still showing. */
    fun resizeShowing(activity: Activity) {
        // Drop dialogs that were collected or are no longer showing.
        showing.removeAll { it.dialog.get()?.isShowing != true }
        for (entry in showing) {
            // Covers a dialog collected between the removeAll above and this read.
            val d = entry.dialog.get() ?: continue
            sizeTo(d, activity, entry.heightFraction)
            entry.onResize?.invoke(activity)
        }
    }

    private fun register(dialog: AlertDialog, heightFraction: Float?, onResize: ((Activity) -> Unit)?) {
        // Re-applying the same dialog replaces its entry, so onResize runs once per resize, not
        // once per apply.
        showing.removeAll { it.dialog.get() == null || it.dialog.get() == dialog }
        showing.add(Entry(WeakReference(dialog), heightFraction, onResize))
    }

    private fun sizeTo(dialog: Dialog, activity: Activity, heightFraction: Float?) {
        val dm = activity.resources.displayMetrics
        // Example: a 1080px-wide screen gives a panel 993px wide.
        val width = (dm.widthPixels * WIDTH_FRACTION).toInt()
        val height = heightFraction?.let { (dm.heightPixels * it).toInt() }
            ?: WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window?.setLayout(width, height)
    }
}
