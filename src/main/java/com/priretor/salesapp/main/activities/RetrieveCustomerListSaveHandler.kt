package com.priretor.salesapp.main.activities

import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Site
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Parses the same customers response as RetrieveCustomerListHandler, but stores the list in the
 * "customer" file, and the callback receives no data.
 */
internal class RetrieveCustomerListSaveHandler(private val result: Ref.IntRef, private val activity: BaseActivity, private val content: Ref.ObjectRef<String>, private val callback: () -> Unit) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Unlisted result codes are ignored, so neither the file write nor the callback happens.
        when (result.element) {
            -3, -1 ->
                activity.runOnUiThread { activity.handlerAlert.setToast(content.element) }
            -2 -> // Invalid Session
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                    if (activity is ActivityMain) {
                        activity.sessionExpired()
                    } else {
                        activity.logout(true)
                    }
                }
            1 -> {
                // A missing "customers" key or any missing required field throws JSONException
                // here, so writeFile is never reached.
                val responseBody = JSONObject(content.element)
                val responseJSONArray = responseBody.getJSONArray("customers")
                val customerList = ArrayList<Customer>()
                // LinkedHashMap keeps insertion order, so each row's keys come out in the order
                // they are put below.
                val customerDataValueList = ArrayList<LinkedHashMap<String, String?>>()
                val siteDataValueList = ArrayList<LinkedHashMap<String, String?>>()
                val responseLength = responseJSONArray.length()
                for (cnt in 0 until responseLength) {
                    val customerJSON = responseJSONArray.getJSONObject(cnt)
                    val customer = Customer()
                    customer.id = customerJSON.getString("id")
                    customer.code = customerJSON.getString("code")
                    customer.nameDeliveryTo = customerJSON.getString("name")
                    customer.addressDeliveryTo = customerJSON.getString("address")
                    customer.addressBillTo = customerJSON.getString("address_bill_to")
                    customer.contactPerson = customerJSON.getString("contact_person")
                    customer.telephone = customerJSON.getString("telephone")
                    customer.mobilePhone = customerJSON.getString("mobile_phone")
                    customer.priceGroup = customerJSON.getString("price_group")
                    // credit_blocked and zone are not read in this handler, so those fields keep
                    // whatever Customer() starts with.
                    customer.nameBillTo = customerJSON.getString("name_bill_to")

                    val customerDataValues = LinkedHashMap<String, String?>()
                    customerDataValues["id"] = customer.id
                    customerDataValues["code"] = customer.code
                    customerDataValues["name"] = customer.nameDeliveryTo
                    customerDataValues["address"] = customer.addressDeliveryTo
                    customerDataValues["address_bill_to"] = customer.addressBillTo
                    customerDataValues["contact_person"] = customer.contactPerson
                    customerDataValues["telephone"] = customer.telephone
                    customerDataValues["mobile_phone"] = customer.mobilePhone
                    customerDataValues["price_group"] = customer.priceGroup
                    customerDataValues["name_bill_to"] = customer.nameBillTo

                    customerDataValueList.add(customerDataValues)

                    val sitesJSONArray = customerJSON.getJSONArray("sites")
                    val siteLength = sitesJSONArray.length()
                    for (siteCnt in 0 until siteLength) {
                        val siteJSON = sitesJSONArray.getJSONObject(siteCnt)
                        val site = Site()
                        site.id = siteJSON.getString("id")
                        site.code = siteJSON.getString("code")
                        site.name = siteJSON.getString("name")
                        site.address = siteJSON.getString("address")
                        val siteDataValues = LinkedHashMap<String, String?>()
                        siteDataValues["id"] = site.id
                        // Each site row carries its owner's code, so the row stays tied to its
                        // customer once the sites are flattened into one list.
                        siteDataValues["customer_code"] = customer.code
                        siteDataValues["code"] = site.code
                        siteDataValues["name"] = site.name
                        siteDataValues["address"] = site.address
                        customer.sites.add(site)

                        siteDataValueList.add(siteDataValues)
                    }
                    customerList.add(customer)
                }
                // Reached only after every customer and site has parsed, so a partial list is
                // never written.
                activity.handlerFiles.writeFile("customer", customerList)
                // The callback is posted to the UI thread only after writeFile returns.
                activity.runOnUiThread { callback() }
            }
        }
    }
}
