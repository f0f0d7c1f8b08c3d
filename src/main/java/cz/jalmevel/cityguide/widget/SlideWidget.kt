/*
 * Shows a list of image items as a horizontal RecyclerView that is built in code rather than from
 * a layout. createView makes the list with side padding. Each bind attaches a new adapter over the
 * same items list. The adapter creates rounded, center-cropped ImageViews and sizes each one as a
 * 3:2 tile of heightPx.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.ImageLoader
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A horizontally scrolling row of rounded images, [heightPx] high; each opens its item's click
 * listener.
 */
class SlideWidget(
    private val items: ArrayList<SliderItem>
) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * Read in getOutline every time an outline is computed; the value is not copied when the view
     * is created.
     */
    var cornerRadiusPx = 0f
    /**
     * Gap in pixels after every tile except the last one.
     */
    var spaceBetwenImagesPx = 0

    /**
     * One image of the row. The callers fill only [imageUrl] and [onClickListener]; the other
     * places, never read, keep the six-place order in which they pass them.
     */
    class SliderItem(
        title: String? = null,
        subtitle: String? = null,
        drawableRes: Int? = null,
        val imageUrl: String? = null,
        tag: Any? = null,
        val onClickListener: View.OnClickListener? = null
    )

    /** Built in code, see [createView]. */
    override fun getViewLayoutId() = 0

    override fun createView(parent: ViewGroup): View = RecyclerView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
        // With clipToPadding off, the first and last tiles sit inside the side padding at rest but
        // can scroll through it.
        clipToPadding = false
        setPadding(Defaults.paddingRight, 0, Defaults.paddingRight, 0)
    }

    /**
     * A new adapter is attached on every bind, so all tiles are rebound from items even when the
     * same list view is reused.
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        (holder.itemView as RecyclerView).adapter = ImagesAdapter()
    }

    private inner class ImagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // The background fills the tile until an image covers it.
                setBackgroundColor(context.getETColor(R.color.separatorColor))
                // Without this, the rounded outline would not clip the image and the background.
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                    }
                }
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val image = holder.itemView as ImageView
            // Landscape 3:2 tiles of the row's height, spaced apart except after the last one.
            image.layoutParams = RecyclerView.LayoutParams(heightPx * 3 / 2, heightPx).apply {
                // For 3 items, tiles 0 and 1 get the gap and tile 2 gets none. A heightPx of 200
                // gives tiles of 300 × 200.
                marginEnd = if (position < items.lastIndex) spaceBetwenImagesPx else 0
            }
            ImageLoader.load(image, item.imageUrl)
            // The listener is set even when it is null, so a recycled tile keeps no click handler
            // from another item.
            image.setOnClickListener(item.onClickListener)
        }
    }
}
