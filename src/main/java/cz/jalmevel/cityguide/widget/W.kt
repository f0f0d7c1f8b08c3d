/*
 * Factory shortcuts that build the app's common widgets with fixed styling.
 */
package cz.jalmevel.cityguide.widget

import android.widget.ImageView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/** The app's ready-made widgets. */
object W {
    /** Body text: 16 sp, black. */
    fun baseTextWidget(text: String) = TextWidget().apply {
        this.text = text
        // The color is resolved through appContext, so appContext must be set before this is
        // called.
        textColor = appContext.getETColor(R.color.black)
    }

    /** Full-width header photo from [url], 218 dp high unless the caller sets another height. */
    fun detailImageWidget(
        url: String,
        scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    ) = ImageWidget(url, scaleType).apply { heightPx = getDp(218) }

    /** A horizontal row of [items]' images. */
    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>) = SlideWidget(items)
}
