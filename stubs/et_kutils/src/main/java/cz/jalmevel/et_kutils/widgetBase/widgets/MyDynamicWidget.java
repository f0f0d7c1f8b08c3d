// Stand-in for the maker's et_kutils widget base class, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of a widget list. The adapter creates its view with {@link #createView}, then calls
 * {@link #bindDefault} and {@link #bind} on every bind.
 */
public abstract class MyDynamicWidget<VH extends MyDynamicWidget.DynamicViewHolder> {
    private int paddingTopPx;
    private int paddingBottomPx;
    private int heightPx;

    /** The callers pass ids; nothing here reads them. */
    public MyDynamicWidget(long id, String idString) {
    }

    /** Layout inflated by {@link #createView}; 0 for a widget that builds its view in code. */
    public abstract int getViewLayoutId();

    public abstract void bind(VH holder);

    /** The row's view; widgets without a layout override this. */
    @NonNull
    public View createView(@NonNull ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(getViewLayoutId(), parent, false);
    }

    /**
     * Applies the spacing above and below the row (as margins) and its height when set; the view
     * has RecyclerView layout params from {@link #createView}.
     */
    public void bindDefault(VH holder) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        lp.topMargin = paddingTopPx;
        lp.bottomMargin = paddingBottomPx;
        if (heightPx > 0) {
            lp.height = heightPx;
        }
        holder.itemView.setLayoutParams(lp);
    }

    public int getPaddingTopPx() {
        return paddingTopPx;
    }

    public void setPaddingTopPx(int paddingTopPx) {
        this.paddingTopPx = paddingTopPx;
    }

    public int getPaddingBottomPx() {
        return paddingBottomPx;
    }

    public void setPaddingBottomPx(int paddingBottomPx) {
        this.paddingBottomPx = paddingBottomPx;
    }

    /** Row height in pixels; 0 keeps the height of the view's own layout. */
    public int getHeightPx() {
        return heightPx;
    }

    public void setHeightPx(int heightPx) {
        this.heightPx = heightPx;
    }

    public static class DynamicViewHolder extends RecyclerView.ViewHolder {
        public DynamicViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
