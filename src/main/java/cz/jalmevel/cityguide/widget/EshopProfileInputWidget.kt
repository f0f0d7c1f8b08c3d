/*
 * Renders one editable profile field and tracks it against its last saved value. The widget owns
 * text, savedText and errorText. bind pushes them into the reused views, and the TextWatcher
 * writes user edits back into text and forwards them to onTextChanged. Saving is allowed only when
 * the trimmed text differs from savedText and the validator returns null. Both the save button and
 * the IME Done action check that same canSave before calling onSave.
 */
package cz.jalmevel.cityguide.widget

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.view.TextInputEditTextEternal
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** Profile input row for `widget_eshop_profile_input`: icon + text field, clear + save buttons
 *  (save gated by [validator]), optional validation error. */
class EshopProfileInputWidget(
    idString: String,
    private val iconUrl: String,
    private val hint: String,
    private val inputType: Int = InputType.TYPE_CLASS_TEXT
) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1, idString) {

    private val viewLayoutId = R.layout.widget_eshop_profile_input
    override fun getViewLayoutId() = viewLayoutId

    var text: String = ""
    var savedText: String = ""
    var errorText: String? = null
    var tintColor: Int? = null

    /** Validates (trimmed) text for submission — null means OK. Used to gate the save button. */
    var validator: ((String) -> String?)? = null

    /** Called after every text change with the new text. */
    var onTextChanged: ((String) -> Unit)? = null

    /** Called only when the save button/IME action is pressed AND the input [canSave]. */
    var onSave: (() -> Unit)? = null

    /**
     * Both sides are trimmed, so text " Ann " against a saved "Ann" is not dirty and cannot be
     * saved.
     */
    private val isDirty: Boolean get() = text.trim() != savedText.trim()

    /**
     * A missing validator counts as valid; otherwise any non-null message, even an empty one,
     * blocks saving.
     */
    private val isValid: Boolean get() = validator?.invoke(text.trim()) == null

    private val canSave: Boolean get() = isDirty && isValid

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView
        bindDefault(holder)

        view.findViewById<AppCompatImageView>(R.id.eshopProfileInputIcon)
            .setImageDrawable(Icon(iconUrl, tintColor).drawable)

        val editText = view.findViewById<TextInputEditTextEternal>(R.id.eshopProfileInputEditText)
        // Detach the watcher first, so the setText below, run while rebinding a recycled view,
        // does not echo back into text and onTextChanged.
        editText.setTextChangedListener(null)
        editText.hint = hint
        // Assigned only when it differs, so a rebind does not re-apply the input type each time.
        if (editText.inputType != inputType) editText.inputType = inputType
        // Overwrite only when the field differs, which keeps the cursor where the user left it;
        // after a real replace the cursor moves to the end.
        if (editText.text?.toString() != text) {
            editText.setText(text)
            editText.setSelection(editText.text?.length ?: 0)
        }
        editText.setTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                text = s?.toString() ?: ""
                onTextChanged?.invoke(text)
            }
        })
        // Returning false for other actions, or when saving is not allowed, lets the default
        // editor handling run.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && canSave) {
                onSave?.invoke()
                true
            } else false
        }

        val clear = view.findViewById<AppCompatImageView>(R.id.eshopProfileInputClear)
        // Visibility is decided from text at bind time; the clear button goes through setText,
        // which fires the watcher and so updates text.
        clear.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        view.findViewById<AppCompatImageView>(R.id.eshopProfileInputClear).setOnClickListener {
            view.findViewById<TextInputEditTextEternal>(R.id.eshopProfileInputEditText).setText("")
        }

        view.findViewById<TextView>(R.id.eshopProfileInputSave).isEnabled = canSave
        // When saving is allowed the color is tintColor if set, else the primary color; otherwise
        // it is always gray.
        view.findViewById<TextView>(R.id.eshopProfileInputSave).setTextColor(
            if (canSave) (tintColor ?: ContextCompat.getColor(view.context, R.color.primaryEtColor))
            else ContextCompat.getColor(view.context, R.color.gray_darker)
        )
        view.findViewById<TextView>(R.id.eshopProfileInputSave).setOnClickListener {
            // Checked again on click, because text may have changed since bind.
            if (canSave) onSave?.invoke()
        }

        val errorView = view.findViewById<TextView>(R.id.eshopProfileInputError)
        errorView.text = errorText ?: ""
        // A blank error hides the row, while the view's text is still set to whatever errorText
        // holds.
        errorView.visibility = if (errorText?.isNotBlank() == true) View.VISIBLE else View.GONE
    }
}
