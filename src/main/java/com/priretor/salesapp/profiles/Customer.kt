/*
 * Holds a customer with its sites and its documents grouped by type, and saves the customer to the
 * "customer" table through HandlerSQLite, passing each Site the customer code as its link. Some
 * fields are stored under other column names: nameDeliveryTo goes to "name" and addressDeliveryTo
 * to "address". creditBlocked, zone and documentMap are never written or read here.
 * populateFromSQLite fills the fields from one row, then loads every site whose customer_code
 * matches the code it just read.
 */
package com.priretor.salesapp.profiles

import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.handlers.HandlerSQLite

data class Customer(
        // Customer id and code
        var id: String = "",
        var code: String = "",

        // Customer information
        var nameDeliveryTo: String = "",
        var addressDeliveryTo: String = "",
        var addressBillTo: String = "",
        var nameBillTo: String = "",
        var telephone: String = "",
        var contactPerson: String = "",
        var mobilePhone: String = "",
        var priceGroup: String = "",
        var creditBlocked: Boolean = false,
        var zone: String = "",
        var sites: ArrayList<Site> = ArrayList(),

        var documentMap: LinkedHashMap<DocumentType, ArrayList<Document>> = LinkedHashMap()) : SQLiteData {

    /**
     * Runs after the constructor arguments are stored, so every type except NONE that the map
     * lacks gets an empty list; lists in a map passed in are kept.
     */
    init {
        for (documentType in DocumentType.values()) {
            if (documentType != DocumentType.NONE) {
                documentMap.getOrPut(documentType) { ArrayList() }
            }
        }
    }

    /**
     * args is unused, and each site gets a fresh map holding only customer_code.
     */
    override fun createSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String,String>) {
        val dataValue: HashMap<String,String> = hashMapOf(
                "id" to id,
                "name" to nameDeliveryTo,
                "code" to code,
                "telephone" to telephone,
                "address" to addressDeliveryTo,
                "address_bill_to" to addressBillTo,
                "contact_person" to contactPerson,
                "mobile_phone" to mobilePhone,
                "price_group" to priceGroup,
                "name_bill_to" to nameBillTo)
        handlerSQLite.insertData(dataValue, "customer")
        // Site rows are inserted after the customer row, and each is linked by code, not id.
        for (site in sites) {
            site.createSQLite(handlerSQLite, hashMapOf("customer_code" to code))
        }
    }

    override fun updateSQLite(handlerSQLite: HandlerSQLite, args: HashMap<String,String>) {
        val dataValue: HashMap<String,String> = hashMapOf(
                "id" to id,
                "name" to nameDeliveryTo,
                "code" to code,
                "telephone" to telephone,
                "address" to addressDeliveryTo,
                "address_bill_to" to addressBillTo,
                "contact_person" to contactPerson,
                "mobile_phone" to mobilePhone,
                "price_group" to priceGroup,
                "name_bill_to" to nameBillTo)
        // A row is updated only if both its id and its code equal this object's values, so an
        // object whose code has changed matches no row.
        handlerSQLite.updateData(dataValue, "customer", "id = ? and code = ?", arrayOf(id, code))
        for (site in sites) {
            // Each site is given this customer's code as its link.
            site.updateSQLite(handlerSQLite, hashMapOf("customer_code" to code))
        }
    }

    /**
     * The row fields must be set before the site query, because the query needs the code read from
     * the row.
     */
    override fun populateFromSQLite(handlerSQLite: HandlerSQLite, dataValue: HashMap<String,String>) : Customer {
        id = dataValue["id"]!!
        nameDeliveryTo = dataValue["name"]!!
        code = dataValue["code"]!!
        telephone = dataValue["telephone"]!!
        addressDeliveryTo = dataValue["address"]!!
        addressBillTo = dataValue["address_bill_to"]!!
        contactPerson = dataValue["contact_person"]!!
        mobilePhone = dataValue["mobile_phone"]!!
        priceGroup = dataValue["price_group"]!!
        nameBillTo = dataValue["name_bill_to"]!!

        // Single quotes are doubled so the code stays inside the SQL string literal
        val escapedCode = code.replace("'", "''")
        // For a code of AB'1 the condition becomes customer_code = 'AB''1'. The cast assumes
        // getData returns an iterable of column maps.
        val siteDataValues = handlerSQLite.getData("customer_code = '${escapedCode}'", "site") as Iterable<HashMap<String,String>>
        for (siteDataValue in siteDataValues) {
            // Sites are appended to whatever the list already holds, so a second call on the same
            // object adds them again.
            sites.add(Site().populateFromSQLite(handlerSQLite, siteDataValue))
        }
        // Returns this same object, now filled, so the call can be chained from a new Customer().
        return this
    }
}
