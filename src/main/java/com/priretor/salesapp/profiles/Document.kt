/*
 * Maps a sales document, with its stock items, to and from SQLite rows through HandlerSQLite.
 * createSQLite inserts the header row and then writes each item. updateSQLite updates the row
 * matched by number and then updates each item. Both need args to hold customer_code and
 * table_name, and both put document_number into args before looping over the items.
 * populateFromSQLite fills this object from a row, loads the linked customer, site, branch and
 * warehouse by code or id, and appends the item rows read from the table named by item_table_name.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.handlers.HandlerSQLite

data class Document(
        var id: String = "",
        var number: String = "",
        var date: String = "",
        var customer: Customer = Customer(),
        var isDraft: Boolean = true,
        var deliveryDate: String = "",
        var site: Site = Site(),
        var purchaseOrderNumber: String = "",
        var remark: String = "",
        var internalRemark: String = "",
        var branch: Branch = Branch(),
        var warehouse: Warehouse = Warehouse(),
        var totalItem: String = "",
        var totalAmount: String = "",
        var totalDiscount: String = "",
        var totalTaxAmount: String = "",
        var stockItems: ArrayList<StockItem> = arrayListOf(),
        var documentType: DocumentType = DocumentType.NONE
): SQLiteData {

    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue = hashMapOf<String, String>()
        dataValue["number"] = number
        dataValue["date"] = date
        dataValue["delivery_date"] = deliveryDate
        dataValue["purchase_order_number"] = purchaseOrderNumber
        dataValue["remark"] = remark
        dataValue["internal_remark"] = internalRemark
        dataValue["warehouse_id"] = warehouse.id
        dataValue["branch_id"] = branch.id
        // The customer code comes from args rather than from customer, and a missing key throws
        // NullPointerException through !!.
        dataValue["customer_code"] = args["customer_code"]!!
        dataValue["site_code"] = site.code
        dataValue["total_discount"] = totalDiscount
        dataValue["total_item"] = totalItem
        dataValue["total_tax_amount"] = totalTaxAmount
        dataValue["total_amount"] = totalAmount
        // Drafts are stored with upload = "0" so they are not uploaded yet
        dataValue["upload"] = if (isDraft) "0" else "1"
        // The target table is named by the caller, so the same mapping can write to whichever
        // document table args names.
        handlerSQLite.insertData(dataValue, args["table_name"]!!)

        // This mutates the caller's map, which keeps document_number afterwards. It must be set
        // before the loop, because each item call receives this same map.
        args["document_number"] = number

        for (stockItem in stockItems) {
            stockItem.createDocumentItemSQLite(handlerSQLite, args)
        }
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue = hashMapOf<String, String>()
        dataValue["number"] = number
        dataValue["date"] = date
        dataValue["delivery_date"] = deliveryDate
        dataValue["purchase_order_number"] = purchaseOrderNumber
        dataValue["remark"] = remark
        dataValue["internal_remark"] = internalRemark
        dataValue["warehouse_id"] = warehouse.id
        dataValue["branch_id"] = branch.id
        dataValue["customer_code"] = args["customer_code"]!!
        dataValue["site_code"] = site.code
        dataValue["total_discount"] = totalDiscount
        dataValue["total_item"] = totalItem
        dataValue["total_tax_amount"] = totalTaxAmount
        dataValue["total_amount"] = totalAmount
        dataValue["upload"] = if (isDraft) "0" else "1"
        // The row is matched on the current number, so it is found only if number still equals the
        // value the row was saved under.
        handlerSQLite.updateData(dataValue, args["table_name"]!!, "number = ?", arrayOf(number))

        args["document_number"] = number

        for (stockItem in stockItems) {
            stockItem.updateDocumentItemSQLite(handlerSQLite, args)
        }
    }

    /**
     * Every key is read with !!, so a row missing any of these keys throws. The id field is never
     * set here. The method returns this so callers can chain it after construction.
     */
    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>) : Document {
        number = dataValue["number"]!!
        date = dataValue["date"]!!
        deliveryDate = dataValue["delivery_date"]!!
        purchaseOrderNumber = dataValue["purchase_order_number"]!!
        remark = dataValue["remark"]!!
        internalRemark = dataValue["internal_remark"]!!
        totalDiscount = dataValue["total_discount"]!!
        totalItem = dataValue["total_item"]!!
        totalTaxAmount = dataValue["total_tax_amount"]!!
        totalAmount = dataValue["total_amount"]!!
        // valueOf throws IllegalArgumentException if the stored text is not exactly a DocumentType
        // constant name.
        documentType = DocumentType.valueOf(dataValue["document_type"]!!)
        // Only the exact text "0" marks a draft. "1", an empty string or any other value gives
        // isDraft = false.
        isDraft = dataValue["upload"] == "0"

        val customerCode = dataValue["customer_code"]!!
        val siteCode = dataValue["site_code"]!!
        val branchId = dataValue["branch_id"]!!
        val warehouseId = dataValue["warehouse_id"]!!

        // Quotes in the values are doubled so they stay inside the SQL string literal
        if (customerCode.isNotEmpty()) {
            // Only the first matching row is used. An empty code or no match leaves the existing
            // default Customer in place. The site, branch and warehouse lookups below follow the
            // same pattern.
            val customerDataValue = handlerSQLite.getData("code = '" + customerCode.replace("'", "''") + "'", "customer")
            if (customerDataValue.isNotEmpty()) {
                customer = Customer().populateFromSQLite(handlerSQLite, customerDataValue[0])
            }
        }

        if (siteCode.isNotEmpty()) {
            val siteDataValue = handlerSQLite.getData("code = '" + siteCode.replace("'", "''") + "'", "site")
            if (siteDataValue.isNotEmpty()) {
                site = Site().populateFromSQLite(handlerSQLite, siteDataValue[0])
            }
        }

        if (branchId.isNotEmpty()) {
            val branchDataValue = handlerSQLite.getData("id = '" + branchId.replace("'", "''") + "'", "branch")
            if (branchDataValue.isNotEmpty()) {
                branch = Branch().populateFromSQLite(handlerSQLite, branchDataValue[0])
            }
        }

        if (warehouseId.isNotEmpty()) {
            val warehouseDataValue = handlerSQLite.getData("id = '" + warehouseId.replace("'", "''") + "'", "warehouse")
            if (warehouseDataValue.isNotEmpty()) {
                warehouse = Warehouse().populateFromSQLite(handlerSQLite, warehouseDataValue[0])
            }
        }

        // This uses number as just read from the row, so it must run after number is assigned.
        val stockItemSelection = "document_number = '" + number.replace("'", "''") + "'"
        val stockItemResult = handlerSQLite.getData(stockItemSelection, dataValue["item_table_name"]!!)
        for (stockItemDataValue in stockItemResult) {
            val stockItem = StockItem().populateDocumentItemFromSQLite(handlerSQLite, stockItemDataValue)
            // Items are appended without clearing stockItems first, so populating the same
            // instance twice duplicates them.
            stockItems.add(stockItem)
        }

        return this
    }
}
