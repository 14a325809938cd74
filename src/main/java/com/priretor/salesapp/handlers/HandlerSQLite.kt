/*
 * Keeps the sales app's local data in one SQLite database: customers, sites, warehouses, branches,
 * reasons, stock items, units, prices, stock balances, running numbers, and sales and return
 * orders with their lines. getInstance hands out one shared helper, and callers pass a table name
 * from the companion constants to generic methods that write rows as string maps keyed by column
 * name and read rows back as lists of such maps. Inserts stamp created_date and modified_date with
 * device local time, and updates refresh modified_date. Almost every value is stored and returned
 * as text, so callers parse numbers themselves.
 */
package com.priretor.salesapp.handlers

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.priretor.salesapp.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The database name comes from a string resource and the schema version is 5. Raising the version
 * makes SQLiteOpenHelper call onUpgrade, which empties every table.
 */
class HandlerSQLite (ctx: Context):
    SQLiteOpenHelper(ctx, ctx.getString(R.string.sqlite), null, 5) {
    /**
     * These names are used both in the CREATE and DROP statements below and by callers as the
     * tableName argument, so renaming one renames the real table.
     */
    companion object {
        const val CUSTOMER_TABLE = "customer"
        const val SITE_TABLE = "site"
        const val WAREHOUSE_TABLE = "warehouse"
        const val BRANCH_TABLE = "branch"
        const val REASON_TABLE = "reason"
        const val STOCK_ITEM_TABLE = "stock_item"
        const val UOM_TABLE = "uom"
        const val PRICE_TABLE = "price"
        const val STOCK_BALANCE_TABLE = "stock_balance"
        const val RUNNING_NUMBER_TABLE = "running_number"
        const val SALES_ORDER_TABLE = "sales_order"
        const val SALES_ORDER_ITEM_TABLE = "sales_order_item"
        const val RETURN_ORDER_TABLE = "return_order"
        const val RETURN_ORDER_ITEM_TABLE = "return_order_item"

        /**
         * Holds the application context rather than the caller's context.
         */
        @SuppressLint("StaticFieldLeak")
        private var singleInstance: HandlerSQLite? = null
        @Synchronized
        fun getInstance(ctx: Context): HandlerSQLite {
            if (singleInstance == null){
                singleInstance = HandlerSQLite(ctx.applicationContext)
            }
            return singleInstance!!
        }
    }

    /**
     * SQLiteOpenHelper calls this when the database is first created, and onUpgrade calls it
     * again. IF NOT EXISTS makes a repeat call harmless. If one statement throws, the statements
     * after it do not run, and the error is only printed.
     */
    override fun onCreate(db: SQLiteDatabase) {
        try{
            // customer is keyed by an INTEGER PRIMARY KEY, so SQLite assigns id when none is
            // given. site, warehouse, branch and stock_item are keyed by a text code instead.
            db.execSQL("""CREATE TABLE IF NOT EXISTS $CUSTOMER_TABLE ( id INTEGER PRIMARY KEY ASC, name VARCHAR default '', code VARCHAR default '', telephone VARCHAR default '', address VARCHAR default '', address_bill_to VARCHAR default '', contact_person VARCHAR default '', mobile_phone VARCHAR default '', price_group VARCHAR default '', name_bill_to VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $SITE_TABLE ( code VARCHAR PRIMARY KEY, customer_code INTEGER default '', id INTEGER default 0, name VARCHAR default '', address VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $WAREHOUSE_TABLE ( code VARCHAR PRIMARY KEY, name VARCHAR default '', id INTEGER default 0, created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $BRANCH_TABLE ( code VARCHAR PRIMARY KEY, id INTEGER default 0, name VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $REASON_TABLE ( id INTEGER PRIMARY KEY, name VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $STOCK_ITEM_TABLE ( code VARCHAR PRIMARY KEY, scan_code VARCHAR default '', id INTEGER default 0, name VARCHAR default '', category_code VARCHAR default '', category_name VARCHAR default '', vendor_code VARCHAR default '', vendor_name VARCHAR default '', brand_code VARCHAR default '', brand_name VARCHAR default '', costing_mode VARCHAR default '', base_uom VARCHAR default '', base_unit_price VARCHAR default '', cost VARCHAR default '', tax_code VARCHAR default '', tax_percentage VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            // Unit rates, prices and stock quantities in this table and the next two are VARCHAR,
            // so arithmetic on them needs parsing.
            db.execSQL("""CREATE TABLE IF NOT EXISTS $UOM_TABLE ( id INTEGER PRIMARY KEY ASC, stock_item_code VARCHAR default '', code VARCHAR default '', rate VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $PRICE_TABLE ( id INTEGER PRIMARY KEY ASC, stock_item_code VARCHAR default '', group_code VARCHAR default '', unit_price VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $STOCK_BALANCE_TABLE ( id INTEGER PRIMARY KEY ASC, stock_item_code VARCHAR default '', warehouse_id INTEGER default 0, quantity VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            // Holds one row per customer_code, and both counters start at '1'. CURRENT_DATE is the
            // date in UTC.
            db.execSQL("""CREATE TABLE IF NOT EXISTS $RUNNING_NUMBER_TABLE ( customer_code VARCHAR PRIMARY KEY, sales_order VARCHAR default '1', return_order VARCHAR default '1', date DATE default CURRENT_DATE, created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            // number is the document number. date defaults to today and delivery_date to tomorrow
            // by SQLite's UTC clock, while insertData stamps created_date in local time. upload
            // starts at 0.
            db.execSQL("""CREATE TABLE IF NOT EXISTS $SALES_ORDER_TABLE ( number VARCHAR PRIMARY KEY, date DATE default (DATE('now')), delivery_date DATE default (DATE('now', '+1 day')), purchase_order_number VARCHAR default '', remark VARCHAR default '', internal_remark VARCHAR default '', warehouse_id INTEGER default 0, branch_id INTEGER default 0, customer_code VARCHAR default '', site_code VARCHAR default '', total_discount VARCHAR default '', total_item VARCHAR default '', total_tax_amount VARCHAR default '', total_amount VARCHAR default '', upload BOOLEAN default 0, created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            // Lines point to their order only through document_number, with no foreign key.
            // Deleting an order header leaves its lines in place.
            db.execSQL("""CREATE TABLE IF NOT EXISTS $SALES_ORDER_ITEM_TABLE ( id INTEGER PRIMARY KEY ASC, document_number VARCHAR default '', code VARCHAR default '', batch VARCHAR default '', reason VARCHAR default '', balance VARCHAR default '', uom_code VARCHAR default '', quantity VARCHAR default '', base_quantity VARCHAR default '', unit_price VARCHAR default '', base_unit_price VARCHAR default '', discount_percentage VARCHAR default '', discount_amount VARCHAR default '', discount_percentage_2 VARCHAR default '', total_discount VARCHAR default '', total_tax_amount VARCHAR default '', before_tax_amount VARCHAR default '', total_amount VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            // Has the same columns as the sales order table, and the next table mirrors the sales
            // order item table.
            db.execSQL("""CREATE TABLE IF NOT EXISTS $RETURN_ORDER_TABLE ( number VARCHAR PRIMARY KEY, date DATE default (DATE('now')), delivery_date DATE default (DATE('now', '+1 day')), purchase_order_number VARCHAR default '', remark VARCHAR default '', internal_remark VARCHAR default '', warehouse_id INTEGER default 0, branch_id INTEGER default 0, customer_code VARCHAR default '', site_code VARCHAR default '', total_discount VARCHAR default '', total_item VARCHAR default '', total_tax_amount VARCHAR default '', total_amount VARCHAR default '', upload BOOLEAN default 0, created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
            db.execSQL("""CREATE TABLE IF NOT EXISTS $RETURN_ORDER_ITEM_TABLE ( id INTEGER PRIMARY KEY ASC, document_number VARCHAR default '', code VARCHAR default '', batch VARCHAR default '', reason VARCHAR default '', balance VARCHAR default '', uom_code VARCHAR default '', quantity VARCHAR default '', base_quantity VARCHAR default '', unit_price VARCHAR default '', base_unit_price VARCHAR default '', discount_percentage VARCHAR default '', discount_amount VARCHAR default '', discount_percentage_2 VARCHAR default '', total_discount VARCHAR default '', total_tax_amount VARCHAR default '', before_tax_amount VARCHAR default '', total_amount VARCHAR default '', created_date DATETIME default CURRENT_TIMESTAMP,  modified_date DATETIME default CURRENT_TIMESTAMP );""")
        }
        catch(ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Every table is dropped whatever oldVersion is, so all rows are lost on upgrade, including
     * orders with upload still 0. The drop order does not matter because no table declares foreign
     * keys.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $CUSTOMER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $SITE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $WAREHOUSE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $BRANCH_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $REASON_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $STOCK_ITEM_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $PRICE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $UOM_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $STOCK_BALANCE_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $RUNNING_NUMBER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $SALES_ORDER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $SALES_ORDER_ITEM_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $RETURN_ORDER_TABLE")
        db.execSQL("DROP TABLE IF EXISTS $RETURN_ORDER_ITEM_TABLE")
        onCreate(db)
    }

    // insert/update/delete/get method
    fun insertData(dataValues: HashMap<String, String>, tableName: String): Int {
        // A value the caller passes for created_date or modified_date is overwritten by the two
        // puts below. db.insert returns the new rowid, or -1 on error, and that value is narrowed
        // to Int.
        val db = this.writableDatabase
        val contentValues = ContentValues()
        for ((k, v) in dataValues) { contentValues.put(k, v) }
        contentValues.put("created_date", getCurrentTimeStamp())
        contentValues.put("modified_date", getCurrentTimeStamp())
        return db.insert(tableName, null, contentValues).toInt()
    }
    /**
     * Every row is inserted with the first row's column set. Keys that appear only in later rows
     * are ignored. If a later row lacks one of those keys, bindString receives null and throws,
     * which rolls back the whole batch. An empty list inserts nothing and still commits.
     */
    fun insertAllData(dataValueList: ArrayList<LinkedHashMap<String, String>>, tableName: String) {
        val db = this.writableDatabase
        db.beginTransaction()
        // The transaction is ended in finally, so a failing row rolls it back and releases the
        // database.
        try {
            // column order is taken from the first row
            val columns = dataValueList.firstOrNull()?.keys?.toList()

            if (columns != null) {
                val sqlStringBuilder = StringBuilder()
                sqlStringBuilder.append("INSERT INTO $tableName (")
                sqlStringBuilder.append(columns.joinToString(", "))
                sqlStringBuilder.append(", created_date, modified_date")
                sqlStringBuilder.append(") VALUES (")
                // For columns [code, name] the finished SQL is "INSERT INTO t (code, name,
                // created_date, modified_date) VALUES (?, ?, ?, ?);".
                sqlStringBuilder.append(columns.map { '?' }.joinToString(", "))
                sqlStringBuilder.append(", ?, ?);")

                // use closes the compiled statement once every row is inserted.
                db.compileStatement(sqlStringBuilder.toString()).use { sqliteStatement ->
                    for (dataValue in dataValueList) {
                        // Bind positions are 1-based, so column i goes to i + 1. The two
                        // timestamps take the last two slots.
                        columns.forEachIndexed { i, column -> sqliteStatement.bindString(i + 1, dataValue[column])}
                        sqliteStatement.bindString(columns.size + 1, getCurrentTimeStamp())
                        sqliteStatement.bindString(columns.size + 2, getCurrentTimeStamp())
                        sqliteStatement.executeInsert()
                        // Clears this row's values before the statement is reused for the next
                        // row.
                        sqliteStatement.clearBindings()
                    }
                }
            }

            // This line runs only if every row was inserted. Otherwise endTransaction discards
            // them all.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
    /**
     * Returns every row with every column as text. An empty table gives an empty list.
     */
    fun getAllData(tableName: String): ArrayList<HashMap<String, String>> {
        val db = this.writableDatabase
        val cursor = db.rawQuery("select * from $tableName", null)
        val result = convertCursorToMapList(cursor)
        cursor.close()
        return result
    }
    /**
     * whereCls is pasted into the SQL as written, so the caller must quote any literals, for
     * example getData("code = 'A1'", SITE_TABLE).
     */
    fun getData(whereCls: String, tableName: String): ArrayList<HashMap<String, String>> {
        val db = this.writableDatabase
        val cursor = db.rawQuery("select * from $tableName where $whereCls", null)
        val result = convertCursorToMapList(cursor)
        cursor.close()
        return result
    }
    /**
     * The map keys are the result's column names, so aliases in sqlQuery become the keys.
     */
    fun getDataWithQuery(sqlQuery: String): ArrayList<HashMap<String, String>> {
        val db = this.writableDatabase
        val cursor = db.rawQuery(sqlQuery, null)
        val result = convertCursorToMapList(cursor)
        cursor.close()
        return result
    }
    /**
     * No where clause is passed, so every row in the table is updated. The result is true when at
     * least one row changed.
     */
    fun updateData(dataValues: HashMap<String, String>, tableName: String): Boolean {
        val db = this.writableDatabase
        val contentValues = ContentValues()
        for ((k, v) in dataValues) { contentValues.put(k, v) }
        contentValues.put("modified_date", getCurrentTimeStamp())
        return db.update(tableName, contentValues, null, null) > 0
    }
    /**
     * Any ? in where is filled from whereArgs in order. The result is false when no row matched.
     */
    fun updateData(dataValues: HashMap<String, String>, tableName: String, where: String, whereArgs: Array<String>): Boolean {
        val db = this.writableDatabase
        val contentValues = ContentValues()
        for ((k, v) in dataValues) { contentValues.put(k, v) }
        contentValues.put("modified_date", getCurrentTimeStamp())
        return db.update(tableName, contentValues, where, whereArgs) > 0
    }
    /**
     * Returns true only when at least one row was deleted.
     */
    fun deleteData(args: Array<String>, whereCls: String, tableName: String): Boolean {
        val db = this.writableDatabase
        return db.delete(tableName, whereCls, args) > 0
    }
    /**
     * Empties every table listed in sqlite_master, not only the ones named in the companion
     * object. The tables themselves remain.
     */
    fun deleteAll(): Boolean {
        val db = this.writableDatabase
        var result = false
        try{
            val cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null)
            val resultList = convertCursorToMapList(cursor)
            result = true
            // result is overwritten for each table, so it reflects only the last table: an earlier
            // failure followed by a success still returns true. With no tables it stays true.
            resultList.forEach{ result = deleteAll(it["name"]!!) }
            cursor.close()
        }
        catch(ex: Exception){
            ex.printStackTrace()
            result = false
        }
        return result
    }
    /**
     * Removes the rows but keeps the table. Any exception is printed and reported as false.
     */
    fun deleteAll(tableName: String): Boolean {
        val db = this.writableDatabase
        return try {
            db.execSQL("delete from $tableName")
            true
        } catch(ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    // helper method
    private fun getCurrentTimeStamp(): String {
        // Uses the device time zone, while the CURRENT_TIMESTAMP column defaults are UTC. Rows
        // inserted here and rows that rely on those defaults therefore differ by the zone offset.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time)
    }
    /**
     * Reads each row by position and each column with getString, so integers come back as text:
     * warehouse_id 3 becomes "3". The cursor is left open, and every caller closes it after this
     * returns.
     */
    private fun convertCursorToMapList(cursor: Cursor): ArrayList<HashMap<String, String>> {
        val cursorCount = cursor.count
        val cursorData = ArrayList<HashMap<String, String>>()
        for (i in 0 until cursorCount){
            cursor.moveToPosition(i)
            val rowHashMap: HashMap<String, String> = HashMap()
            val columnCount = cursor.columnCount
            for (j in 0 until columnCount){
                val columnName = cursor.getColumnName(j)
                // SQL NULL values are stored as the text "null"
                rowHashMap[columnName] = if(!cursor.isNull(j)) cursor.getString(j) else null.toString()
            }
            cursorData.add(rowHashMap)
        }
        return cursorData
    }

}
