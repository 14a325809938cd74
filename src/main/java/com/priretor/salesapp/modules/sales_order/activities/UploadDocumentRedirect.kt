package com.priretor.salesapp.modules.sales_order.activities

import android.content.Intent
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.profiles.Document

/**
 * Opens the draft-order screen with the document, its type and its customer as extras.
 */
internal class UploadDocumentRedirect(
    private val activity: ActivityDocumentSalesOrder
) : (Document) -> Unit {
    override fun invoke(doc: Document) {
        activity.startActivity(
            Intent(activity, ActivityDocumentDraftOrder::class.java).apply {
                putExtra("document", doc)
                putExtra("documentType", doc.documentType)
                putExtra("customer", doc.customer)
            }
        )
        // Finishing afterwards removes this sales-order screen, so back does not return to it.
        activity.finish()
    }
}
