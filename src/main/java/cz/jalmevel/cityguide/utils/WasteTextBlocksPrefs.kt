/*
 * Records whether a text block of a given kind was already shown for a yard. Each flag is a
 * boolean stored under the key kind_yardId in a private preferences file.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import androidx.core.content.edit
import cz.jalmevel.et_kutils.appContext

object WasteTextBlocksPrefs {
    const val RULES = "rules"

    /**
     * Being lazy, this reads appContext only on first use.
     */
    private val prefs by lazy {
        appContext.getSharedPreferences("${appContext.packageName}.waste_text_blocks", Context.MODE_PRIVATE)
    }

    fun wasShown(kind: String, yardId: String): Boolean =
        prefs.getBoolean("${kind}_$yardId", false)

    fun markShown(kind: String, yardId: String) {
        prefs.edit { putBoolean("${kind}_$yardId", true) }
    }
}
