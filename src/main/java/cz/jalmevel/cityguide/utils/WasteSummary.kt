/*
 * Turns quantities keyed by waste type id into display rows, following the order of the types
 * list. It returns null if any positive quantity lacks a named type, so no partial summary is
 * shown.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteType

object WasteSummary {
    data class Item(
        val name: String,
        val amount: String,
        val dangerous: Boolean = false,
    )

    fun items(
        quantities: Map<String, Int>,
        types: List<WasteType>,
    ): List<Item>? {
        // Every positive quantity needs a type with a usable name.
        if (quantities.any { (id, quantity) -> quantity > 0 && types.none { it.id == id && !it.name.isNullOrBlank() } }) {
            return null
        }

        /**
         * The first type for each id wins. Zero quantities still produce rows. A quantity of 3
         * with the unit label "kg" becomes "3 kg", and a blank label gives just "3".
         */
        return types.distinctBy(WasteType::id).mapNotNull { type ->
            val quantity = quantities[type.id] ?: return@mapNotNull null
            Item(
                name = type.name.orEmpty(),
                amount = listOf(quantity.toString(), type.unit?.getLabel().orEmpty())
                    .filter(String::isNotBlank)
                    .joinToString(" "),
                dangerous = type.dangerous == true,
            )
        }
    }
}
