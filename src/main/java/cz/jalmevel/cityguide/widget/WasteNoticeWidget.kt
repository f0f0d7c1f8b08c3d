/*
 * Shows the single string resource messageRes in a box tinted with the primary color, with a
 * primary-tinted info icon at the start of the text.
 */
package cz.jalmevel.cityguide.widget

import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.WasteOrganizationViews.highlighted
import cz.jalmevel.cityguide.widget.WasteOrganizationViews.primary
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class WasteNoticeWidget(private val messageRes: Int) : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override fun getViewLayoutId() = R.layout.widget_waste_notice

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.wasteNoticeText).apply {
            val color = primary(context)
            background = highlighted(context)
            val icon = context.getETDrawable(R.drawable.icon_info_00, color)
            // Bounds must be set first, since setCompoundDrawablesRelative keeps the drawable's
            // current bounds; if the icon does not resolve, it stays null and no icon is shown.
            icon?.setBounds(0, 0, getDp(22), getDp(22))
            setCompoundDrawablesRelative(icon, null, null, null)
            setText(messageRes)
        }
    }
}
