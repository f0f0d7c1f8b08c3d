/*
 * Keeps a list of normalized license plates and the current choice. NO_PLATE (an empty string)
 * means "no plate" was chosen, and null means nothing was chosen. Every mutator does nothing when
 * canEdit is false.
 */
package cz.jalmevel.cityguide.utils

import java.util.Locale

class WasteVehicles(
    plates: List<String>,
    selected: String? = null,
    val canEdit: Boolean = true,
) {
    enum class AddResult {
        ADDED,
        EMPTY,
        DUPLICATE,
        READ_ONLY,
    }

    /**
     * Plates that normalize alike collapse into one. For example, " ab  12 " and "AB 12" both
     * become "AB 12".
     */
    private val values = plates
        .map(::normalize)
        .filter(String::isNotEmpty)
        .distinct()
        .toMutableList()

    var selected: String? = selected
        ?.let(::normalize)
        ?.takeIf { it.isEmpty() || it in values }
        private set

    val plates: List<String> get() = values.toList()
    val hasSelection: Boolean get() = selected != null

    fun add(input: String): AddResult {
        if (!canEdit) return AddResult.READ_ONLY
        val value = normalize(input)
        return when {
            value.isEmpty() -> AddResult.EMPTY
            value in values -> AddResult.DUPLICATE
            else -> {
                values += value
                selected = value
                AddResult.ADDED
            }
        }
    }

    fun select(plate: String) {
        // The argument is compared without normalizing, so only exact entries from plates, or
        // NO_PLATE, are accepted.
        if (canEdit && (plate.isEmpty() || plate in values)) selected = plate
    }

    fun selectNoPlate() = select(NO_PLATE)

    fun remove(plate: String) {
        if (!canEdit || plate.isEmpty()) return
        values -= plate
        // The selection is cleared only when the removed plate was the selected one.
        if (selected == plate) selected = null
    }

    companion object {
        const val NO_PLATE = ""

        fun normalize(value: String): String =
            value.trim().replace(Regex("""\s+"""), " ").uppercase(Locale.ROOT)

        fun plateOrNull(value: String?): String? = value?.let(::normalize)?.takeIf(String::isNotEmpty)
    }
}
