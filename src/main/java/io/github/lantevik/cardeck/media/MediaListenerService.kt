/*
 * Tracks the device's media sessions through notification-listener access and publishes one
 * now-playing snapshot to MediaSessionsState. Once the listener connects, it subscribes to
 * session-list changes, registers a playback and metadata callback per new session token, installs
 * a resync hook and starts a periodic poll. Each of these paths ends in refresh(), which picks one
 * session and builds the snapshot. Cover art goes through artFor(), which caches one bitmap per
 * session, title and URI and loads URI art on a background thread.
 */
package io.github.lantevik.cardeck.media

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.notification.NotificationListenerService

import io.github.lantevik.cardeck.SessionController

import java.net.URL
import java.util.concurrent.Executors

class MediaListenerService : NotificationListenerService() {

    private val manager by lazy {
        getSystemService(MEDIA_SESSION_SERVICE) as MediaSessionManager
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        NotificationAccess.markGranted()
        NotificationAccess.markConnected()
        MediaSessionsState.accessGranted = true
        // Registering the listener or listing sessions throws SecurityException without access;
        // accessGranted is then reset to false.
        try {
            manager.addOnActiveSessionsChangedListener(
                sessionListener, componentName(this))
            // The hook posts to the main handler, so refresh() runs on the main looper whichever
            // thread calls requestResync().
            MediaSessionsState.resyncHook = {
                mainHandler.post { refresh() }
            }
            update(manager.getActiveSessions(componentName(this)))
            // Starts the self-rescheduling poll; onDestroy removes it.
            mainHandler.post(periodicRefresh)
        } catch (e: SecurityException) {
            MediaSessionsState.accessGranted = false
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        MediaSessionsState.accessGranted = false
        NotificationAccess.markDisconnected()
        MediaSessionsState.publish(null)
        // Unregistering every callback and emptying the token set lets a later update() register
        // each session again.
        callbacks.forEach { (c, cb) -> c.unregisterCallback(cb) }
        callbacks.clear()
        watched.clear()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(periodicRefresh)
        // Wrapped so a throw here cannot keep super.onDestroy() from running.
        runCatching { manager.removeOnActiveSessionsChangedListener(sessionListener) }
        MediaSessionsState.publish(null)
        super.onDestroy()
    }

    private val sessionListener = MediaSessionManager.OnActiveSessionsChangedListener {
        // A null list is treated as no sessions; refresh() still runs and queries the sessions
        // itself.
        update(it ?: emptyList())
    }

    private val watched = HashSet<MediaSession.Token>()
    private val callbacks = ArrayList<Pair<MediaController, MediaController.Callback>>()

    private fun update(controllers: List<MediaController>) {
        for (c in controllers) {
            // add() returns false for a known token, so each session gets one callback; a
            // disconnect unregisters them and clears the set, so a reconnect registers again.
            if (watched.add(c.sessionToken)) {
                c.registerCallback(object : MediaController.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackState?) = refresh()
                    override fun onMetadataChanged(metadata: android.media.MediaMetadata?) = refresh()
                }.also { callbacks += c to it }, Handler(Looper.getMainLooper()))
            }
        }
        refresh()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val periodicRefresh = object : Runnable {
        override fun run() {
            refresh()
            val v = SessionController.videoSender
            // Each poll republishes a fresh position anchor even when listeners are not notified;
            // the delay is 1000 ms while a running videoSender exists, else 4000 ms.
            val interval = if (v != null && v.isRunning) 1000L else 4000L
            mainHandler.postDelayed(this, interval)
        }
    }

