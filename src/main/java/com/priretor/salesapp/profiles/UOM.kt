/*
 * Converts a unit of measure to and from rows of the uom table through HandlerSQLite. The owning
 * stock item code is not a field here, so writes take it from args and reads leave it out.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class UOM(
    var code: String = "",
    var rate: String = ""
) : SQLiteData {

    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = hashMapOf()
        dataValue["code"] = code
        // Throws NullPointerException if args has no stock_item_code entry.
        dataValue["stock_item_code"] = args["stock_item_code"]!!
        dataValue["rate"] = rate

        handlerSQLite.insertData(dataValue, "uom")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = hashMapOf()
        dataValue["code"] = code
        dataValue["stock_item_code"] = args["stock_item_code"]!!
        dataValue["rate"] = rate

        // The row is matched on both code and stock item code, so the same code under another
        // stock item is left untouched.
        val where = "code = ? and stock_item_code = ?"
        val whereArgs = arrayOf(code, args["stock_item_code"]!!)
        handlerSQLite.updateData(dataValue, "uom", where, whereArgs)
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): UOM {
        // Fills this instance in place and returns it; a missing key throws NullPointerException.
        this.code = dataValue["code"]!!
        this.rate = dataValue["rate"]!!

        return this
    }
}
