// Stand-in for the maker's et_kutils image widget, written from this app's callers (the detail
// header photo).
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.ImageLoader

/** A full-width image from [url], or from [drawableRes] when that is set. */
class ImageWidget(
    private val url: String?,
    private val scaleType: ImageView.ScaleType
) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var drawableRes: Int? = null

    /** What screen readers announce for a tap. */
    var accessibilityClickText: String? = null
    private var onClickListener: View.OnClickListener? = null

    fun setOnClickListener(listener: View.OnClickListener?) {
        onClickListener = listener
    }

    override fun getViewLayoutId() = 0

    override fun createView(parent: ViewGroup): View = ImageView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setBackgroundColor(Color.rgb(238, 238, 238))
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView as ImageView
        view.scaleType = scaleType
        val res = drawableRes
        if (res != null) {
            view.tag = null
            view.setImageResource(res)
        } else {
            ImageLoader.load(view, url)
        }
        view.setOnClickListener(onClickListener)
        view.isClickable = onClickListener != null
        view.contentDescription = accessibilityClickText
        ViewCompat.replaceAccessibilityAction(
            view,
            AccessibilityActionCompat.ACTION_CLICK,
            accessibilityClickText,
            null
        )
    }
}
