/*
 * Process-wide holder of the current now-playing snapshot, the access flag and a resync hook, all
 * filled by the media listener service. publish() stores each snapshot and notifies registered
 * listeners only when a displayed field changes. Fields are volatile and the listener list is
 * copy-on-write, so readers on other threads see the latest value and listeners may be added or
 * removed during notification.
 */
package io.github.lantevik.cardeck.media

import android.graphics.Bitmap

import java.util.concurrent.CopyOnWriteArrayList

object MediaSessionsState {

    data class NowPlaying(
        val title: String?,
        val artist: String?,
        val playing: Boolean,
        val art: Bitmap? = null,
        val pkg: String? = null,
        val positionMs: Long = 0L,
        val playbackSpeed: Float = 1f,
        val durationMs: Long = 0L,
        val anchoredAtMs: Long = 0L
    ) {
        /** position + elapsed×speed，夹在 0..duration 之间；时长未知时为 0。 */
        fun displayPositionAt(elapsedRealtimeMs: Long): Long {
            if (durationMs <= 0L) return 0L
            val advanced = if (playing && anchoredAtMs > 0L) {
                // With position 30000, speed 1 and an anchor 5000 ms earlier, this gives 35000
                // before clamping.
                positionMs + ((elapsedRealtimeMs - anchoredAtMs) * playbackSpeed).toLong()
            } else positionMs
            return advanced.coerceIn(0L, durationMs)
        }
    }

    @Volatile var accessGranted = false

    /** 由监听服务设置，调用时主动刷新一次当前会话。 */
    @Volatile var resyncHook: (() -> Unit)? = null

    /**
     * Does nothing until the listener service has connected and set the hook.
     */
    fun requestResync() { resyncHook?.invoke() }

    @Volatile var nowPlaying: NowPlaying? = null
        private set

    
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun publish(value: NowPlaying?) {
        val old = nowPlaying
        nowPlaying = value
        // Art is compared by identity; the cached bitmap is reused, so an unchanged cover does not
        // count as a change. Position alone never notifies; duration does, for the car's relay.
        val changed = old?.title != value?.title || old?.artist != value?.artist ||
            old?.playing != value?.playing || old?.art !== value?.art || old?.durationMs != value?.durationMs
        if (changed) io.github.lantevik.cardeck.launcher.VirtualLauncher.logSink?.invoke(
            "MEDIA: ${value?.let { "${it.title ?: "?"} - ${it.artist ?: "?"} playing=${it.playing}" } ?: "无活跃会话"}")
        if (!changed) return
        for (l in listeners) {
            // A throwing listener is skipped, so the remaining ones are still notified.
            runCatching { l() }
        }
    }
}
