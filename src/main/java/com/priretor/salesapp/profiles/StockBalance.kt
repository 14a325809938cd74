/*
 * Keeps a batch quantity for one stock item in the "stock_balance" table through HandlerSQLite. As
 * with Price, the item code comes from args, and quantity is held as text.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class StockBalance (
    var id: String = "",
    var batch: String = "",
    var quantity: String = ""
) : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("stock_item_code", args["stock_item_code"]!!)
            put("batch", batch)
            put("quantity", quantity)
        }
        handlerSQLite.insertData(dataValue, tableName = "stock_balance")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("stock_item_code", args["stock_item_code"]!!)
            put("batch", batch)
            put("quantity", quantity)
        }
        // Both this id and args["stock_item_code"] must match, so the id must first be loaded by
        // populateFromSQLite.
        handlerSQLite.updateData(
            dataValue,
            tableName = "stock_balance",
            where = "id = ? and stock_item_code = ?",
            whereArgs = arrayOf(id, args["stock_item_code"]!!)
        )
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): StockBalance {
        return this.apply {
            // Fills this object in place and returns it; any missing column makes !! throw.
            id = dataValue["id"]!!
            batch = dataValue["batch"]!!
            quantity = dataValue["quantity"]!!
        }
    }
}
