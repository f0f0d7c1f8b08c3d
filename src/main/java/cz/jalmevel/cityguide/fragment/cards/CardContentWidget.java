/*
 * Binds one row of a card list into widget_card_content on every bind. Each view is set fully, so
 * a recycled view keeps nothing from another row. The fields are plain settings read only by bind.
 * The content colour is chosen once per bind and applied to the texts and icon tints, and
 * background builds a new shape from first, last and outlined.
 */
package cz.jalmevel.cityguide.fragment.cards;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import cz.jalmevel.cityguide.Icon;
import cz.jalmevel.cityguide.R;
import cz.jalmevel.et_kutils.DimensionsKt;
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget;
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget;

/**
 * One row of a card: icon, title, subtitle and end icon. Rows from {@code first} to {@code last}
 * draw as one card with lines between them; an {@code outlined} row is filled with the primary
 * colour and white content unless {@code contentColor} is set.
 */
public class CardContentWidget extends MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
    private String title;
    private String subtitle;
    private Icon icon;
    private Drawable iconDrawable;
    private Drawable endIcon;
    private boolean showEndIcon;
    private boolean outlined;
    /**
     * Bold unless turned off.
     */
    private boolean titleBold = true;
    private Integer contentColor;
    private boolean first;
    private boolean last;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    @Override
    public int getViewLayoutId() {
        return R.layout.widget_card_content;
    }

    @Override
    public void bind(DynamicViewHolder holder) {
        View view = holder.itemView;
        Context context = view.getContext();
        // Chosen in this order: contentColor, then white for an outlined row, else null, which
        // leaves the defaults below. For example, an outlined row with a red contentColor gets red
        // text and icons.
        Integer color = contentColor != null ? contentColor : outlined ? Integer.valueOf(Color.WHITE) : null;
        // A null tint list also clears a tint left on a recycled view.
        ColorStateList tint = color != null ? ColorStateList.valueOf(color) : null;

        View row = view.findViewById(R.id.cardContentRow);
        // An inset background brings its own padding, so the layout's padding is put back.
        int start = row.getPaddingStart();
        int top = row.getPaddingTop();
        int end = row.getPaddingEnd();
        int bottom = row.getPaddingBottom();
        // A new background is set on every bind, since a recycled view may have held a row with
        // other ends or style.
        row.setBackground(background(context));
        row.setPaddingRelative(start, top, end, bottom);
        row.setOnClickListener(onClickListener);
        // setOnClickListener makes the row clickable even for null, so clickable is set from the
        // listener each time.
        row.setClickable(onClickListener != null);
        row.setOnLongClickListener(onLongClickListener);
        // The same for long clicks.
        row.setLongClickable(onLongClickListener != null);

        TextView titleView = view.findViewById(R.id.cardContentTitle);
        titleView.setText(title);
        // Passing null keeps the view's typeface family and sets only the style.
        titleView.setTypeface(null, titleBold ? Typeface.BOLD : Typeface.NORMAL);
        titleView.setTextColor(color != null ? color : ContextCompat.getColor(context, R.color.black));

        TextView subtitleView = view.findViewById(R.id.cardContentSubtitle);
        subtitleView.setText(subtitle);
        // Hidden for a null or empty subtitle.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        subtitleView.setTextColor(color != null ? color : ContextCompat.getColor(context, R.color.gray_darker));

        ImageView iconView = view.findViewById(R.id.cardContentIcon);
        // icon loads its PNG from the assets on each bind, and a missing asset hides the view.
        Drawable startIcon = iconDrawable != null ? iconDrawable : icon != null ? icon.getDrawable() : null;
        iconView.setImageDrawable(startIcon);
        iconView.setVisibility(startIcon != null ? View.VISIBLE : View.GONE);
        // The same tint as the texts, or none.
        ImageViewCompat.setImageTintList(iconView, tint);

        ImageView endView = view.findViewById(R.id.cardContentEndIcon);
        endView.setImageDrawable(endIcon);
        // Shown only with both the flag and a drawable.
        endView.setVisibility(showEndIcon && endIcon != null ? View.VISIBLE : View.GONE);
        ImageViewCompat.setImageTintList(endView, tint);
    }

    /** Rounded at the card's ends; a row above another hides its bottom border under the next row's top one. */
    private Drawable background(Context context) {
        // Corner radius 12 dp and border 1 dp, converted to pixels.
        float radius = DimensionsKt.getDp(12f);
        int stroke = DimensionsKt.getDp(1);
        float top = first ? radius : 0f;
        float bottom = last ? radius : 0f;
        int primary = ContextCompat.getColor(context, R.color.primaryEtColor);
        GradientDrawable shape = new GradientDrawable();
        // Radii come in x and y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners. So a first row that is not last gets only its top corners rounded, and a middle
        // row gets none.
        shape.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        // Outlined rows are filled and bordered with the primary colour; the others are white with
        // a separator-coloured border.
        shape.setColor(outlined ? primary : ContextCompat.getColor(context, R.color.white));
        shape.setStroke(stroke, outlined ? primary : ContextCompat.getColor(context, R.color.separatorColor));
        // The negative inset pushes the shape's bottom edge one stroke width below the row, where
        // the next row's top border is drawn. The last row keeps its own bottom border.
        return last ? shape : new InsetDrawable(shape, 0, 0, 0, -stroke);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** Start icon; {@link #getIconDrawable()} wins when both are set. */
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    /** Shown at the end when {@link #getShowEndIcon()} is true. */
    public Drawable getEndIcon() {
        return endIcon;
    }

    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    public boolean getShowEndIcon() {
        return showEndIcon;
    }

    public void setShowEndIcon(boolean showEndIcon) {
        this.showEndIcon = showEndIcon;
    }

    public boolean getOutlined() {
        return outlined;
    }

    public void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    public boolean getTitleBold() {
        return titleBold;
    }

    public void setTitleBold(boolean titleBold) {
        this.titleBold = titleBold;
    }

    /** ARGB colour of the texts and icons; null for the defaults. */
    public Integer getContentColor() {
        return contentColor;
    }

    public void setContentColor(Integer contentColor) {
        this.contentColor = contentColor;
    }

    /** Top row of its card (read as {@code first} or {@code isFirst}). */
    public boolean getFirst() {
        return first;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    /** Bottom row of its card (read as {@code last} or {@code isLast}). */
    public boolean getLast() {
        return last;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    /**
     * Read by bind, which also makes the row clickable only while a listener is set.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }
}
