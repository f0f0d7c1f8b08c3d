/*
 * Provides shared drawing and binding helpers for the waste widgets: rounded boxes, a radio-style
 * marker and the organization row. box is the base, and highlighted and plain only choose its fill
 * and stroke colors. Each call builds a new drawable, so a caller can assign one to a view without
 * sharing it with another.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteOrganization
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable

object WasteOrganizationViews {

    fun primary(context: Context) = context.getETColor(R.color.primaryEtColor)

    /**
     * A null stroke gives a fill-only box; otherwise the border is getDp(1) wide. The radius
     * defaults to getDp(12F).
     */
    fun box(context: Context, fill: Int, stroke: Int?, radius: Float = getDp(12F).toFloat()) = GradientDrawable().apply {
        cornerRadius = radius
        setColor(fill)
        if (stroke != null) setStroke(getDp(1), stroke)
    }

    /**
     * An alpha of 18 out of 255 gives a faint primary fill of about 7%, and 153 gives a stronger
     * border of 60%.
     */
    fun highlighted(context: Context, radius: Float = getDp(12F).toFloat()) = box(
        context,
        ColorUtils.setAlphaComponent(primary(context), 18),
        ColorUtils.setAlphaComponent(primary(context), 153),
        radius
    )

    fun plain(context: Context, radius: Float = getDp(12F).toFloat()) = box(
        context,
        context.getETColor(R.color.white),
        context.getETColor(R.color.separatorColor),
        radius
    )

    /**
     * Unchecked, it returns a bare white circle with a separator-colored border of getDp(2).
     * Checked, it layers a white check, inset getDp(5) on each side, over a solid primary circle.
     * Both results get bounds of the getDp(26) square.
     */
    fun radio(context: Context, checked: Boolean): Drawable {
        val size = getDp(26)
        val oval = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(size, size)
            if (checked) {
                setColor(primary(context))
            } else {
                setColor(context.getETColor(R.color.white))
                setStroke(getDp(2), context.getETColor(R.color.separatorColor))
            }
        }
        if (!checked) {
            oval.setBounds(0, 0, size, size)
            return oval
        }
        val check = context.getETDrawable(R.drawable.icon_survey_check_00, context.getETColor(R.color.white))
        return LayerDrawable(arrayOf<Drawable>(oval, InsetDrawable(check, getDp(5)))).apply {
            setBounds(0, 0, size, size)
        }
    }

    fun bindRow(row: View, organization: WasteOrganization) = with(row) {
        findViewById<ImageView>(R.id.wasteOrganizationIcon)
            .setImageDrawable(context.getETDrawable(R.drawable.icon_budova_thoseo, primary(context)))
        // A missing name or municipality becomes empty text, and the municipality line is then
        // hidden whenever its text is blank.
        findViewById<TextView>(R.id.wasteOrganizationName).text = organization.name.orEmpty()
        findViewById<TextView>(R.id.wasteOrganizationMunicipality).text = organization.municipality?.name.orEmpty()
        findViewById<TextView>(R.id.wasteOrganizationMunicipality)
            .isVisible = !findViewById<TextView>(R.id.wasteOrganizationMunicipality).text.isNullOrBlank()
    }
}
