/*
 * Maps a warehouse's id, name and code to and from rows of the warehouse table through
 * HandlerSQLite; the args map is never read.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class Warehouse(
    var id: String = "",
    var name: String = "",
    var code: String = ""
) : SQLiteData {

    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = hashMapOf()
        dataValue["id"] = id
        dataValue["name"] = name
        dataValue["code"] = code

        handlerSQLite.insertData(dataValue, "warehouse")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = hashMapOf()
        dataValue["id"] = id
        dataValue["name"] = name
        dataValue["code"] = code

        // Rows are matched by id alone, so if the id on this object was changed, the update
        // targets the row with the new id.
        val where = "id = ?"
        val whereArgs = arrayOf(id)
        handlerSQLite.updateData(dataValue, "warehouse", where, whereArgs)
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): Warehouse {
        // Fills this instance in place and returns it; a missing key throws NullPointerException.
        this.id = dataValue["id"]!!
        this.name = dataValue["name"]!!
        this.code = dataValue["code"]!!

        return this
    }
}
