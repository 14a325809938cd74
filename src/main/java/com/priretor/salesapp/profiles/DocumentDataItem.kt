package com.priretor.salesapp.profiles

// Sealed class to handle header and item data
sealed class DocumentDataItem {
    /**
     * Header row carrying only a customer name, with no document attached.
     */
    data class DocumentHeader(val customerName: String) : DocumentDataItem()
    data class DocumentItem(val document: Document) : DocumentDataItem()
}
