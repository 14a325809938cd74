package com.priretor.salesapp.main.activities

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Completion handler that acts on the status code and response body left in the shared refs. The
 * throwable argument is never read.
 */
class RetrieveSalesOrderDetailsCallback(
    private val result: Ref.IntRef,
    private val activity: BaseActivity,
    private val content: Ref.ObjectRef<String>,
    private val callback: (Document)->Unit
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // Codes other than -1, -2, -3 and 1 do nothing, and the callback is not called for them.
        when (result.element) {
            -1, -3 -> {
                activity.runOnUiThread {
                    // For -1 and -3, content holds a message to show rather than JSON.
                    activity.handlerAlert.setToast(content.element)
                }
            }
            -2 -> {
                //session expired logout
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    //auto logout
                    if (activity is ActivityMain) {
                        // Session expiry is handled differently in ActivityMain than in every
                        // other activity.
                        activity.sessionExpired()
                    }
                    else {
                        activity.logout(true)
                    }
                }
            }
            // Parsing runs on the calling thread, and only the final callback moves to the UI
            // thread. A missing required key throws JSONException, so no document is delivered.
            1 -> {
                //construct json object
                val documentJSON = JSONObject(content.element)
                    .getJSONObject("detail")
                    .getJSONObject("data")
                val document = Document()
                document.id = documentJSON.getString("id")
                document.number = documentJSON.getString("document_no")
                document.date = documentJSON.getString("document_date")
                with(document.customer)
                {
                    id = documentJSON.getString("customer_id")
                    code = documentJSON.getString("customer_code")
                    nameDeliveryTo = documentJSON.getString("customer_name")
                    addressDeliveryTo = documentJSON.getString("customer_address")
                    nameBillTo = documentJSON.getString("customer_name_bill_to")
                    addressBillTo = documentJSON.getString("customer_address_bill_to")
                    telephone = documentJSON.getString("customer_contact")
                    // Only customer_group_code, branch_code and warehouse_code may be absent; they
                    // default to "". Every other key is required.
                    priceGroup = documentJSON.optString("customer_group_code", "")
                }
                //set document is not draft
                document.draft = false
                document.deliveryDate = documentJSON.getString("delivery_date")
                with(document.site)
                {
                    id = documentJSON.getString("site_id")
                    code = documentJSON.getString("site_code")
                    name = documentJSON.getString("site_name")
                    address = documentJSON.getString("site_address")
                }
                document.purchaseOrderNumber = documentJSON.getString("po_no")
                document.remark = documentJSON.getString("remark")
                document.internalRemark = documentJSON.getString("internal_remark")
                with(document.branch)
                {
                    id = documentJSON.getString("branch_id")
                    name = documentJSON.getString("branch_name")
                    code = documentJSON.optString("branch_code", "")
                }
                with(document.warehouse)
                {
                    id = documentJSON.getString("warehouse_id")
                    name = documentJSON.getString("warehouse_name")
                    code = documentJSON.optString("warehouse_code", "")
                }
                // Totals are kept as the strings received, not converted to numbers.
                document.totalItem = documentJSON.getString("total_quantity")
                document.totalAmount = documentJSON.getString("total_amount")
                document.totalDiscount = documentJSON.getString("total_discount")
                document.totalTaxAmount = documentJSON.getString("total_tax_amount")
                //loop through the document's stock items
                val stockItemJSONArray = documentJSON.getJSONArray("items")
                // Items are appended in array order. An empty array gives a document with no stock
                // items.
                for (j in 0 until stockItemJSONArray.length()) {
                    val stockItemJSON = stockItemJSONArray.getJSONObject(j)
                    with(StockItem()) {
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
                        batch = stockItemJSON.getString("batch")
                        with(uom) {
                            code = stockItemJSON.getString("uom")
                        }
                        baseUOM = stockItemJSON.getString("base_uom")
                        // This sets the rate on the same uom whose code was set above.
                        with(uom) {
                            rate = stockItemJSON.getString("uom_conversion")
                        }
                        quantity = stockItemJSON.getString("quantity")
                        baseQuantity = stockItemJSON.getString("base_quantity")
                        taxCode = stockItemJSON.getString("tax_code")
                        unitPrice = stockItemJSON.getString("unit_price")
                        discountPercentage = stockItemJSON.getString("discount_percentage")
                        discountAmount = stockItemJSON.getString("discount_amount")
                        discountPercentage2 = stockItemJSON.getString("discount_percentage_2")
                        totalDiscountAmount = stockItemJSON.getString("total_discount")
                        taxPercentage = stockItemJSON.getString("tax_percentage")
                        totalTaxAmount = stockItemJSON.getString("tax_amount")
                        beforeTaxAmount = stockItemJSON.getString("before_tax_amount")
                        totalAmount = stockItemJSON.getString("total_amount")
                        document.stockItems.add(this)
                    }
                }
                //set document type
                document.documentType = DocumentType.SALES_ORDER
                //return document
                activity.runOnUiThread {
                    // The callback is reached only for code 1, after every field has been parsed.
                    callback.invoke(document)
                }
            }
        }
    }
}
