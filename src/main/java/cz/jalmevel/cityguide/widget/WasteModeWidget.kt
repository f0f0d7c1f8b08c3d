/*
 * Shows a two-sided toggle between person and organization mode, followed by a card for the chosen
 * organization when there is one. Everything is derived from the constructor values on each bind:
 * a non-null selection means organization mode, and canChange decides whether the card offers a
 * change action. The widget never changes its own state; taps only reach the three callbacks.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteOrganization
import cz.jalmevel.cityguide.widget.WasteOrganizationViews.bindRow
import cz.jalmevel.cityguide.widget.WasteOrganizationViews.box
import cz.jalmevel.cityguide.widget.WasteOrganizationViews.primary
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * The base constructor receives a string that combines the selected id and canChange, so id "7"
 * with true gives waste_mode_7true, and no selection with false gives waste_mode_false.
 */
class WasteModeWidget(
    private val selected: WasteOrganization?,
    private val canChange: Boolean,
    private val onPerson: () -> Unit,
    private val onOrganization: () -> Unit,
    private val onChange: () -> Unit
) : MyDynamicWidget<DynamicViewHolder>(-1, "waste_mode_${selected?.id.orEmpty()}$canChange") {

    override fun getViewLayoutId() = R.layout.widget_waste_mode

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
        super.bindDefault(holder)
        val primaryColor = primary(context)
        val useOrganization = selected != null
        findViewById<LinearLayout>(R.id.wasteModeToggle)
            .background = box(context, context.getETColor(R.color.separatorColor), null, getDp(12F).toFloat())
        // Exactly one side is active: it gets a primary rounded fill, white text and the selected
        // state, while the other side gets no fill and gray text.
        listOf(
            findViewById<TextView>(R.id.wasteModePerson) to !useOrganization,
            findViewById<TextView>(R.id.wasteModeOrganization) to useOrganization
        ).forEach { (view, active) ->
            view.background = if (active) box(context, primaryColor, null, getDp(9F).toFloat()) else null
            view.setTextColor(if (active) Color.WHITE else context.getETColor(R.color.gray_darker))
            view.isSelected = active
        }
        // Each side calls back only when it is not already the current mode, so tapping the active
        // side does nothing.
        findViewById<TextView>(R.id.wasteModePerson).setOnClickListener {
            if (useOrganization) onPerson()
        }
        findViewById<TextView>(R.id.wasteModeOrganization).setOnClickListener {
            if (!useOrganization) onOrganization()
        }
        findViewById<TextView>(R.id.wasteModeOrganizationLabel)
            .isVisible = selected != null
        findViewById<View>(R.id.wasteModeOrganizationCard)
            .isVisible = selected != null
        // Without an organization, binding ends here with the label and card already hidden.
        val organization = selected ?: return@with
        findViewById<View>(R.id.wasteModeOrganizationCard).background =
            box(context, context.getETColor(R.color.white), primaryColor, getDp(12F).toFloat())
        bindRow(findViewById<View>(R.id.wasteModeOrganizationCard), organization)
        val action = findViewById<View>(R.id.wasteModeOrganizationCard)
            .findViewById<TextView>(R.id.wasteOrganizationAction)
        action.isVisible = canChange
        action.setText(R.string.waste_organization_change)
        // Bounds are set first because setCompoundDrawablesRelative draws the drawable at its
        // existing bounds.
        val icon = context.getETDrawable(R.drawable.ic_arrow_down, primaryColor)
        icon?.setBounds(0, 0, getDp(20), getDp(20))
        action.setCompoundDrawablesRelative(null, null, icon, null)
        findViewById<View>(R.id.wasteModeOrganizationCard).setOnClickListener(
            if (canChange) View.OnClickListener { onChange() } else null
        )
        // This must come after setOnClickListener, which makes a view clickable even for a null
        // listener.
        findViewById<View>(R.id.wasteModeOrganizationCard).isClickable = canChange
    }
}
