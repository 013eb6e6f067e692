/*
 * Draws the explanation card for a LetterboxCardState into a new bitmap sized to the caller's
 * width, or returns null when the card cannot fit. render picks the title, body and button label
 * for the state and lays out title and body as centered StaticLayouts. It adds padding, gaps and
 * the button height to get the card height, then draws the rounded background, border, both text
 * blocks and a pill button. minWidthPx gives the width floor that render also enforces, and
 * maxWidthPx and marginPx give the caller dp-based sizes. Nothing is cached, so every call builds
 * fresh paints and layouts.
 */
package io.github.lantevik.cardeck.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Draws the fixed-orientation explanation card into a bitmap.
 *
 * [minWidthPx] exists so the caller can refuse to show a card it cannot draw.
 */
object LetterboxCardPainter {

    /**
     * These sizes are in dp and are multiplied by the caller's density wherever they are used.
     */
    private const val MAX_WIDTH_DP = 200f
    private const val MARGIN_DP = 6f
    private const val RADIUS_DP = 10f
    private const val PAD_H_DP = 8f
    private const val PAD_V_DP = 10f
    private const val GAP_DP = 7f

    private const val BUTTON_H_DP = 28f
    private const val BUTTON_PAD_H_DP = 8f

    /**
     * Text sizes are multiplied by the same density as the dp values, so no separate font scale is
     * applied.
     */
    private const val TITLE_SP = 11.5f
    private const val BODY_SP = 9.5f
    private const val BUTTON_SP = 9.5f

    /**
     * Colors are ARGB ints; literals with an alpha above 0x7F need toInt because they do not fit
     * in Int.
     */
    private const val BG_COLOR = 0xF0171C22.toInt()
    private const val BORDER_COLOR = 0x33FFFFFF
    private const val TITLE_COLOR = 0xFFFFC24B.toInt()
    private const val BODY_COLOR = 0xB3FFFFFF.toInt()
    private const val BUTTON_TEXT_COLOR = 0xFF1B1405.toInt()
    private const val DISABLED_FILL = 0x33FFFFFF
    private const val DISABLED_TEXT = 0xB3FFFFFF.toInt()
    private const val ACCENT_COLOR = 0xFFFFC24B.toInt()

    fun maxWidthPx(density: Float): Float = MAX_WIDTH_DP * density

    fun marginPx(density: Float): Float = MARGIN_DP * density

    fun render(
        density: Float,
        widthPx: Int,
        maxHeightPx: Int,
        state: LetterboxCardState,
    ): Bitmap? {
        // Each size check returns null instead of drawing a clipped card.
        if (widthPx <= 0 || maxHeightPx <= 0) return null
        //The card takes the whole given width.
        val cardWidth = widthPx.toFloat()
        // Horizontal padding is taken from both sides. For example, density 2 and widthPx 300 give
        // a text width of 300 - 32 = 268.
        val textWidth = cardWidth - PAD_H_DP * 2f * density
        if (textWidth <= 0f) return null
        // This is the same floor the caller can query through minWidthPx, so render refuses any
        // width the caller should not have offered.
        if (cardWidth < minWidthPx(density)) return null

        val (title, body, buttonText) =
            when (state) {
                LetterboxCardState.NORMAL ->
                    Triple("横屏未生效", "仍是竖屏窗口", "强制重启")
                LetterboxCardState.BUSY ->
                    Triple("正在重启", "将以横屏打开", "请稍候")
                LetterboxCardState.FAILED ->
                    Triple("仍然竖屏", "可能不支持", "关闭")
            }

        val titlePaint = textPaint(TITLE_SP * density, TITLE_COLOR, bold = true)
        val bodyPaint = textPaint(BODY_SP * density, BODY_COLOR, bold = false)
        val titleLayout = staticLayout(title, titlePaint, textWidth.toInt())
        val bodyLayout = staticLayout(body, bodyPaint, textWidth.toInt())

        val textBlockHeight = titleLayout.height + GAP_DP * density + bodyLayout.height
        val buttonHeight = BUTTON_H_DP * density
        // For example, density 2 with a 30 px title and a 24 px body gives a text block of 30 + 14
        // + 24 = 68, so the card is 40 + 68 + 14 + 56 = 178 before truncation to Int.
        val cardHeight = (PAD_V_DP * 2f * density + textBlockHeight + GAP_DP * density + buttonHeight).toInt()
        if (cardHeight > maxHeightPx) return null

        // The bitmap is exactly the card, so its pixels outside the rounded corners stay
        // transparent.
        val bitmap = Bitmap.createBitmap(widthPx, cardHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = RADIUS_DP * density
        val card = RectF(0f, 0f, cardWidth, cardHeight.toFloat())
        canvas.drawRoundRect(card, radius, radius, fillPaint(BG_COLOR))
        canvas.drawRoundRect(card, radius, radius, strokePaint(BORDER_COLOR, density))

        val padH = PAD_H_DP * density
        var y = PAD_V_DP * density
        // StaticLayout draws at the canvas origin, so each block is drawn under a translate that
        // is undone afterwards.
        canvas.save()
        canvas.translate(padH, y)
        titleLayout.draw(canvas)
        canvas.restore()
        // The y advances repeat the height sum, so the button starts one gap below the body.
        y += titleLayout.height + GAP_DP * density

        canvas.save()
        canvas.translate(padH, y)
        bodyLayout.draw(canvas)
        canvas.restore()
        y += bodyLayout.height + GAP_DP * density

        val buttonRect =
            RectF(
                padH,
                y,
                padH + textWidth,
                y + buttonHeight,
            )
        // Only NORMAL gets the accent fill and dark label. BUSY and FAILED draw a dimmed button.
        val enabled = state == LetterboxCardState.NORMAL
        // A radius of half the height turns the button into a pill.
        canvas.drawRoundRect(buttonRect, buttonHeight / 2f, buttonHeight / 2f, fillPaint(if (enabled) ACCENT_COLOR else DISABLED_FILL))
        val buttonPaint = textPaint(BUTTON_SP * density, if (enabled) BUTTON_TEXT_COLOR else DISABLED_TEXT, bold = true)
            .apply { textAlign = Paint.Align.CENTER }
        val metrics = buttonPaint.fontMetrics
        // Ascent is negative, so this centers the glyphs vertically. For example, ascent -20 and
        // descent 5 put the baseline 7.5 px below the center.
        val baseline = buttonRect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(buttonText, buttonRect.centerX(), baseline, buttonPaint)
        return bitmap
    }

    /** Below this width the card is not drawn. */
    fun minWidthPx(density: Float): Float {
        // Only the NORMAL title and button label are measured here.
        val button = textPaint(BUTTON_SP * density, Color.WHITE, bold = true).measureText("强制重启")
        val widerTitle = textPaint(TITLE_SP * density, Color.WHITE, bold = true).measureText("横屏未生效")
        // For example, at density 2 the floor is 32 plus the larger of the button label width plus
        // 32 and the title width.
        return 2f * PAD_H_DP * density + maxOf(button + 2f * BUTTON_PAD_H_DP * density, widerTitle)
    }

    /**
     * The width is kept at least 1 so the builder always gets a positive width.
     */
    private fun staticLayout(text: String, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder
            .obtain(text, 0, text.length, paint, width.coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false) //No font padding, so the measured height is the drawn height.
            .setLineSpacing(0f, 1f)
            .build()

    private fun textPaint(
        sizePx: Float,
        color: Int,
        bold: Boolean,
    ): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx
            this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

    private fun fillPaint(color: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            this.color = color
        }

    private fun strokePaint(
        color: Int,
        density: Float,
    ): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
            this.color = color
        }
}
