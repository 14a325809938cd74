package com.priretor.salesapp.modules.sales_order.activities

/**
 * Re-enables the activity's action button each time it is invoked.
 */
internal class OnCreateActionButtonEnabler(
    private val activity: ActivityDocumentSalesOrder
) : Function0<Unit> {
    override fun invoke() {
        activity.actionButton.isEnabled = true
    }
}
