/*
 * Presents the list that SettingsRows.build makes from appsProvider's apps, with two view types:
 * header rows, which SettingsRows inflates and binds, and app rows, inflated from rowLayout and
 * handed to the subclass's onCreateAppHolder. Each callback looks up its row by position in that
 * list.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import io.github.lantevik.cardeck.launcher.VirtualLauncher

/**
 * Adapter whose rows are whatever [SettingsRows.build] produces for the current app list:
 * headers are inflated by [SettingsRows], app rows from [rowLayout] through
 * [onCreateAppHolder].
 */
abstract class AppRowsAdapter(
    private val fragment: Fragment,
    private val rowLayout: Int,
    private val appsProvider: () -> List<VirtualLauncher.AppEntry>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is a getter, so every read rebuilds the list from appsProvider(). Positions stay
     * consistent across callbacks only while the provider keeps returning the same apps.
     */
    val rows: List<SettingsRow> get() = SettingsRows.build(fragment.requireContext(), appsProvider())

    final override fun getItemId(position: Int): Long = rows[position].id

    final override fun getItemCount(): Int = rows.size

    /**
     * The view type decides which holder class onCreateViewHolder builds for this position.
     */
    final override fun getItemViewType(position: Int): Int =
        if (rows[position] is SettingsRow.Header) VIEW_TYPE_HEADER else VIEW_TYPE_APP

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_HEADER) SettingsRows.HeaderHolder(SettingsRows.inflateHeader(parent))
        else onCreateAppHolder(fragment.layoutInflater.inflate(rowLayout, parent, false))

    protected abstract fun onCreateAppHolder(row: View): AppHolder

    final override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts depend on getItemViewType having given this position the matching holder type.
        when (val row = rows[position]) {
            is SettingsRow.Header -> (holder as SettingsRows.HeaderHolder).bind(row.title)
            is SettingsRow.App -> (holder as AppHolder).bind(row.entry)
        }
    }

    abstract class AppHolder(row: View) : RecyclerView.ViewHolder(row) {
        abstract fun bind(entry: VirtualLauncher.AppEntry)
    }

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_APP = 1

    }
}
