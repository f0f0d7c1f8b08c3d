/*
 * Binds a summary card layout from a title resource, an icon and a list of named items, and builds
 * the item rows in code on each bind. The icon is tinted with the primary color, and the edit
 * button is shown only when the card is editable. Every row is a horizontal LinearLayout with a
 * weighted name and an optional amount.
 */
package cz.jalmevel.cityguide.widget

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.WasteSummary
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A titled summary card: icon and title, one line per item (name and amount, dangerous items
 * marked), and an edit action calling [onEdit] while [editable].
 */
class WasteSummaryCardWidget(
    @StringRes private val titleRes: Int,
    @DrawableRes private val iconRes: Int,
    private val items: List<WasteSummary.Item>,
    private val editable: Boolean,
    private val onEdit: () -> Unit
) : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override fun getViewLayoutId() = R.layout.widget_waste_summary_card

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
        val title = context.getString(titleRes)
        findViewById<ImageView>(R.id.wasteSummaryCardIcon)
            .setImageDrawable(context.getETDrawable(iconRes, context.getETColor(R.color.primaryEtColor)))
        findViewById<TextView>(R.id.wasteSummaryCardTitle).text = title
        findViewById<MaterialButton>(R.id.wasteSummaryCardEdit).apply {
            visibility = if (editable) View.VISIBLE else View.GONE
            // The title goes into the button's spoken label, so a screen reader can tell apart the
            // edit actions of different cards.
            contentDescription = context.getString(R.string.waste_summary_edit_description, title)
            // editable is fixed for the widget, so this check always agrees with the button's
            // visibility.
            setOnClickListener { if (editable) onEdit() }
        }
        val list = findViewById<LinearLayout>(R.id.wasteSummaryCardItems)
        // Rows from an earlier bind are removed first. Otherwise a reused card would add its items
        // again below the old ones.
        list.removeAllViews()
        items.forEach { item ->
            list.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // 8 dp of space above every row, including the first.
                setPadding(0, 8.dp, 0, 0)
                addView(TextView(context).apply {
                    text = item.name
                    textSize = 16f
                    setTextColor(context.getETColor(R.color.black))
                    if (item.dangerous) {
                        compoundDrawablePadding = 6.dp
                        setCompoundDrawablesRelativeWithIntrinsicBounds(
                            context.getETDrawable(R.drawable.ic_waste_warning), null, null, null
                        )
                        // The warning icon has no text, so the spoken text is replaced to announce
                        // the item as dangerous.
                        contentDescription = "${item.name}, ${context.getString(R.string.waste_type_dangerous)}"
                    }
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // A blank amount leaves the name alone in its row.
                if (item.amount.isNotBlank()) {
                    addView(TextView(context).apply {
                        text = item.amount
                        textSize = 16f
                        setTextColor(context.getETColor(R.color.gray_darker))
                        setPadding(12.dp, 0, 0, 0)
                    })
                }
            })
        }
    }
}
