package io.github.lantevik.cardeck.render

import android.graphics.Bitmap

/** A bitmap drawn on top of the composed stream, at stream-pixel edges. */
data class OverlayCard(val bitmap: Bitmap, val left: Float, val top: Float, val right: Float, val bottom: Float)
