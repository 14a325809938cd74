package com.priretor.salesapp.main.activities

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Completion handler for the return order list request. It acts on the status code and body left
 * in result and content, not on the Throwable it receives.
 */
private class RetrieveReturnOrderListLambda(
    private val result: Ref.IntRef,
    private val activity: BaseActivity,
    private val content: Ref.ObjectRef<String>,
    private val callback: (ArrayList<Document>) -> Unit
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Result codes: -3 / -1 show the message, -2 means the session expired, 1 is success
        when (result.element) {
            -3,
            -1 -> {
                // Toasts touch the UI, so they are posted to the UI thread because invoke itself
                // may run elsewhere.
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                }
            }
            -2 -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    // ActivityMain handles expiry itself; every other activity is logged out with
                    // true.
                    if (activity is ActivityMain) {
                        (activity as ActivityMain).sessionExpired()
                    } else {
                        activity.logout(true)
                    }
                }
            }
            1 -> {
                // Parsing runs on the calling thread. A missing required key throws JSONException
                // here, and callback is then never invoked. An empty "documents" array still
                // delivers an empty list.
                val responseJSONArray = JSONObject(content.element).getJSONArray("documents")
                val documentArray = ArrayList<Document>()
                for (i in 0 until responseJSONArray.length()) {
                    val documentJSON = responseJSONArray.getJSONObject(i)
                    val document = Document()
                    document.id = documentJSON.getString("id")
                    document.number = documentJSON.getString("document_no")
                    document.date = documentJSON.getString("document_date")
                    document.customer.id = documentJSON.getString("customer_id")
                    document.customer.code = documentJSON.getString("customer_code")
                    document.customer.nameDeliveryTo = documentJSON.getString("customer_name")
                    document.customer.addressDeliveryTo = documentJSON.getString("customer_address")
                    document.customer.nameBillTo = documentJSON.getString("customer_name_bill_to")
                    document.customer.addressBillTo =
                        documentJSON.getString("customer_address_bill_to")
                    document.customer.telephone = documentJSON.getString("customer_contact")
                    // Documents built from this response are never drafts.
                    document.draft = false
                    document.deliveryDate = documentJSON.getString("delivery_date")
                    document.site.id = documentJSON.getString("site_id")
                    document.site.code = documentJSON.getString("site_code")
                    document.site.name = documentJSON.getString("site_name")
                    document.site.address = documentJSON.getString("site_address")
                    document.purchaseOrderNumber = documentJSON.getString("po_no")
                    document.remark = documentJSON.getString("remark")
                    // internal_remark is the only optional field; when absent it becomes an empty
                    // string.
                    document.internalRemark = documentJSON.optString("internal_remark", "")
                    document.branch.id = documentJSON.getString("branch_id")
                    document.branch.name = documentJSON.getString("branch_name")
                    document.warehouse.id = documentJSON.getString("warehouse_id")
                    document.warehouse.name = documentJSON.getString("warehouse_name")
                    // Totals are kept as the server's strings; nothing here parses or checks them.
                    document.totalItem = documentJSON.getString("total_quantity")
                    document.totalAmount = documentJSON.getString("total_amount")
                    document.totalDiscount = documentJSON.getString("total_discount")
                    document.totalTaxAmount = documentJSON.getString("total_tax_amount")
                    val stockItemJSONArray = documentJSON.getJSONArray("items")
                    for (j in 0 until stockItemJSONArray.length()) {
                        val stockItemJSON = stockItemJSONArray.getJSONObject(j)
                        val stockItem = StockItem()
                        stockItem.id = stockItemJSON.getString("stock_id")
                        stockItem.code = stockItemJSON.getString("stock_code")
                        stockItem.name = stockItemJSON.getString("stock_name")
                        stockItem.scanCode = stockItemJSON.getString("scan_code")
                        stockItem.vendorCode = stockItemJSON.getString("vendor_code")
                        stockItem.vendorName = stockItemJSON.getString("vendor_name")
                        stockItem.brandCode = stockItemJSON.getString("brand_code")
                        stockItem.brandName = stockItemJSON.getString("brand_name")
                        stockItem.categoryCode = stockItemJSON.getString("category_code")
                        stockItem.categoryName = stockItemJSON.getString("category_name")
                        stockItem.batch = stockItemJSON.getString("batch")
                        stockItem.expiryDate = stockItemJSON.getString("expiry_date")
                        stockItem.reason = stockItemJSON.getString("reason")
                        // The unit code and its conversion rate go on uom, while the base unit is
                        // a plain string field.
                        stockItem.uom.code = stockItemJSON.getString("uom")
                        stockItem.baseUOM = stockItemJSON.getString("base_uom")
                        stockItem.uom.rate = stockItemJSON.getString("uom_conversion")
                        stockItem.quantity = stockItemJSON.getString("quantity")
                        stockItem.baseQuantity = stockItemJSON.getString("base_quantity")
                        stockItem.taxCode = stockItemJSON.getString("tax_code")
                        stockItem.unitPrice = stockItemJSON.getString("unit_price")
                        stockItem.discountPercentage =
                            stockItemJSON.getString("discount_percentage")
                        stockItem.discountAmount = stockItemJSON.getString("discount_amount")
                        stockItem.discountPercentage2 =
                            stockItemJSON.getString("discount_percentage_2")
                        stockItem.totalDiscountAmount = stockItemJSON.getString("total_discount")
                        stockItem.taxPercentage = stockItemJSON.getString("tax_percentage")
                        stockItem.totalTaxAmount = stockItemJSON.getString("tax_amount")
                        stockItem.beforeTaxAmount = stockItemJSON.getString("before_tax_amount")
                        stockItem.totalAmount = stockItemJSON.getString("total_amount")
                        document.stockItems.add(stockItem)
                    }
                    // Every document built here is tagged as a return order.
                    document.documentType = DocumentType.RETURN_ORDER
                    documentArray.add(document)
                }
                // The finished list is handed over on the UI thread, in server order.
                activity.runOnUiThread {
                    callback(documentArray)
                }
            }
        }
    }

}
