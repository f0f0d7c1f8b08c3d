/*
 * Shows an info card whose title carries a leading icon, above a message. All content is fixed by
 * the constructor arguments. The message comes from messageText when that has visible characters,
 * and otherwise from messageRes. The companion's warning builds the warning variant with a
 * different title and icon.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Informační karta s ikonou, nadpisem a zprávou (vlastní text, jinak řetězcový zdroj).
 */
class WasteInfoWidget(
    @StringRes private val messageRes: Int = R.string.waste_info_message,
    @StringRes private val titleRes: Int = R.string.waste_info_title,
    @DrawableRes private val iconRes: Int = R.drawable.icon_info_00,
    private val messageText: String? = null
) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    private val viewLayoutId = R.layout.widget_waste_info

    override fun getViewLayoutId(): Int = viewLayoutId

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView
        // getETDrawable may return null, in which case apply is skipped and the title is set
        // without an icon.
        val icon = view.context
            .getETDrawable(iconRes, view.context.getETColor(R.color.primaryEtColor))
            ?.apply {
                // setCompoundDrawablesRelative uses the drawable's own bounds, so they must be set
                // here or the icon would not appear. The same 24.dp value is used for both width
                // and height.
                val sizePx = 24.dp
                setBounds(0, 0, sizePx, sizePx)
            }
        // The relative start slot puts the icon on the left in left-to-right layouts and on the
        // right in right-to-left ones.
        view.findViewById<TextView>(R.id.wasteInfoTitle).setCompoundDrawablesRelative(
            icon, null, null, null
        )
        view.findViewById<TextView>(R.id.wasteInfoTitle).setText(titleRes)
        // Null or whitespace-only text falls back to the resource, so warning("  ") shows the
        // default message under the warning title.
        if (!messageText.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.wasteInfoMessage).text = messageText
        } else {
            view.findViewById<TextView>(R.id.wasteInfoMessage).setText(messageRes)
        }
    }

    companion object {
        /**
         * Upozornění s vlastním textem, výstražnou ikonou a nadpisem upozornění.
         */
        fun warning(text: String): WasteInfoWidget = WasteInfoWidget(
            titleRes = R.string.waste_notice_title,
            iconRes = R.drawable.ic_waste_warning,
            messageText = text
        )
    }
}
