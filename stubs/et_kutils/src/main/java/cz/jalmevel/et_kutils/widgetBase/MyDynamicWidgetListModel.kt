// Stand-in for the maker's et_kutils widget list model, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The rows of one widget list, in order. */
class MyDynamicWidgetListModel {
    val widgets = ArrayList<MyDynamicWidget<*>>()

    fun add(widget: MyDynamicWidget<*>) {
        widgets.add(widget)
    }

    fun addAll(list: Collection<MyDynamicWidget<*>>) {
        widgets.addAll(list)
    }
}
