/*
 * Builds a vertical list of day and time rows inside the container from the layout, rebuilding all
 * children on every bind. bind clears the container, adds an optional bold heading, then one
 * horizontal line per Row with a 1dp divider only between neighbours. All row views are created in
 * code, so their styling lives in createRow and the title block.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** Availability list for `widget_reservation_availability`: optional title, day rows with a divider between. */
class ReservationAvailabilityWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /** Optional section title; not shown when null or blank. */
    var titleText: String? = null
    /**
     * Rows are shown in the order given; an empty list leaves only the title, or nothing at all.
     */
    var rows: List<Row> = emptyList()

    /** Whether the day text of each row is bold. */
    var dayTextBold: Boolean = true

    private val viewLayoutId = R.layout.widget_reservation_availability
    override fun getViewLayoutId() = viewLayoutId

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val container = holder.itemView.findViewById<LinearLayout>(
            R.id.reservationAvailabilityRowsContainer
        )
        // Views are recreated from scratch because a recycled holder can still carry children from
        // an earlier bind.
        container.removeAllViews()

        titleText?.takeIf { it.isNotBlank() }?.let { title ->
            container.addView(TextView(container.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                text = title
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(context.getETColor(R.color.black))
                setPadding(
                    getDp(20), getDp(18), getDp(20), getDp(8)
                )
                // Marks the title as a heading for accessibility services, so screen readers can
                // jump to it.
                ViewCompat.setAccessibilityHeading(this, true)
            })
        }

        rows.forEachIndexed { index, row ->
            container.addView(createRow(container, row))
            // Skipped after the last row: with three rows the loop adds row, divider, row,
            // divider, row.
            if (index < rows.lastIndex) container.addView(createDivider(container))
        }
    }

    /**
     * The day text takes its own width on the left; the time view gets width 0 with weight 1, so
     * it fills the rest and, aligned END, sits flush right.
     */
    private fun createRow(parent: LinearLayout, row: Row): View = LinearLayout(parent.context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(
            getDp(20), getDp(18), getDp(20), getDp(18)
        )

        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            text = row.dayText
            setTextColor(context.getETColor(R.color.black))
            textSize = 18f
            // dayTextBold is read when the view is created, so a change takes effect on the next
            // bind.
            typeface = if (dayTextBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        })

        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
            gravity = Gravity.END
            text = row.timeText
            setTextColor(context.getETColor(R.color.gray_darker))
            textSize = 18f
        })
    }

    /**
     * A full-width line, 1dp high, in the separator color.
     */
    private fun createDivider(parent: LinearLayout): View = View(parent.context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getDp(1)
        )
        setBackgroundColor(context.getETColor(R.color.separatorColor))
    }

    data class Row(
        val dayText: String,
        val timeText: String
    )
}
