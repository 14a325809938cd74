/*
 * Stores a branch's id, name and code as a row of the "branch" table through HandlerSQLite and
 * reads one back from a column map. Neither write method uses args.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite

data class Branch(var id: String = "",
                  var name: String = "",
                  var code: String = "") : SQLiteData {
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String,String>) {
        val dataValue: HashMap<String,String> = hashMapOf(
                "id" to id,
                "name" to name,
                "code" to code)
        handlerSQLite.insertData(dataValue, "branch")
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String,String>) {
        val dataValue: HashMap<String,String> = hashMapOf(
                "id" to id,
                "name" to name,
                "code" to code)
        // The where clause binds the object's current id, so the row changed is the one whose id
        // equals it.
        handlerSQLite.updateData(dataValue, "branch", "id = ?", arrayOf(id))
    }

    override fun  populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String,String>) : Branch {
        // Each !! throws a NullPointerException if the map lacks that column, and fields already
        // set before the throw stay changed.
        id = dataValue["id"]!!
        name = dataValue["name"]!!
        code = dataValue["code"]!!
        return this
    }
}
