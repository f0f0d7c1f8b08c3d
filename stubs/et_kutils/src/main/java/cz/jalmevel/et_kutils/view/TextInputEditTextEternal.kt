// Stand-in for the maker's et_kutils TextInputEditTextEternal, written from this app's callers.
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/** A text field that keeps at most one text watcher, replaced by [setTextChangedListener]. */
class TextInputEditTextEternal(context: Context, attrs: AttributeSet?) :
    TextInputEditText(context, attrs) {
    private var watcher: TextWatcher? = null

    /** Replaces the current watcher with [listener]; null only removes it. */
    fun setTextChangedListener(listener: TextWatcher?) {
        watcher?.let(::removeTextChangedListener)
        watcher = listener
        listener?.let(::addTextChangedListener)
    }
}
