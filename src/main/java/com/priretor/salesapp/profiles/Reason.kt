/*
 * Writes a reason to the "reason" table and reads it back from a row map. Unlike Price, the id is
 * written on insert and args are never read.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class Reason (
    var id: String = "",
    var name: String = ""
) : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("id", id)
            put("name", name)
        }
        handlerSQLite.insertData(dataValue, tableName = "reason")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String>) {
        val dataValue: HashMap<String, String> = HashMap<String, String>().apply {
            put("id", id)
            put("name", name)
        }
        // The id is both written and used as the key, so this only changes a row that already
        // holds this id.
        handlerSQLite.updateData(
            dataValue,
            tableName = "reason",
            where = "id = ?",
            whereArgs = arrayOf(id)
        )
    }

    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): Reason {
        return this.apply {
            // Fills this object in place and returns it; !! throws if "id" or "name" is missing
            // from the map.
            id = dataValue["id"]!!
            name = dataValue["name"]!!
        }
    }
}
