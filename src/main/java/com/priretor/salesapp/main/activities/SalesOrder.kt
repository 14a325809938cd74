package com.priretor.salesapp.main.activities

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.Site
import com.priretor.salesapp.profiles.StockItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps the "data" of the customers, sales order and draft replies into [Customer] and [Document]
 * objects. Parsing runs on the calling thread; a missing required key throws JSONException, so a
 * partly parsed reply is never returned.
 */
object SalesOrder {
    /**
     * Turns the customers array into Customer objects with their sites.
     */
    fun getCustomerList(responseJSONArray: JSONArray): ArrayList<Customer> {
        val customerList = ArrayList<Customer>()
        val responseLength = responseJSONArray.length()
        for (cnt in 0 until responseLength) {
            val customerJSON = responseJSONArray.getJSONObject(cnt)
            val customer = Customer()
            // getString throws JSONException on a missing key, which aborts the whole
            // list; only credit_blocked and zone are optional here.
            customer.id = customerJSON.getString("id")
            customer.code = customerJSON.getString("code")
            customer.nameDeliveryTo = customerJSON.getString("name")
            customer.addressDeliveryTo = customerJSON.getString("address")
            customer.addressBillTo = customerJSON.getString("address_bill_to")
            customer.contactPerson = customerJSON.getString("contact_person")
            customer.telephone = customerJSON.getString("telephone")
            customer.mobilePhone = customerJSON.getString("mobile_phone")
            customer.priceGroup = customerJSON.getString("price_group")
            customer.nameBillTo = customerJSON.getString("name_bill_to")
            // A missing credit_blocked reads as "" and counts as not blocked, as does any
            // value other than exactly "YES".
            customer.creditBlocked = customerJSON.optString("credit_blocked", "") == "YES"
            customer.zone = customerJSON.optString("zone", "")

            // "sites" must be present but may be an empty array, which adds no sites.
            val sitesJSONArray = customerJSON.getJSONArray("sites")
            val siteLength = sitesJSONArray.length()
            for (siteCnt in 0 until siteLength) {
                val siteJSON = sitesJSONArray.getJSONObject(siteCnt)
                val site = Site()
                site.id = siteJSON.getString("id")
                site.code = siteJSON.getString("code")
                site.name = siteJSON.getString("name")
                site.address = siteJSON.getString("address")

                customer.sites.add(site)
            }
            customerList.add(customer)
        }
        return customerList
    }

    /**
     * Maps each document of the array with [getDocument]; an empty array gives an empty list.
     * Documents keep the reply's order.
     */
    fun getDocuments(responseJSONArray: JSONArray): ArrayList<Document> {
        val documentArray = ArrayList<Document>()

        for (x in 0 until responseJSONArray.length()) {
            documentArray.add(getDocument(responseJSONArray.getJSONObject(x)))
        }

        return documentArray
    }

    /**
     * Maps one sales order or server draft with its stock items.
     */
    fun getDocument(documentJSON: JSONObject): Document {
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
        // Nothing the server sends is a local draft, not even a draft from the draft endpoints:
        // the draft screen shows it read-only, and a duplicate or ModalDraft marks its copy a draft.
        document.isDraft = false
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
        // Every document mapped here is a sales order, whatever the server sent; a draft is
        // a sales order not yet uploaded.
        document.documentType = DocumentType.SALES_ORDER
        return document
    }
}
