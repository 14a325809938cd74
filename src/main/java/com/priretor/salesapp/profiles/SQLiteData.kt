/*
 * Contract for models that insert, update and load themselves through HandlerSQLite. args defaults
 * to empty and carries parent keys.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.handlers.HandlerSQLite
import java.io.Serializable

interface SQLiteData : Serializable{
    fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String> = HashMap())
    fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String, String> = HashMap())
    fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String, String>): SQLiteData
}
