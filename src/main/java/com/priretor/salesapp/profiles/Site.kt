/*
 * Saves a customer site to the "site" table through HandlerSQLite and loads it back. The owning
 * customer code comes from args on create and update. Populate leaves it unread, since Site has no
 * such field.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class Site (
    var id: String = "",
    var code: String = "",
    var name: String = "",
    var address: String = ""
) : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("id", id)
            // args must carry "customer_code", or !! throws before the write.
            put("customer_code", args["customer_code"]!!)
            put("name", name)
            put("code", code)
            put("address", address)
        }
        handlerSQLite.insertData(dataValue, tableName = "site")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("id", id)
            put("customer_code", args["customer_code"]!!)
            put("name", name)
            put("code", code)
            put("address", address)
        }
        // The row is found by this id and code together, so only a row holding both current values
        // is updated.
        handlerSQLite.updateData(
            dataValue,
            tableName = "site",
            where = "id = ? and code = ?",
            whereArgs = arrayOf(id, code)
        )
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): Site {
        return this.apply {
            id = dataValue["id"]!!
            name = dataValue["name"]!!
            code = dataValue["code"]!!
            address = dataValue["address"]!!
        }
    }
}
