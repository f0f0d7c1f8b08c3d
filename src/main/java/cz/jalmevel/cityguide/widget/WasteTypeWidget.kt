/*
 * Binds one waste type row of a selection: name, dangerous badge, quantity text, remove button and
 * an inline editor. The row counts as editing only when three things hold: it is focused, the
 * selection allows edits, and editingId names this type. Only the editing row gets an input filled
 * from selection.input, a text watcher that forwards each change and refreshes the quantity line,
 * and a deferred focus request that opens the soft keyboard. Every bind first removes the
 * listeners a recycled view may carry.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * One waste type of the selection: name, dangerous mark and the current quantity with its unit.
 * Tapping the row starts editing ([onEdit]); the focused row shows a digits field whose text goes
 * to [onValueChanged], and its IME done action calls [onDone]. A read-only selection edits nothing.
 */
class WasteTypeWidget(
    private val type: WasteType,
    private val selection: WasteSelection,
    private val onEdit: () -> Unit,
    private val onRemove: () -> Unit,
    private val onValueChanged: (String) -> Unit,
    private val onDone: () -> Unit,
    private val focused: Boolean
) : MyDynamicWidget<DynamicViewHolder>(-1L, "waste_type_${type.id}") {

    override fun getViewLayoutId() = R.layout.widget_waste_type

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
        val name = type.name.orEmpty()
        val unit = type.unit?.getLabel().orEmpty()
        // If any condition fails the row stays plain. For example, a focused row whose type is not
        // editingId does not edit.
        val editing = focused && selection.canEdit && selection.editingId == type.id
        findViewById<TextView>(R.id.wasteTypeName).text = name
        findViewById<TextView>(R.id.wasteTypeDangerous).apply {
            visibility = if (type.dangerous == true) View.VISIBLE else View.GONE
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                context.getETDrawable(R.drawable.ic_waste_warning), null, null, null
            )
        }
        val quantityView = findViewById<TextView>(R.id.wasteTypeQuantity)
        val remove = findViewById<ImageButton>(R.id.wasteTypeRemove)
        // Called again on each typed change, so the row follows the quantity being typed.
        fun showQuantity() {
            val quantity = selection.quantities[type.id]
            // A type with no entry in quantities shows the not-set text. Otherwise the text is the
            // value and the unit joined by a space, with the unit left out when blank.
            quantityView.text = quantity
                ?.let { listOf(it.toString(), unit).filter(String::isNotBlank).joinToString(" ") }
                ?: context.getString(R.string.waste_type_not_set)
            // Remove is offered only when the type has a quantity and the selection can be edited.
            remove.visibility = if (selection.canEdit && quantity != null) View.VISIBLE else View.GONE
        }
        showQuantity()
        findViewById<MaterialCardView>(R.id.wasteTypeCard).setCardBackgroundColor(
            context.getETColor(if (editing) R.color.waste_edit_background else R.color.white)
        )
        findViewById<LinearLayout>(R.id.wasteTypeRow).apply {
            contentDescription = context.getString(R.string.waste_type_edit, name)
            // The editing row takes no taps, so tapping it while typing does not restart editing.
            setOnClickListener(if (selection.canEdit && !editing) View.OnClickListener { onEdit() } else null)
            // A null listener still marks the row clickable, so this comes after it.
            isClickable = selection.canEdit && !editing
        }
        remove.apply {
            setImageDrawable(context.getETDrawable(R.drawable.ic_delete, context.getETColor(R.color.gray_darker)))
            contentDescription = context.getString(R.string.waste_type_remove, name)
            setOnClickListener { onRemove() }
        }
        findViewById<View>(R.id.wasteTypeEditor).visibility = if (editing) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.wasteTypeUnit).text = unit
        val input = findViewById<EditText>(R.id.wasteTypeInput)
        // A recycled view still carries the watcher of the row it showed before.
        (input.tag as? TextWatcher)?.let(input::removeTextChangedListener)
        // Cleared before the editing check, so a row that is no longer editing keeps no watcher
        // and no done handler.
        input.tag = null
        input.setOnEditorActionListener(null)
        if (!editing) return@with
        // setText runs before the new watcher is added, so restoring selection.input does not call
        // onValueChanged.
        input.setText(selection.input)
        input.setSelection(input.text.length)
        // Returns true only for the done action, which then calls onDone. Any other action is left
        // to the default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) onDone() }
        }
        // The watcher is kept in the view's tag so that the next bind of this view can find and
        // remove it.
        input.tag = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                onValueChanged(s?.toString().orEmpty())
                showQuantity()
            }
        }.also(input::addTextChangedListener)
        // The row is bound before it is attached, so focus and keyboard wait for the next frame.
        input.post {
            // The keyboard is requested only when the input actually took focus.
            if (input.requestFocus()) {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
