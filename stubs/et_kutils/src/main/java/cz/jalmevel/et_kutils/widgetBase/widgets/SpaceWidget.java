// Stand-in for the maker's et_kutils space widget, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase.widgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Empty row of {@link #getHeightPx()} pixels. */
public class SpaceWidget extends MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {

    @Override
    public int getViewLayoutId() {
        return 0;
    }

    @NonNull
    @Override
    public View createView(@NonNull ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return view;
    }

    @Override
    public void bind(DynamicViewHolder holder) {
    }
}
