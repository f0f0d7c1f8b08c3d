/*
 * Picks the waste yard card out of a card list. A null or empty list gives null.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.Card

object WasteCards {
    private const val TYPE = "waste"

    /** The user's waste yard card: the first card of type "waste" with a number and a QR scheme. */
    fun dumpCard(cards: List<Card>?): Card? = cards.orEmpty().firstOrNull {
        it.type == TYPE && !it.number.isNullOrBlank() && !it.qrCodeScheme.isNullOrBlank()
    }
}
