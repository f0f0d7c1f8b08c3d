package cz.jalmevel.cityguide

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import cz.jalmevel.et_kutils.appContext

/**
 * An icon named by [url]: `assets://NAME` is the app asset `NAME.png`, tinted with [tint] when
 * given.
 */
class Icon(val url: String, val tint: Int? = null) {
    /** The icon, or null when the asset is missing. */
    val drawable: Drawable?
        get() {
            if (!url.startsWith(ASSETS)) return null
            val bitmap = runCatching {
                appContext.assets.open("${url.removePrefix(ASSETS)}.png").use(BitmapFactory::decodeStream)
            }.getOrNull() ?: return null
            val drawable = BitmapDrawable(appContext.resources, bitmap)
            return if (tint == null) {
                drawable
            } else {
                DrawableCompat.wrap(drawable).also { DrawableCompat.setTint(it, tint) }
            }
        }

    private companion object {
        const val ASSETS = "assets://"
    }
}
