package com.priretor.salesapp.main.activities

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Handles the outcome of a sales order list request. The result code and response text are read
 * from shared holders when invoke runs, so they must be filled in before this handler is called.
 */
internal class RetrieveSalesOrderListHandler(
    private val result: Ref.IntRef,
    private val activity: BaseActivity,
    private val content: Ref.ObjectRef<String>,
    private val callback: (ArrayList<Document>) -> Unit,
) : (Throwable) -> Unit {
    /**
     * The throwable is never read; only the result code decides what happens.
     */
    override fun invoke(e: Throwable) {
        // Codes other than -3, -2, -1 and 1 do nothing, and the callback is not called.
        when (result.element) {
            // Request failed: show the returned message
            -3, -1 -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                }
            }

            // Session no longer valid: show the message and leave the session
            -2 -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    // The main activity handles an expired session itself; any other activity logs
                    // out.
                    if (activity is ActivityMain)
                        activity.sessionExpired()
                    else activity.logout(true)
                }
            }

            // Success: parse the returned sales orders
            1 -> {
                // Parsing runs on the calling thread; only the callback is moved to the UI thread.
                // A missing key makes getString or getJSONArray throw, which leaves this handler
                // before the callback runs.
                val responseJSONArray =
                    JSONObject(content.element).getJSONArray("documents")
                val documentArray = ArrayList<Document>()

                // An empty "documents" array still calls the callback, with an empty list.
                for (x in 0 until responseJSONArray.length()) {
                    val documentJSON = responseJSONArray.getJSONObject(x)

                    val document = Document().apply {
                        id = documentJSON.getString("id")
                        number = documentJSON.getString("document_no")
                        date = documentJSON.getString("document_date")
                        customer.id = documentJSON.getString("customer_id")
                        customer.code = documentJSON.getString("customer_code")
                        customer.nameDeliveryTo = documentJSON.getString("customer_name")
                        customer.addressDeliveryTo =
                            documentJSON.getString("customer_address")
                        customer.nameBillTo =
                            documentJSON.getString("customer_name_bill_to")
                        customer.addressBillTo =
                            documentJSON.getString("customer_address_bill_to")
                        customer.telephone = documentJSON.getString("customer_contact")
                        // Unlike the required fields around it, a missing group code, branch code
                        // or warehouse code becomes an empty string instead of throwing.
                        customer.priceGroup =
                            documentJSON.optString("customer_group_code", "")
                        // Documents returned by the server are never drafts.
                        draft = false
                        deliveryDate = documentJSON.getString("delivery_date")
                        site.id = documentJSON.getString("site_id")
                        site.code = documentJSON.getString("site_code")
                        site.name = documentJSON.getString("site_name")
                        site.address = documentJSON.getString("site_address")
                        purchaseOrderNumber = documentJSON.getString("po_no")
                        remark = documentJSON.getString("remark")
                        internalRemark = documentJSON.getString("internal_remark")
                        branch.id = documentJSON.getString("branch_id")
                        branch.name = documentJSON.getString("branch_name")
                        branch.code = documentJSON.optString("branch_code", "")
                        warehouse.id = documentJSON.getString("warehouse_id")
                        warehouse.name = documentJSON.getString("warehouse_name")
                        warehouse.code = documentJSON.optString("warehouse_code", "")
                        totalItem = documentJSON.getString("total_quantity")
                        totalAmount = documentJSON.getString("total_amount")
                        totalDiscount = documentJSON.getString("total_discount")
                        totalTaxAmount = documentJSON.getString("total_tax_amount")
                    }

                    // Each document's items must be present as an array, even if it is empty.
                    // Items keep their response order.
                    val stockItemJSONArray = documentJSON.getJSONArray("items")

                    for (y in 0 until stockItemJSONArray.length()) {
                        val stockItemJSON = stockItemJSONArray.getJSONObject(y)

                        val stockItem = StockItem().apply {
                            id = stockItemJSON.getString("stock_id")
                            code = stockItemJSON.getString("stock_code")
                            name = stockItemJSON.getString("stock_name")
                            scanCode = stockItemJSON.getString("scan_code")
                            vendorCode = stockItemJSON.getString("vendor_code")
                            vendorName = stockItemJSON.getString("vendor_name")
                            brandCode = stockItemJSON.getString("brand_code")
                            brandName = stockItemJSON.getString("brand_name")
                            categoryCode = stockItemJSON.getString("category_code")
                            categoryName = stockItemJSON.getString("category_name")
                            uom.code = stockItemJSON.getString("uom")
                            baseUOM = stockItemJSON.getString("base_uom")
                            uom.rate = stockItemJSON.getString("uom_conversion")
                            quantity = stockItemJSON.getString("quantity")
                            baseQuantity = stockItemJSON.getString("base_quantity")
                            taxCode = stockItemJSON.getString("tax_code")
                            unitPrice = stockItemJSON.getString("unit_price")
                            discountPercentage =
                                stockItemJSON.getString("discount_percentage")
                            discountAmount = stockItemJSON.getString("discount_amount")
                            discountPercentage2 =
                                stockItemJSON.getString("discount_percentage_2")
                            totalDiscountAmount = stockItemJSON.getString("total_discount")
                            taxPercentage = stockItemJSON.getString("tax_percentage")
                            totalTaxAmount = stockItemJSON.getString("tax_amount")
                            beforeTaxAmount = stockItemJSON.getString("before_tax_amount")
                            totalAmount = stockItemJSON.getString("total_amount")
                        }

                        document.stockItems.add(stockItem)
                    }

                    // Every document from this response is marked as a sales order, whatever the
                    // server sent.
                    document.documentType = DocumentType.SALES_ORDER

                    documentArray.add(document)
                }

                // The list is handed over only after every document has parsed. If any one fails,
                // none are delivered.
                activity.runOnUiThread {
                    callback(documentArray)
                }
            }
        }
    }
}
