// Stand-in for the maker's et_kutils widget list adapter, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/** Shows a [MyDynamicWidgetListModel]. The view type is a number kept per widget class. */
class MyDynamicWidgetAdapter : RecyclerView.Adapter<DynamicViewHolder>() {
    private var widgets: List<MyDynamicWidget<*>> = emptyList()
    private val typeOwners = HashMap<Int, MyDynamicWidget<*>>()
    private val classTypes = HashMap<Class<*>, Int>()

    /** Replaces all rows with those of [model]. */
    @SuppressLint("NotifyDataSetChanged")
    fun updateData(model: MyDynamicWidgetListModel) {
        widgets = model.widgets
        notifyDataSetChanged()
    }

    override fun getItemCount() = widgets.size

    override fun getItemViewType(position: Int): Int {
        val widget = widgets[position]
        val type = classTypes.getOrPut(widget.javaClass) { classTypes.size }
        typeOwners[type] = widget
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DynamicViewHolder(typeOwners.getValue(viewType).createView(parent))

    override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        val widget = widgets[position] as MyDynamicWidget<DynamicViewHolder>
        widget.bindDefault(holder)
        widget.bind(holder)
    }
}
