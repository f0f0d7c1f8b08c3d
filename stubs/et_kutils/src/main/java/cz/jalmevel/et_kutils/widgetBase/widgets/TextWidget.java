// Stand-in for the maker's et_kutils text widget, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase.widgets;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.jalmevel.et_kutils.ContextUtilsKt;
import cz.jalmevel.et_kutils.Defaults;
import cz.jalmevel.et_kutils.DimensionsKt;

/** A row of text; sizes are in pixels. */
public class TextWidget extends MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
    private String text = "";
    private float textSize = DimensionsKt.getSp(16f);
    private int typeface = Typeface.NORMAL;
    private Integer textColor;
    private int gravity = Gravity.START;
    private boolean accessibilityIsHeader;
    private int horizontalPaddingPx = Defaults.INSTANCE.getPaddingRight();

    @Override
    public int getViewLayoutId() {
        return 0;
    }

    @NonNull
    @Override
    public View createView(@NonNull ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void bind(DynamicViewHolder holder) {
        TextView view = (TextView) holder.itemView;
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setTypeface(Typeface.defaultFromStyle(typeface));
        view.setTextColor(textColor != null ? textColor
                : ContextUtilsKt.getThemeColor(view.getContext(), android.R.attr.textColorPrimary));
        view.setGravity(gravity);
        view.setPadding(horizontalPaddingPx, 0, horizontalPaddingPx, 0);
        ViewCompat.setAccessibilityHeading(view, accessibilityIsHeader);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Text size in pixels; 16 sp unless set. */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /** Style of {@link Typeface}, e.g. {@link Typeface#BOLD}. */
    public int getTypeface() {
        return typeface;
    }

    public void setTypeface(int typeface) {
        this.typeface = typeface;
    }

    /** ARGB colour; null for the theme's primary text colour. */
    public Integer getTextColor() {
        return textColor;
    }

    public void setTextColor(Integer textColor) {
        this.textColor = textColor;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public boolean getAccessibilityIsHeader() {
        return accessibilityIsHeader;
    }

    public void setAccessibilityIsHeader(boolean accessibilityIsHeader) {
        this.accessibilityIsHeader = accessibilityIsHeader;
    }

    public int getHorizontalPaddingPx() {
        return horizontalPaddingPx;
    }

    public void setHorizontalPaddingPx(int horizontalPaddingPx) {
        this.horizontalPaddingPx = horizontalPaddingPx;
    }
}
