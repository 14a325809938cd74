/*
 * Maps a stock item to and from SQLite through HandlerSQLite in two roles: as master data in the
 * stock_item table with its child uom and price rows, and as a line of a document whose table name
 * and number come in through args. The create and update methods copy fields into a map of column
 * name to value, pass it to insertData or updateData, then pass each UOM and Price a map with
 * stock_item_code set to code. The populate methods go the other way, reading a row map and then
 * querying the child tables by code to rebuild the lists. Loading a document line first runs the
 * master-data populate, so a stock_item row with that code must already exist.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

/**
 * Prices, quantities and amounts are all held as strings and stored exactly as given. The first
 * group of fields is master data, the second holds document-line values, and the lists hold child
 * rows. No method here writes or reads stockBalanceList, batchControl or expiryDate.
 */
data class StockItem(
    var id: String = "",
    var scanCode: String = "",
    var code: String = "",
    var name: String = "",
    var categoryCode: String = "",
    var categoryName: String = "",
    var vendorCode: String = "",
    var vendorName: String = "",
    var brandCode: String = "",
    var brandName: String = "",
    var costingMode: String = "",
    var baseUOM: String = "",
    var baseUnitPrice: String = "",
    var cost: String = "",
    var taxCode: String = "",
    var taxPercentage: String = "",

    var batch: String = "",
    var expiryDate: String = "",
    var reason: String = "",
    var balance: String = "",
    var uom: UOM = UOM(),
    var unitPrice: String = "",
    var quantity: String = "",
    var baseQuantity: String = "",
    var discountPercentage: String = "",
    var discountAmount: String = "",
    var discountPercentage2: String = "",
    var totalDiscountAmount: String = "",
    var totalTaxAmount: String = "",
    var beforeTaxAmount: String = "",
    var totalAmount: String = "",

    var uomList: ArrayList<UOM> = ArrayList(),
    var priceList: ArrayList<Price> = ArrayList(),
    var stockBalanceList: ArrayList<StockBalance>? = null,
    var batchControl: Boolean = false
) : SQLiteData {
    /**
     * args is unused here. Only master fields go into stock_item, so line values such as quantity
     * are not saved by this call.
     */
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val hashMapOutput: HashMap<String, String> = HashMap<String, String>().apply {
            put("id", id)
            put("scan_code", scanCode)
            put("name", name)
            put("code", code)
            put("category_code", categoryCode)
            put("category_name", categoryName)
            put("vendor_code", vendorCode)
            put("vendor_name", vendorName)
            put("brand_code", brandCode)
            put("brand_name", brandName)
            put("costing_mode", costingMode)
            put("base_uom", baseUOM)
            put("base_unit_price", baseUnitPrice)
            put("cost", cost)
            put("tax_code", taxCode)
            put("tax_percentage", taxPercentage)
        }

        handlerSQLite.insertData(hashMapOutput, "stock_item")

        // Child rows are linked by code, not id, so code must be set before this runs or the
        // children are stored under the wrong key.
        for (uom in uomList) {
            uom.createSQLite(handlerSQLite, hashMapOf(Pair("stock_item_code", code)))
        }

        for (price in priceList) {
            price.createSQLite(handlerSQLite, hashMapOf(Pair("stock_item_code", code)))
        }
    }

    /**
     * The where clause binds id and then code to the two placeholders, so the row is found only if
     * both still equal their stored values.
     */
    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val hashMapOutput: HashMap<String, String> = HashMap<String, String>().apply {
            put("id", id)
            put("scan_code", scanCode)
            put("name", name)
            put("code", code)
            put("category_code", categoryCode)
            put("category_name", categoryName)
            put("vendor_code", vendorCode)
            put("vendor_name", vendorName)
            put("brand_code", brandCode)
            put("brand_name", brandName)
            put("costing_mode", costingMode)
            put("base_uom", baseUOM)
            put("base_unit_price", baseUnitPrice)
            put("cost", cost)
            put("tax_code", taxCode)
            put("tax_percentage", taxPercentage)
        }

        handlerSQLite.updateData(hashMapOutput, "stock_item", "id = ? and code = ?", arrayOf(id, code))

        for (uom in uomList) {
            uom.updateSQLite(handlerSQLite, hashMapOf(Pair("stock_item_code", code)))
        }

        for (price in priceList) {
            price.updateSQLite(handlerSQLite, hashMapOf(Pair("stock_item_code", code)))
        }
    }

    /**
     * Every key read below must be present, or the !! throws NullPointerException. The method
     * fills this object and returns it, and it appends to uomList and priceList without clearing
     * them, so a second call on the same object duplicates their entries.
     */
    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): StockItem {
        id = dataValue["id"]!!
        scanCode = dataValue["scan_code"]!!
        name = dataValue["name"]!!
        code = dataValue["code"]!!
        categoryCode = dataValue["category_code"]!!
        categoryName = dataValue["category_name"]!!
        vendorCode = dataValue["vendor_code"]!!
        vendorName = dataValue["vendor_name"]!!
        brandCode = dataValue["brand_code"]!!
        brandName = dataValue["brand_name"]!!
        costingMode = dataValue["costing_mode"]!!
        baseUOM = dataValue["base_uom"]!!
        baseUnitPrice = dataValue["base_unit_price"]!!
        cost = dataValue["cost"]!!
        taxCode = dataValue["tax_code"]!!
        taxPercentage = dataValue["tax_percentage"]!!

        // Quotes are doubled so the value stays inside the SQL string literal
        val resultUom = handlerSQLite.getData("stock_item_code = '${code.replace("'", "''")}'", "uom")
        // Each uom row whose stock_item_code equals this code becomes one UOM, added in the order
        // getData returns the rows.
        for (dataValueUom in resultUom) {
            val uom = UOM().populateFromSQLite(handlerSQLite, dataValueUom)
            uomList.add(uom)
        }

        val resultPrice = handlerSQLite.getData("stock_item_code = '${code.replace("'", "''")}'", "price")
        for (dataValuePrice in resultPrice) {
            val price = Price().populateFromSQLite(handlerSQLite, dataValuePrice)
            priceList.add(price)
        }
        return this
    }

    /**
     * args must contain document_number and item_table_name, or the !! throws. The table name is
     * supplied by the caller, not fixed. Only uom.code is stored for the unit, and the line is
     * later found again by document number plus item code.
     */
    fun createDocumentItemSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val hashMapOutput: HashMap<String, String> = HashMap<String, String>().apply {
            put("document_number", args["document_number"]!!)
            put("code",  code)
            put("batch", batch)
            put("reason", reason)
            put("balance", balance)
            put("uom_code", uom.code)
            put("quantity", quantity)
            put("base_quantity", baseQuantity)
            put("unit_price", unitPrice)
            put("base_unit_price", baseUnitPrice)
            put("discount_percentage", discountPercentage)
            put("discount_amount", discountAmount)
            put("discount_percentage_2", discountPercentage2)
            put("total_discount", totalDiscountAmount)
            put("total_tax_amount", totalTaxAmount)
            put("before_tax_amount", beforeTaxAmount)
            put("total_amount", totalAmount)
        }

        handlerSQLite.insertData(hashMapOutput, args["item_table_name"]!!)

    }

    /**
     * The columns match the insert except code, which is left out because it is part of the match.
     * If a document has two lines with the same code, both rows match this where clause.
     */
    fun updateDocumentItemSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val hashMapOutput: HashMap<String, String> = HashMap<String, String>().apply {
            put("document_number", args["document_number"]!!)
            put("batch", batch)
            put("balance", balance)
            put("reason", reason)
            put("uom_code", uom.code)
            put("quantity", quantity)
            put("base_quantity", baseQuantity)
            put("unit_price", unitPrice)
            put("base_unit_price", baseUnitPrice)
            put("discount_percentage", discountPercentage)
            put("discount_amount", discountAmount)
            put("discount_percentage_2", discountPercentage2)
            put("total_discount", totalDiscountAmount)
            put("total_tax_amount", totalTaxAmount)
            put("before_tax_amount", beforeTaxAmount)
            put("total_amount", totalAmount)
        }

        handlerSQLite.updateData(hashMapOutput, args["item_table_name"]!!, "document_number = ? and code = ?", arrayOf(args["document_number"]!!, code))

    }

    // Loads this item's master data by code, then overlays the document line values
    fun populateDocumentItemFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): StockItem {

        // first() throws NoSuchElementException when no stock_item row has this code. When several
        // rows share the code, only the first one is used.
        val resultStockItem = handlerSQLite.getData("code = '${dataValue["code"]!!.replace("'", "''")}'", "stock_item")
        // populateFromSQLite returns this, so stockItem is the receiver itself, and the line
        // values below are written onto the same object.
        val stockItem = populateFromSQLite(handlerSQLite, resultStockItem.first())

        stockItem.batch = dataValue["batch"]!!
        stockItem.reason = dataValue["reason"]!!
        stockItem.balance = dataValue["balance"]!!
        stockItem.quantity = dataValue["quantity"]!!
        stockItem.baseQuantity = dataValue["base_quantity"]!!
        stockItem.unitPrice = dataValue["unit_price"]!!
        // This replaces the master base_unit_price loaded just above with the value stored on the
        // document line.
        stockItem.baseUnitPrice = dataValue["base_unit_price"]!!
        stockItem.discountPercentage = dataValue["discount_percentage"]!!
        stockItem.discountAmount = dataValue["discount_amount"]!!
        stockItem.discountPercentage2 = dataValue["discount_percentage_2"]!!
        stockItem.totalDiscountAmount = dataValue["total_discount"]!!
        stockItem.totalTaxAmount = dataValue["total_tax_amount"]!!
        stockItem.beforeTaxAmount = dataValue["before_tax_amount"]!!
        stockItem.totalAmount = dataValue["total_amount"]!!


        // The unit is matched on both its own code and the item code because uom rows are stored
        // per item, and first() throws if the line's unit row is missing.
        val resultUom = handlerSQLite.getData("code = '" + dataValue["uom_code"]!!.replace("'", "''") + "' and stock_item_code = '" + stockItem.code.replace("'", "''") + "'", "uom")
        stockItem.uom = UOM().populateFromSQLite(handlerSQLite, resultUom.first())

        return stockItem
    }
}
