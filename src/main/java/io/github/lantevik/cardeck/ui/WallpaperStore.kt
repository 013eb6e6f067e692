/*
 * Decides which wallpaper image the app shows: a user image copied into `filesDir` wins over the
 * bundled asset. It decodes the image at a size limit and builds centre-cropped bitmaps for each
 * requested view size. `setFromUri` and `resetToDefault` change the source and then call
 * `markChanged`, which bumps the shared version counter and notifies listeners. `aspectFillCanvas`
 * compares its cache's recorded version with that counter, drops stale entries, rebuilds and then
 * notifies the canvas-ready listeners.
 */
package io.github.lantevik.cardeck.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/**
 * Single source of truth for the app's wallpaper: one decode/crop engine,
 * one cache, one invalidation signal.
 *
 * Sources, highest priority first:
 *   1. `files/wallpaper.jpg` — a user-chosen image copied in by [setFromUri].
 *   2. `assets/wallpaper_default.jpg` — the bundled default, shown until the
 *      user picks their own.
 */
object WallpaperStore {

    const val DEFAULT_ASSET = "wallpaper_default.jpg"
    private const val USER_FILE = "wallpaper.jpg"

    // ── Version signal ─────────────────────────────────────────────────────
    // Bumped every time `decode()`'s source changes (set/reset). Consumers can
    // stash the last version they rendered with and re-render whenever
    // `version` differs.
    private val versionCounter = AtomicLong(0)
    val version: Long get() = versionCounter.get()

    // Optional live-notification channel, invoked with the new version on
    // every change; listener failures are ignored.
    private val listeners = CopyOnWriteArraySet<(Long) -> Unit>()

    fun addListener(listener: (Long) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Long) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Listeners run on the caller's thread before this returns; the same lambda instance added
     * twice is stored once, because a set holds it.
     */
    fun markChanged() {
        val next = versionCounter.incrementAndGet()
        listeners.forEach { runCatching { it(next) } }
    }

    /** The user-chosen wallpaper file, or null if none exists yet. */
    fun userWallpaperFile(context: Context): File? =
        File(context.filesDir, USER_FILE).takeIf { it.exists() && it.length() > 0 }

    /**
     * Decode the current source (user image, else bundled default) as a
     * [Bitmap], downsampled so neither dimension exceeds [maxSize].
     * Returns null on total failure. The user wallpaper falls back to the
     * bundled default if its file exists but is corrupt.
     */
    fun decode(context: Context, maxSize: Int = 2560): Bitmap? {
        // Any null from `decodeUser` falls back to the bundled asset: a missing or empty file, a
        // decode failure or a zero-sized result.
        decodeUser(context, maxSize)?.let { return it }
        return decodeDefault(context, maxSize)
    }

