// Stand-in for the maker's et_kutils widget base class without an id, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase.widgets;

/** A widget that needs no id of its own. */
public abstract class MyNoIdDynamicWidget<VH extends MyDynamicWidget.DynamicViewHolder>
        extends MyDynamicWidget<VH> {

    public MyNoIdDynamicWidget() {
        super(-1L, null);
    }
}
