// Stand-in for the maker's et_kutils widget list dialog, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.getDp

/** A dialog around a widget list: [initDialog] wraps the list, then [loadData] fills it. */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {
    var adapter: MyDynamicWidgetAdapter? = null
        private set

    /** Builds the dialog that shows [layout]. */
    abstract fun initDialog(layout: View): Dialog

    open fun loadData() {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val list = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            setPadding(getDp(24), getDp(8), getDp(24), 0)
        }
        adapter = MyDynamicWidgetAdapter().also { list.adapter = it }
        return initDialog(list).also { loadData() }
    }
}
