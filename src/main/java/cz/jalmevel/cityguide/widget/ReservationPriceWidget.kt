/*
 * Binds five optional price strings to fixed text views of one layout and hides each view whose
 * text is missing.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Price section of `widget_reservation_price`: the tier label, the price with its unit, the day
 * limit and another tier's price. A null or blank text hides its line.
 */
class ReservationPriceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * The five fields are read only in bind, so they must be set before the widget is bound.
     */
    var priceTierText: String? = null
    var displayedPriceText: String? = null
    var priceUnitText: String? = null
    var dayLimitText: String? = null
    var secondaryPriceText: String? = null

    override fun getViewLayoutId() = R.layout.widget_reservation_price

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView
        view.findViewById<TextView>(R.id.reservationPriceTier).show(priceTierText)
        view.findViewById<TextView>(R.id.reservationPriceValue).show(displayedPriceText)
        // The unit belongs to the price, so it is hidden with it.
        view.findViewById<TextView>(R.id.reservationPriceUnit)
            .show(priceUnitText?.takeIf { !displayedPriceText.isNullOrBlank() })
        view.findViewById<TextView>(R.id.reservationPriceDayLimit).show(dayLimitText)
        view.findViewById<TextView>(R.id.reservationPriceSecondary).show(secondaryPriceText)
    }

    /**
     * The text is trimmed for display, but visibility is decided on the untrimmed value.
     * Whitespace-only text counts as blank, so "  " hides the line as well.
     */
    private fun TextView.show(value: String?) {
        text = value?.trim()
        visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