    private fun refresh() {
        val sessions = try {
            manager.getActiveSessions(componentName(this))
        } catch (e: SecurityException) {
            // Losing access mid-session yields an empty list, so null is published.
            emptyList()
        }
        // Prefers the first playing session, then the first with any metadata, else null. With a
        // paused app that has metadata and a playing app, the playing app wins.
        val active = sessions.firstOrNull {
            it.playbackState?.state == PlaybackState.STATE_PLAYING
        } ?: sessions.firstOrNull { it.metadata != null }

        MediaSessionsState.publish(active?.let { c ->
            val m = c.metadata
            val st = c.playbackState
            val playing = st?.state == PlaybackState.STATE_PLAYING
            val title = m?.getString(android.media.MediaMetadata.METADATA_KEY_TITLE)
            val artist = m?.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST)
                ?: m?.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            var art = artFor(c, m, title)

            
            MediaSessionsState.NowPlaying(
                title = title,
                artist = artist,
                playing = playing,
                art = art,
                pkg = c.packageName,
                positionMs = st?.position ?: 0L,
                playbackSpeed = if (playing) (st?.playbackSpeed ?: 1f) else 0f,
                durationMs = m?.getLong(android.media.MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
                anchoredAtMs = SystemClock.elapsedRealtime()
            )
        })
    }

    
    /**
     * Holds a single cached cover together with lastArtKey, the key it belongs to. artEmptyAt is
     * when the last lookup for that key found no embedded bitmap.
     */
    private var cachedArt: Bitmap? = null
    private var lastArtKey: String? = null
    private var artEmptyAt = 0L
    /**
     * A single daemon thread runs URI loads one at a time, in order.
     */
    private val artExecutor =
        Executors.newSingleThreadExecutor { r -> Thread(r, "media-art").apply { isDaemon = true } }

    /** 按 会话/标题/URI 缓存封面；元数据里没有位图时，在后台线程从 URI 加载，2 秒内不重复尝试。 */
    private fun artFor(
        controller: MediaController,
        meta: android.media.MediaMetadata?,
        title: String?
    ): Bitmap? {
        val uri = meta?.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
            ?: meta?.getString(android.media.MediaMetadata.METADATA_KEY_ART_URI)
        // Same session and title but a new URI gives a new key, dropping the cached bitmap.
        val key = "${controller.sessionToken}/${title}/${uri}"
        val now = SystemClock.elapsedRealtime()
        if (key == lastArtKey) {
            if (cachedArt != null) return cachedArt
            // Within 2000 ms of an empty attempt the same key returns null without retrying. After
            // that the lookup repeats and may queue another load.
            if (now - artEmptyAt < 2000L) return null
        }
        lastArtKey = key
        cachedArt = null

        val direct = meta?.getBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: meta?.getBitmap(android.media.MediaMetadata.METADATA_KEY_ART)
        if (direct != null) {
            cachedArt = scaleArt(direct)
            return cachedArt
        }
        // Stamps the empty attempt; the 2 s window starts here even while a load is still pending.
        artEmptyAt = now
        if (uri != null) {
            artExecutor.execute {
                val bmp = runCatching {
                    // URIs starting with http are fetched over the network, others through the
                    // content resolver. Any exception, including a malformed URI, leaves bmp null.
                    val ins = if (uri.startsWith("http"))
                        URL(uri).openStream()
                    else contentResolver.openInputStream(Uri.parse(uri))
                    ins?.use { android.graphics.BitmapFactory.decodeStream(it) }
                }.getOrNull()
                // Drops the result if the key changed meanwhile; the check and the store run on the
                // main thread, as refresh() does. Nothing is published here; the bitmap appears on
                // the next refresh.
                if (bmp != null) mainHandler.post {
                    if (key == lastArtKey) cachedArt = scaleArt(bmp)
                }
            }
        }
        return null
    }

    /** 按 2 的幂缩小，使最长边 ≤512px。 */
    private fun scaleArt(src: Bitmap): Bitmap {
        val max = maxOf(src.width, src.height)
        if (max <= 512) return src
        // Finds the smallest power of two that brings the longest side to 512 or less by integer
        // division. For 1500 px, 1500/2 = 750 is too large and 1500/4 = 375 fits, so step is 4.
        val step = generateSequence(1) { it * 2 }.first { max / it <= 512 }
        return Bitmap.createScaledBitmap(
            src, src.width / step, src.height / step, true)
    }

    companion object {
        fun componentName(context: Context) = ComponentName(context, MediaListenerService::class.java)
    }
}
