package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteType

/** User-editable waste quantities, independent from Android lifecycle and persistence. */
class WasteSelection(
    types: List<WasteType>,
    initialQuantities: Map<String, Int> = emptyMap(),
    val canEdit: Boolean = true,
) {
    val types = availableTypes(types)
    /**
     * Drops zero or negative amounts and ids not among the available types, so canConfirm counts
     * only usable entries.
     */
    private val values = initialQuantities
        .filterValues { it > 0 }
        .filterKeys { key -> this.types.any { it.id == key } }
        .toMutableMap()

    var editingId: String? = null
        private set
    var input: String = ""
        private set

    /** Immutable snapshot of the current quantities. */
    val quantities: Map<String, Int>
        get() = values.toMap()

    /** Starts editing a known type and prefills its current quantity. */
    fun edit(id: String) {
        if (!canEdit) return
        if (types.any { it.id == id }) {
            editingId = id
            input = values[id]?.toString().orEmpty()
        }
    }

    /** Keeps the raw text and stores a quantity only for positive ASCII-decimal input. */
    fun updateInput(text: String) {
        val id = editingId ?: return
        if (!canEdit) return
        input = text

        // Only ASCII digits are accepted, so "+5", " 5" or "0" clear the quantity, and "012"
        // stores 12. Values above Int.MAX_VALUE fail toIntOrNull and also clear it. The raw text
        // stays in input either way.
        val parsed = text
            .takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
            ?.toIntOrNull()
            ?.takeIf { it > 0 }

        when {
            // An unchanged value skips the map write.
            values[id] == parsed -> Unit
            parsed == null -> values.remove(id)
            else -> values[id] = parsed
        }
    }

    /** Removes a quantity and exits the active editor if it belongs to the removed type. */
    fun remove(id: String) {
        if (!canEdit) return
        values.remove(id)
        if (editingId == id) {
            finishEditing()
        }
    }

    /** Discards the temporary editor buffer without changing the retained quantities. */
    fun finishEditing() {
        editingId = null
        input = ""
    }

    /** True when at least one type has a quantity. */
    fun canConfirm(): Boolean = values.isNotEmpty()

    companion object {
        // A null enabled flag counts as enabled. For duplicate ids the first type wins.
        fun availableTypes(types: List<WasteType>): List<WasteType> =
            types
                .filter { it.enabled != false && !it.id.isNullOrBlank() }
                .distinctBy(WasteType::id)
    }
}
