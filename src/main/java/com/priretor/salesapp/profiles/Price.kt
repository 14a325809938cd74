/*
 * Maps a price, tied to one stock item, between a Price object and the "price" table through
 * HandlerSQLite. The stock item code is not a field, so create and update take it from args.
 * Populate reads only the row's own columns.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class Price (
    var id: String = "",
    var groupCode: String = "",
    var unitPrice: String = ""
) : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            // args must hold "stock_item_code"; if it is missing, !! throws NullPointerException
            // before anything is written.
            put("stock_item_code", args["stock_item_code"]!!)
            put("group_code", groupCode)
            put("unit_price", unitPrice)
        }
        handlerSQLite.insertData(dataValue, tableName = "price")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("stock_item_code", args["stock_item_code"]!!)
            put("group_code", groupCode)
            put("unit_price", unitPrice)
        }
        // The row must match both this id and the passed item code, so id has to be loaded first.
        handlerSQLite.updateData(
            dataValue,
            tableName = "price",
            where = "id = ? and stock_item_code = ?",
            whereArgs = arrayOf(id, args["stock_item_code"]!!)
        )
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): Price {
        return this.apply {
            id = dataValue["id"]!!
            groupCode = dataValue["group_code"]!!
            unitPrice = dataValue["unit_price"]!!
        }
    }


}
