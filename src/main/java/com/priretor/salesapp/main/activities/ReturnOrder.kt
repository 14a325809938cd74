package com.priretor.salesapp.main.activities

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the "data" of the return order replies into [Document] objects. Parsing runs on the
 * calling thread; a missing required key throws JSONException, so a partly parsed reply is never
 * returned.
 */
object ReturnOrder {
    /**
     * Maps each document of the array with [getDocument]; an empty array gives an empty list.
     * The list keeps the reply's order.
     */
    fun getDocuments(responseJSONArray: JSONArray): ArrayList<Document> {
        val documentArray = ArrayList<Document>()
        for (i in 0 until responseJSONArray.length()) {
            documentArray.add(getDocument(responseJSONArray.getJSONObject(i)))
        }
        return documentArray
    }

    /**
     * Maps one return order with its stock items. Every field uses getString or optString, so numeric JSON
     * values arrive as their string form.
     */
    fun getDocument(documentJSON: JSONObject): Document {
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
        document.customer.priceGroup = documentJSON.optString("customer_group_code", "")
        // A document fetched from the server is never a draft.
        document.isDraft = false
        document.deliveryDate = documentJSON.getString("delivery_date")
        document.site.id = documentJSON.getString("site_id")
        document.site.code = documentJSON.getString("site_code")
        document.site.name = documentJSON.getString("site_name")
        document.site.address = documentJSON.getString("site_address")
        document.purchaseOrderNumber = documentJSON.getString("po_no")
        document.remark = documentJSON.getString("remark")
        // internal_remark and customer_group_code are the only optional fields; when absent each becomes an empty
        // string.
        document.internalRemark = documentJSON.optString("internal_remark", "")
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
            item.uomList.add(item.uom)
            item.quantity = stockItemJSON.getString("quantity")
            item.baseQuantity = stockItemJSON.getString("base_quantity")
            item.taxCode = stockItemJSON.getString("tax_code")
            item.unitPrice = stockItemJSON.getString("unit_price")
            item.baseUnitPrice = stockItemJSON.getString("base_unit_price")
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

        // Every document mapped here is tagged as a return order.
        document.documentType = DocumentType.RETURN_ORDER
        return document
    }
}
