// Stand-in for the maker's et_kutils text-block renderer, written from this app's callers.
package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getSp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.json.JSONArray

/** Spacing of rendered blocks, in pixels. */
class BlockConfig {
    var horizontalMarginPx: Int = Defaults.paddingRight
    var topMarginPx: Int = getDp(8)
}

/**
 * Turns text-block JSON into text widgets: `[{"type":"heading","text":"…"},
 * {"type":"paragraph","text":"…"}, {"type":"list","items":["a","b"]}]`. Blocks of another type
 * are skipped.
 */
object BlockRenderer {
    /** @throws org.json.JSONException when [json] is not such an array. */
    fun getWidgetsFromJson(json: String, config: BlockConfig = BlockConfig()): List<MyDynamicWidget<*>> {
        val blocks = JSONArray(json)
        return (0 until blocks.length()).mapNotNull { index ->
            val block = blocks.getJSONObject(index)
            val widget = TextWidget()
            when (block.optString("type")) {
                "heading" -> widget.apply {
                    text = block.getString("text")
                    textSize = getSp(20f)
                    typeface = Typeface.BOLD
                    accessibilityIsHeader = true
                    paddingTopPx = config.topMarginPx + getDp(8)
                }
                "paragraph" -> widget.apply {
                    text = block.getString("text")
                    paddingTopPx = config.topMarginPx
                }
                "list" -> widget.apply {
                    val items = block.getJSONArray("items")
                    text = (0 until items.length()).joinToString("\n") { "•  ${items.getString(it)}" }
                    paddingTopPx = config.topMarginPx
                }
                else -> null
            }?.apply { horizontalPaddingPx = config.horizontalMarginPx }
        }
    }
}
