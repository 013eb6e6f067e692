/*
 * Base for in-card settings panels: loadApps fills apps from a non-empty cached list or from a
 * scan run through Bg.run, then calls back on the UI thread. setupAppList ties a RecyclerView, its
 * index bar and a loading label to that load. Subclasses set themselves up in the one-argument
 * onViewCreated.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.util.Bg

/**
 * 卡片内设置面板 Fragment 的公共基类。每个面板负责 loadApps 加载初次渲染、Toast 经宿主传递。
 */
abstract class SettingsPanelFragment : Fragment() {

    /** 共享的已加载 App 列表（未加载时为空列表） */
    var apps: List<VirtualLauncher.AppEntry> = emptyList()
        /**
         * Only loadApps assigns it.
         */
        private set

    /** 异步加载 App 列表，加载完成后回主线程调用 [onReady]。 */
    protected fun loadApps(onReady: () -> Unit) {
        // Taken before the background step, because requireContext throws once the fragment is
        // detached.
        val appCtx = requireContext().applicationContext
        // 缓存命中且非空时直接使用；空列表视为未命中，走真实扫描
        val cached = VirtualLauncher.peekCachedApps()?.takeIf { it.isNotEmpty() }
        // On a cache hit, onReady runs synchronously before loadApps returns.
        if (cached != null) {
            apps = cached
            onReady()
            return
        }
        Bg.run("apps-scan") {
            val list = VirtualLauncher.cachedApps(appCtx)
            VirtualLauncher.adoptAppsCache(list)
            // If the activity is already gone, the callback is dropped and onReady never runs.
            activity?.runOnUiThread {
                // Fragment 可能已不再 attached，此时不再更新和回调
                if (!isAdded || isDetached) return@runOnUiThread
                apps = list
                onReady()
            }
        }
    }

    /**
     * 把 AppRowsAdapter + 字母索引条串到一组 RecyclerView 上。
     */
    protected fun setupAppList(
        container: View,
        listId: Int,
        indexBarId: Int,
        adapter: AppRowsAdapter,
        onAppsReady: () -> Unit = {}
    ) {
        val list = container.findViewById<RecyclerView>(listId)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        SettingsRows.setupIndexBar(this, container.findViewById<LinearLayout>(indexBarId), list) {
            adapter.rows
        }
        // The container must hold R.id.listLoading, because a missing view makes this non-null
        // assignment throw.
        val loadingView: TextView = container.findViewById(R.id.listLoading)
        loadApps {
            loadingView.visibility = View.GONE
            // Runs before notifyDataSetChanged so the subclass can rebuild the adapter rows first.
            // The notify then also rebuilds the index bar through its observer.
            onAppsReady()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The Toast fallback runs only when the activity is null or is not a SettingsToastHost.
     */
    protected fun hostToast(text: String) {
        (activity as? SettingsToastHost)?.showToast(text) ?: Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
    }

    /** 子类实现：在视图创建后初始化面板。 */
    protected abstract fun onViewCreated(view: View)
}
