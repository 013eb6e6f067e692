package io.github.lantevik.cardeck.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable

/**
 * Rounded-rect app icon rendering for CarDeck.
 * Clips to a rounded rect with corner radius [radiusFraction] of the size. Adaptive icons
 * draw their layers enlarged; legacy icons whose content doesn't cover most of the square
 * get a light or dark backing plate. Corners outside the rounded rect stay transparent.
 */
object AppIcons {

    /** Adaptive icon layers are drawn at 1.5x the icon size. */
    private const val ADAPTIVE_ZOOM = 1.5f

    // DARK_PLATE: solid plate for light icons on the transparent grid.
    private const val DARK_PLATE = 0xFF1C1C1E.toInt()
    // LIGHT_LUMINANCE_THRESHOLD: mean Rec.601 luminance >= this = "light" icon.
    private const val LIGHT_LUMINANCE_THRESHOLD = 140

    /** Render [drawable] into a rounded bitmap of [size] px.
     *  Draws a copy from the drawable's constant state when possible and restores bounds afterwards. */
    fun rounded(drawable: Drawable, size: Int, radiusFraction: Float = 0.22f): Bitmap {
        // A non-positive size returns a blank 1x1 bitmap and never touches the drawable.
        if (size <= 0) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Mutate a fresh copy so the caller's source drawable is not changed; fall back
        // to the original when no copy can be made.
        val working = try {
            // newDrawable may throw. The original is then drawn instead, and its bounds are put
            // back at the end.
            drawable.constantState?.newDrawable()?.mutate()
        } catch (_: Throwable) {
            null
        } ?: drawable
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = size * radiusFraction
        val clip = Path().apply { addRoundRect(0f, 0f, size.toFloat(), size.toFloat(), radius, radius, Path.Direction.CW) }
        // Save the working drawable's bounds and restore them after drawing.
        val savedBounds = Rect(working.bounds)
        canvas.save()
        canvas.clipPath(clip)
        if (working is AdaptiveIconDrawable) {
            // Draw both layers enlarged by a quarter of the size on each side.
            val padPx = size * 0.5f / 2f
            // Example: size 100 gives padPx 25 and bounds -25..125, a 150 px square (1.5x).
            val zoomBounds = RectF(-padPx, -padPx, size + padPx, size + padPx)
            val background = working.background
            val foreground = working.foreground
            // An adaptive icon with neither layer is drawn whole at the exact icon bounds.
            if (background == null && foreground == null) {
                working.setBounds(0, 0, size, size)
                working.draw(canvas)
            } else {
                background?.let {
                    // toInt truncates toward zero. Size 90 gives padPx 22.5 and bounds -22..112.
                    it.setBounds(Rect(zoomBounds.left.toInt(), zoomBounds.top.toInt(), zoomBounds.right.toInt(), zoomBounds.bottom.toInt()))
                    it.draw(canvas)
                }
                foreground?.let {
                    it.setBounds(Rect(zoomBounds.left.toInt(), zoomBounds.top.toInt(), zoomBounds.right.toInt(), zoomBounds.bottom.toInt()))
                    it.draw(canvas)
                }
            }
        } else {
            // Render to a temp bitmap, check alpha coverage, then draw to main canvas.
            val temp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val tCanvas = Canvas(temp)
            working.setBounds(0, 0, size, size)
            working.draw(tCanvas)
            // Compute alpha coverage and mean luminance on the temp bitmap.
            val pixels = IntArray(size * size)
            temp.getPixels(pixels, 0, size, 0, 0, size, size)
            // The min/max start values are sentinels. If no pixel passes the alpha test, max stays
            // below min.
            var sumL = 0L; var alphaCount = 0; var minX = size; var minY = size; var maxX = -1; var maxY = -1
            for (y in 0 until size) for (x in 0 until size) {
                val i = y * size + x
                val p = pixels[i]
                val a = p ushr 24
                // Pixels with alpha 32 or less count toward neither coverage nor luminance.
                if (a > 32) {
                    alphaCount++
                    val r = (p shr 16) and 0xFF
                    val g = (p shr 8) and 0xFF
                    val b = p and 0xFF
                    // Rec.601 luminance
                    val lum = 0.299f * r + 0.587f * g + 0.114f * b
                    // Each pixel's luminance is truncated before summing. A Long sum cannot
                    // overflow even at 255 per pixel over a large bitmap.
                    sumL += lum.toLong()
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                }
            }
            // Fully transparent content is drawn without a plate. This branch also keeps
            // alphaCount of zero out of the division below.
            if (maxX < minX || maxY < minY) {
                canvas.drawBitmap(temp, 0f, 0f, null)
            } else {
                // Content bounding box covering at least 85% of each side needs no plate.
                val w = maxX - minX + 1
                val h = maxY - minY + 1
                // Example: for size 100, the bounding box must span at least 85 px both wide and
                // high.
                val coversBbox = w >= size * 0.85f && h >= size * 0.85f
                if (coversBbox) {
                    canvas.drawBitmap(temp, 0f, 0f, null)
                } else {
                    val meanLum = (sumL.toFloat() / alphaCount).toInt()
                    // Light content gets the dark plate and dark content a white plate. The plate
                    // is clipped to the rounded rect like the icon.
                    if (meanLum >= LIGHT_LUMINANCE_THRESHOLD) canvas.drawColor(DARK_PLATE) else canvas.drawColor(0xFFFFFFFF.toInt())
                    canvas.drawBitmap(temp, 0f, 0f, null)
                }
            }
        }
        // This drops the rounded clip. The working drawable's own bounds are restored next, but
        // the adaptive layer bounds set above are not.
        canvas.restore()
        working.bounds = savedBounds
        return bitmap
    }
}
