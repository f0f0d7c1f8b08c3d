package cz.jalmevel.cityguide

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import cz.jalmevel.et_kutils.appContext

/**
 * An icon named by [url]: `assets://NAME` is the app asset `NAME.png`, tinted with [tint] when
 * given.
 */
class Icon(val url: String, val tint: Int? = null) {
    /** The icon, or null when the asset is missing. */
    val drawable: Drawable?
        get() = runCatching {
            appContext.assets.open("${url.removePrefix("assets://")}.png").use(BitmapFactory::decodeStream)
        }.getOrNull()?.let { bitmap ->
            BitmapDrawable(appContext.resources, bitmap).apply { if (tint != null) setTint(tint) }
        }
}
