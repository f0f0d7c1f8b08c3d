// Stand-in for the maker's et_kutils dp and sp helpers, written from this app's callers.
package cz.jalmevel.et_kutils

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

private fun toPx(unit: Int, value: Float): Float =
    TypedValue.applyDimension(unit, value, Resources.getSystem().displayMetrics)

/** [value] dp in whole pixels. */
fun getDp(value: Int): Int = toPx(TypedValue.COMPLEX_UNIT_DIP, value.toFloat()).roundToInt()

/** [value] dp in pixels. */
fun getDp(value: Float): Float = toPx(TypedValue.COMPLEX_UNIT_DIP, value)

/** [value] sp in pixels. */
fun getSp(value: Float): Float = toPx(TypedValue.COMPLEX_UNIT_SP, value)

@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

@JvmName("floatGetDp")
fun Float.getDp(): Float = getDp(this)

@JvmName("floatGetSp")
fun Float.getSp(): Float = getSp(this)

val Int.dp: Int
    @JvmName("intDp") get() = getDp(this)

val Float.dp: Float
    @JvmName("floatDp") get() = getDp(this)

val Float.sp: Float
    @JvmName("floatSp") get() = getSp(this)
