/*
 * Renders one selectable row in a list of waste vehicles, either a plate or a "none" entry. The
 * constructor gives the base widget -1L and a key built from the plate, or one fixed key when
 * noPlate is set. bind fills the inflated layout's views each time a holder is bound. Selection
 * drives the radio and card colour, and canEdit decides whether the row and the delete button
 * respond.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton

import com.google.android.material.card.MaterialCardView

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * Two widgets with the same plate get the same key, and with noPlate the plate is left out of the
 * key.
 */
class WasteVehicleWidget(
    private val plate: String,
    private val selected: Boolean,
    private val canEdit: Boolean,
    private val onSelectVehicle: () -> Unit,
    private val onDeleteVehicle: () -> Unit,
    private val noPlate: Boolean = false
) : MyDynamicWidget<DynamicViewHolder>(
    -1L, if(noPlate) "waste_vehicle_none" else "waste_vehicle_$plate"
) {

    override fun getViewLayoutId() = R.layout.widget_waste_vehicle

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            findViewById<TextView>(R.id.wasteVehiclePlate).text =
                if (noPlate) context.getString(R.string.waste_vehicle_none) else plate
            // Each property is set on every bind, so nothing from a previous bind of the same view
            // remains.
            findViewById<AppCompatRadioButton>(R.id.wasteVehicleRadio).isChecked = selected
            findViewById<MaterialCardView>(R.id.wasteVehicleCard).setCardBackgroundColor(
                context.getETColor(
                    if (selected) R.color.waste_edit_background else R.color.white
                )
            )
            // The plate fills the string's format argument. The "none" strings take no argument.
            findViewById<LinearLayout>(R.id.wasteVehicleRow).contentDescription =
                if (noPlate) context.getString(if (selected) R.string.waste_vehicle_none_selected else R.string.waste_vehicle_none_select)
                else context.getString(if (selected) R.string.waste_vehicle_selected else R.string.waste_vehicle_select, plate)
            findViewById<LinearLayout>(R.id.wasteVehicleRow).setOnClickListener(
                if (canEdit) View.OnClickListener { onSelectVehicle() } else null
            )
            // Passing a null listener does not reset clickability, so a row that was editable
            // before would otherwise still react to taps.
            findViewById<LinearLayout>(R.id.wasteVehicleRow).isClickable = canEdit
            // The "none" entry never shows delete, even when editing is allowed.
            findViewById<ImageButton>(R.id.wasteVehicleDelete).visibility =
                if (canEdit && !noPlate) View.VISIBLE else View.GONE
            findViewById<ImageButton>(R.id.wasteVehicleDelete).setImageDrawable(
                context.getETDrawable(
                    R.drawable.ic_delete, context.getETColor(R.color.gray_darker)
                )
            )
            findViewById<ImageButton>(R.id.wasteVehicleDelete).contentDescription =
                context.getString(R.string.waste_vehicle_delete, plate)
            findViewById<ImageButton>(R.id.wasteVehicleDelete).setOnClickListener {
                onDeleteVehicle()
            }
        }
    }
}