    private fun decodeUser(context: Context, maxSize: Int): Bitmap? {
        val file = userWallpaperFile(context) ?: return null
        return runCatching {
            val source = ImageDecoder.createSource(file)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                if (info.size.width > maxSize || info.size.height > maxSize) {
                    val longest = maxOf(info.size.width, info.size.height)
                    // The quotient plus one always shrinks the image: 6000x4000 with a limit of
                    // 2560 gives 6000/2560 + 1 = 3, so about 2000x1333, and an exact 5120 also
                    // gets 3.
                    decoder.setTargetSampleSize((longest / maxSize) + 1)
                }
            }
        }.getOrNull()?.takeIf { it.width > 0 && it.height > 0 }
    }

    private fun decodeDefault(context: Context, maxSize: Int): Bitmap? {
        return runCatching {
            val assets = context.assets
            // Bounds-only pre-pass first, to pick a sample size before any
            // pixels are decoded.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            assets.open(DEFAULT_ASSET).use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
            // The second pass reuses the same options with real decoding turned on, so the bounds
            // read above set the sample size.
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize)
            assets.open(DEFAULT_ASSET).use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
        }.getOrNull()
    }

    /**
     * Doubles until both sides fit: 6000x4000 with a limit of 2560 tries 1, then 2 (3000 is still
     * too wide), then 4 (1500x1000), and returns 4.
     */
    private fun sampleSize(width: Int, height: Int, maxSize: Int): Int {
        var size = 1
        while (width / size > maxSize || height / size > maxSize) {
            size *= 2
        }
        return size
    }

    /**
     * Copies a user-picked image into app-private storage, then notifies
     * listeners. Returns true on success.
     */
    fun setFromUri(context: Context, uri: Uri): Boolean {
        // The copy goes to a file beside the wallpaper and replaces it only once complete, so a
        // read that fails partway keeps the previous wallpaper.
        val part = File(context.filesDir, "$USER_FILE.part")
        return runCatching {
            // The non-local `return false` leaves the function directly, so a provider that gives
            // no stream neither writes a file nor bumps the version.
            val input = context.contentResolver.openInputStream(uri) ?: return false
            input.use { stream ->
                part.outputStream().use { output ->
                    stream.copyTo(output)
                }
            }
            check(part.renameTo(File(context.filesDir, USER_FILE)))
            markChanged()
            true
        }.onFailure { part.delete() }.getOrDefault(false)
    }

    /**
     * Removes the user wallpaper, reverting to the bundled default. Returns
     * true on success (a successfully-no-op delete of an already-missing file
     * still counts as success and still bumps [version]).
     */
    fun resetToDefault(context: Context): Boolean {
        return runCatching {
            File(context.filesDir, USER_FILE).delete()
            markChanged()
            true
        }.getOrDefault(false)
    }

    // ── Aspect-fill derived canvas cache ────────────────────────────────
    // One bitmap per distinct view size, scale-to-cover + center-crop.
    // All entries are dropped once the wallpaper version changes.
    private val canvasCache = HashMap<String, Bitmap>()
    /**
     * Starts at -1 so the first call never matches the counter, which starts at 0.
     */
    private var canvasCacheVersion: Long = -1L

    // Notified with the current version whenever a fresh canvas bitmap has
    // been produced and cached.
    private val canvasReadyListeners = CopyOnWriteArrayList<(Long) -> Unit>()

    fun addCanvasReadyListener(listener: (Long) -> Unit) {
        canvasReadyListeners.add(listener)
    }

    fun removeCanvasReadyListener(listener: (Long) -> Unit) {
        canvasReadyListeners.remove(listener)
    }

    /**
     * The lock on the object serialises decoding and cache updates, so a second caller asking for
     * the same size waits, then gets the cached bitmap.
     */
    @Synchronized
    fun aspectFillCanvas(context: Context, canvasWidth: Int, canvasHeight: Int): Bitmap? {
        if (canvasWidth <= 0 || canvasHeight <= 0) return null
        // Sizes are keyed as text, for example "1080x2400"; each distinct size gets its own
        // bitmap.
        val key = "${canvasWidth}x$canvasHeight"
        // Read before decoding: a change made meanwhile leaves this canvas tagged stale.
        val current = version
        canvasCache[key]?.let { cached ->
            if (canvasCacheVersion == current) return cached
        }
        if (canvasCacheVersion != current) {
            canvasCache.clear()
        }
        // Decode only what's needed to cover this size (with a little headroom
        // so the crop math below has enough source pixels to sample cleanly),
        // not the full-source-resolution artwork every time.
        val source = decode(context, maxSize = (maxOf(canvasWidth, canvasHeight) * 2)) ?: return null
        val output = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The larger ratio covers the whole canvas: a 2000x1333 source on 1080x2400 gives
        // max(0.54, 1.80) = 1.80, drawn at 3600x2400.
        val scale = maxOf(canvasWidth.toFloat() / source.width, canvasHeight.toFloat() / source.height)
        val drawW = source.width * scale
        val drawH = source.height * scale
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        // A negative offset crops evenly: (1080 − 3600.9) / 2 gives a left edge at -1260, so 1260
        // pixels are cut from each side.
        val dest = Rect(
            ((canvasWidth - drawW) / 2f).toInt(),
            ((canvasHeight - drawH) / 2f).toInt(),
            ((canvasWidth - drawW) / 2f).toInt() + drawW.toInt(),
            ((canvasHeight - drawH) / 2f).toInt() + drawH.toInt()
        )
        canvas.drawBitmap(source, null, dest, paint)
        canvasCacheVersion = current
        canvasCache[key] = output
        // Canvas-ready listeners are kept in a list, so a listener added twice is called twice.
        canvasReadyListeners.forEach { runCatching { it(current) } }
        return output
    }
}
