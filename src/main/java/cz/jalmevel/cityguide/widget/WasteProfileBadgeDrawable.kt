/*
 * Draws a round badge with a white bold P to the left of an icon, with a small gap between them,
 * as one drawable. Its intrinsic width is badge plus gap plus icon, and its height is the icon's.
 * draw fits this layout into the bounds, only ever shrinking it, and centers it. Alpha reaches the
 * badge, the letter and the icon, but a color filter reaches only the icon.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import cz.jalmevel.et_kutils.getDp
import kotlin.math.min

class WasteProfileBadgeDrawable(
    private val icon: Drawable,
    badgeColor: Int
) : Drawable() {

    /**
     * Falls back to getDp(24) when the icon reports no positive width, such as -1 for a drawable
     * without an intrinsic size.
     */
    private val iconSize = icon.intrinsicWidth.takeIf { it > 0 } ?: getDp(24)
    private val badgeSize = getDp(20)
    private val gap = getDp(4)
    private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = badgeColor
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = getDp(12F).toFloat()
    }

    override fun getIntrinsicWidth() = iconSize + gap + badgeSize
    override fun getIntrinsicHeight() = iconSize

    override fun draw(canvas: Canvas) {
        // For example, a 48 by 24 layout in 24 by 24 bounds gives scale 0.5 and is drawn 24 by 12,
        // centered; bounds larger than the layout keep scale 1.
        val scale = min(
            1F,
            min(
                bounds.width().toFloat() / intrinsicWidth,
                bounds.height().toFloat() / intrinsicHeight
            )
        )
        val width = intrinsicWidth * scale
        canvas.save()
        canvas.translate(
            bounds.exactCenterX() - width / 2F,
            bounds.exactCenterY() - intrinsicHeight * scale / 2F
        )
        canvas.scale(scale, scale)
        val iconRadius = iconSize / 2F
        val badgeRadius = badgeSize / 2F
        canvas.drawCircle(badgeRadius, iconRadius, badgeRadius, circle)
        // Subtracting the average of descent and ascent puts the letter's vertical middle on the
        // icon's center line.
        canvas.drawText(
            "P",
            badgeRadius,
            iconRadius - (text.descent() + text.ascent()) / 2F,
            text
        )
        val left = badgeSize + gap
        icon.setBounds(left, 0, left + iconSize, iconSize)
        icon.draw(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        icon.alpha = alpha
        circle.alpha = alpha
        text.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        icon.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
