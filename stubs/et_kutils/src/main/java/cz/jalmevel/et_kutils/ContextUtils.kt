// Stand-in for the maker's et_kutils context helpers, written from this app's callers.
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** The colour resource [res] as an ARGB value. */
@JvmName("getETColorOf")
fun Context.getETColor(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)

/** The colour resource [res] as an ARGB value. */
fun getETColor(context: Context, @ColorRes res: Int): Int = context.getETColor(res)

/** The drawable resource [res], mutated and tinted with [tint] when given. */
fun Context.getETDrawable(@DrawableRes res: Int, tint: Int? = null): Drawable? =
    ContextCompat.getDrawable(this, res)?.mutate()?.apply { if (tint != null) setTint(tint) }

/** The colour that the theme gives to [attr]. */
fun Context.getThemeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/** Shows [text] in a short toast. */
fun Context.toast(text: CharSequence) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
