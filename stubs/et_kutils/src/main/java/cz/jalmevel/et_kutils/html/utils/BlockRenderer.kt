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
 * {"type":"paragraph","text":"…"}, {"type":"list","items":["a","b"]}]`. A block of another type
 * is shown as a paragraph.
 */
object BlockRenderer {
    /** @throws org.json.JSONException when [json] is not such an array. */
    fun getWidgetsFromJson(json: String, config: BlockConfig = BlockConfig()): List<MyDynamicWidget<*>> {
        val blocks = JSONArray(json)
        return (0 until blocks.length()).map { index ->
            val block = blocks.getJSONObject(index)
            TextWidget().apply {
                paddingTopPx = config.topMarginPx
                horizontalPaddingPx = config.horizontalMarginPx
                when (block.optString("type")) {
                    "heading" -> {
                        text = block.getString("text")
                        textSize = getSp(20f)
                        typeface = Typeface.BOLD
                        accessibilityIsHeader = true
                        paddingTopPx += getDp(8)
                    }
                    "list" -> {
                        val items = block.getJSONArray("items")
                        text = (0 until items.length()).joinToString("\n") { "•  ${items.getString(it)}" }
                    }
                    else -> text = block.getString("text")
                }
            }
        }
    }
}
