/*
 * Pairs document kinds with display labels and finds a kind by label.
 */
package com.priretor.salesapp.enums

enum class DocumentType(val camelCaseValue: String) {
    NONE("NONE"),
    SALES_ORDER("Sales Order"),
    RETURN_ORDER("Return Order"),
    DRAFT_ORDER("Draft Order");

    companion object {
        fun getEnum(camelCaseValue: String): DocumentType {
            // Unmatched labels return NONE, the first constant.
            return values().find { it.camelCaseValue == camelCaseValue } ?: return values().first()
        }
    }
}
