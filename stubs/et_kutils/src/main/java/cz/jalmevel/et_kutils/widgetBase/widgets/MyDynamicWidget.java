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
    protected final long id;
    protected final String idString;
    private int paddingTopPx;
    private int paddingBottomPx;
    private int heightPx;

    public MyDynamicWidget(long id, String idString) {
        this.id = id;
        this.idString = idString;
    }

    /** Layout inflated by {@link #createView}; 0 for a widget that builds its view in code. */
    public abstract int getViewLayoutId();

    public abstract void bind(VH holder);

    /** The row's view; widgets without a layout override this. */
    @NonNull
    public View createView(@NonNull ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(getViewLayoutId(), parent, false);
    }

    /** Applies the spacing above and below the row (as margins) and its height when set. */
    public void bindDefault(VH holder) {
        View view = holder.itemView;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        RecyclerView.LayoutParams lp = params == null
                ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, holder.originalHeight)
                : params instanceof RecyclerView.LayoutParams
                ? (RecyclerView.LayoutParams) params
                : new RecyclerView.LayoutParams(params);
        lp.topMargin = paddingTopPx;
        lp.bottomMargin = paddingBottomPx;
        lp.height = heightPx > 0 ? heightPx : holder.originalHeight;
        view.setLayoutParams(lp);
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
        /** Height the view was created with, restored when a widget sets no height. */
        final int originalHeight;

        public DynamicViewHolder(@NonNull View itemView) {
            super(itemView);
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            originalHeight = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
