package com.priretor.salesapp.main.activities

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Completion handler whose result code and body are read from shared Ref holders when it runs, not
 * when it is built. The throwable argument is never read; only result.element decides the outcome.
 */
internal class RetrieveReturnOrderDetailsHandler(private val result: Ref.IntRef, private val activity: BaseActivity, private val content: Ref.ObjectRef<String>, private val callback: (Document) -> Unit) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // Result codes: -3 and -1 only show the message, -2 ends the session, 1 carries the document
        when (result.element) {
            -3 -> {
                // Any code other than -3, -2, -1 or 1 does nothing here, and the callback is not
                // invoked.
                activity.runOnUiThread { activity.handlerAlert.setToast(content.element) }
            }
            -1 -> {
                activity.runOnUiThread { activity.handlerAlert.setToast(content.element) }
            }
            -2 -> {
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    // Only ActivityMain handles expiry in place; every other activity logs out.
                    when (activity) {
                        is ActivityMain -> {
                            activity.sessionExpired()
                        }
                        else -> {
                            activity.logout(true)
                        }
                    }
                }
            }
            1 -> {
                // This parse runs on the calling thread. A missing key or malformed body throws
                // JSONException out of invoke, and the callback is skipped.
                val documentJSON = JSONObject(content.element).getJSONObject("detail").getJSONObject("data")

                // Every field uses getString, so numeric JSON values arrive as their string form.
                val document = Document()
                document.id = documentJSON.getString("id")
                document.number = documentJSON.getString("document_no")
                document.date = documentJSON.getString("document_date")
                document.customer.id = documentJSON.getString("customer_id")
                document.customer.code = documentJSON.getString("customer_code")
                document.customer.nameDeliveryTo = documentJSON.getString("customer_name")
                document.customer.addressDeliveryTo = documentJSON.getString("customer_address")
                document.customer.nameBillTo = documentJSON.getString("customer_name_bill_to")
                document.customer.addressBillTo = documentJSON.getString("customer_address_bill_to")
                document.customer.telephone = documentJSON.getString("customer_contact")
                // A document fetched from the server is never a local draft.
                document.draft = false
                document.deliveryDate = documentJSON.getString("delivery_date")
                document.site.id = documentJSON.getString("site_id")
                document.site.code = documentJSON.getString("site_code")
                document.site.name = documentJSON.getString("site_name")
                document.site.address = documentJSON.getString("site_address")
                document.purchaseOrderNumber = documentJSON.getString("po_no")
                document.remark = documentJSON.getString("remark")
                document.internalRemark = documentJSON.getString("internal_remark")
                document.branch.id = documentJSON.getString("branch_id")
                document.branch.name = documentJSON.getString("branch_name")
                document.warehouse.id = documentJSON.getString("warehouse_id")
                document.warehouse.name = documentJSON.getString("warehouse_name")
                // The server key names differ from the property names: total_quantity fills
                // totalItem.
                document.totalItem = documentJSON.getString("total_quantity")
                document.totalAmount = documentJSON.getString("total_amount")
                document.totalDiscount = documentJSON.getString("total_discount")
                document.totalTaxAmount = documentJSON.getString("total_tax_amount")

                val stockItemJSONArray = documentJSON.getJSONArray("items")
                // An empty items array still yields a document, just with no stock items.
                for (j in 0 until stockItemJSONArray.length()) {
                    val stockItemJSON = stockItemJSONArray.getJSONObject(j)
                    val item = StockItem()
                    item.id = stockItemJSON.getString("stock_id")
                    item.code = stockItemJSON.getString("stock_code")
                    item.name = stockItemJSON.getString("stock_name")
                    item.scanCode = stockItemJSON.getString("scan_code")
                    item.vendorCode = stockItemJSON.getString("vendor_code")
                    item.vendorName = stockItemJSON.getString("vendor_name")
                    item.brandCode = stockItemJSON.getString("brand_code")
                    item.brandName = stockItemJSON.getString("brand_name")
                    item.categoryCode = stockItemJSON.getString("category_code")
                    item.categoryName = stockItemJSON.getString("category_name")
                    item.batch = stockItemJSON.getString("batch")
                    item.expiryDate = stockItemJSON.getString("expiry_date")
                    item.reason = stockItemJSON.getString("reason")
                    item.uom.code = stockItemJSON.getString("uom")
                    item.baseUOM = stockItemJSON.getString("base_uom")
                    // The UOM code and its conversion rate both come from the same row, so they
                    // stay paired.
                    item.uom.rate = stockItemJSON.getString("uom_conversion")
                    item.quantity = stockItemJSON.getString("quantity")
                    item.baseQuantity = stockItemJSON.getString("base_quantity")
                    item.taxCode = stockItemJSON.getString("tax_code")
                    item.unitPrice = stockItemJSON.getString("unit_price")
                    item.discountPercentage = stockItemJSON.getString("discount_percentage")
                    item.discountAmount = stockItemJSON.getString("discount_amount")
                    item.discountPercentage2 = stockItemJSON.getString("discount_percentage_2")
                    // The per-line total_discount fills totalDiscountAmount, separate from the
                    // document-level totalDiscount.
                    item.totalDiscountAmount = stockItemJSON.getString("total_discount")
                    item.taxPercentage = stockItemJSON.getString("tax_percentage")
                    item.totalTaxAmount = stockItemJSON.getString("tax_amount")
                    item.beforeTaxAmount = stockItemJSON.getString("before_tax_amount")
                    item.totalAmount = stockItemJSON.getString("total_amount")

                    document.stockItems.add(item)
                }

                // The type is set last, so the callback always sees RETURN_ORDER.
                document.documentType = DocumentType.RETURN_ORDER

                // Only the finished document crosses to the UI thread.
                activity.runOnUiThread { callback.invoke(document) }
            }
        }
    }
}
