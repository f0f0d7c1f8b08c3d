/*
 * Binds the plate field, its error line and the add button from the values given at construction.
 * User changes are passed on through callbacks rather than stored in the widget.
 */
package cz.jalmevel.cityguide.widget

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Plate input of the vehicle screen: the typed text goes to [onValueChanged], the add button and
 * the IME done action call [onAdd], and [error] shows under the field when set.
 */
class WasteVehicleInputWidget(
    private val input: String,
    private val error: String?,
    private val onValueChanged: (String) -> Unit,
    private val onAdd: () -> Unit
) : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override fun getViewLayoutId() = R.layout.widget_waste_vehicle_input

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
        val field = findViewById<EditText>(R.id.wasteVehicleInput)
        // The watcher of an earlier bind is dropped before the text is set.
        (field.tag as? TextWatcher)?.let(field::removeTextChangedListener)
        // The old watcher is already removed, so setting input here does not echo back into
        // onValueChanged.
        field.setText(input)
        field.setSelection(field.text.length)
        // Kept in the tag so the next bind of this view can remove it. Without that, each bind
        // would add another watcher, and one edit would call onValueChanged several times.
        field.tag = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = onValueChanged(s?.toString().orEmpty())
        }.also(field::addTextChangedListener)
        // Returns true only for the done action, which consumes it after onAdd runs. Other actions
        // keep their default handling.
        field.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) onAdd() }
        }
        // Not inside apply: there `error` would be the TextView's own error.
        val errorView = findViewById<TextView>(R.id.wasteVehicleError)
        errorView.text = error
        errorView.visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
        // The button and the done action both call onAdd, so they add the plate the same way.
        findViewById<MaterialButton>(R.id.wasteVehicleAdd).setOnClickListener { onAdd() }
    }
}
