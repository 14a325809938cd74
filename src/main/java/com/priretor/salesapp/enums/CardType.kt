/*
 * Enumerates four kinds, BAR, LINE, PIE and CARD, with no extra data.
 */
package com.priretor.salesapp.enums

enum class CardType {
    BAR, LINE, PIE, CARD
}
