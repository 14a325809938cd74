package com.priretor.salesapp.main.activities

import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Site
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Turns the customers response into Customer objects with their sites, then hands the list to the
 * callback on the UI thread.
 */
internal class RetrieveCustomerListHandler(private val result: Ref.IntRef, private val activity: BaseActivity, private val content: Ref.ObjectRef<String>, private val callback: (customerList: ArrayList<Customer>) -> Unit) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Unlisted result codes are ignored, so the callback never fires for them.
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
                val responseBody = JSONObject(content.element)
                val responseJSONArray = responseBody.getJSONArray("customers")
                val customerList = ArrayList<Customer>()
                val responseLength = responseJSONArray.length()
                for (cnt in 0 until responseLength) {
                    val customerJSON = responseJSONArray.getJSONObject(cnt)
                    val customer = Customer()
                    // getString throws JSONException on a missing key, which aborts the whole
                    // list; only credit_blocked and zone are optional here.
                    customer.id = customerJSON.getString("id")
                    customer.code = customerJSON.getString("code")
                    customer.nameDeliveryTo = customerJSON.getString("name")
                    customer.addressDeliveryTo = customerJSON.getString("address")
                    customer.addressBillTo = customerJSON.getString("address_bill_to")
                    customer.contactPerson = customerJSON.getString("contact_person")
                    customer.telephone = customerJSON.getString("telephone")
                    customer.mobilePhone = customerJSON.getString("mobile_phone")
                    customer.priceGroup = customerJSON.getString("price_group")
                    customer.nameBillTo = customerJSON.getString("name_bill_to")
                    // A missing credit_blocked reads as "" and counts as not blocked, as does any
                    // value other than exactly "YES".
                    customer.creditBlocked = customerJSON.optString("credit_blocked", "") == "YES"
                    customer.zone = customerJSON.optString("zone", "")

                    // "sites" must be present but may be an empty array, which adds no sites.
                    val sitesJSONArray = customerJSON.getJSONArray("sites")
                    val siteLength = sitesJSONArray.length()
                    for (siteCnt in 0 until siteLength) {
                        val siteJSON = sitesJSONArray.getJSONObject(siteCnt)
                        val site = Site()
                        site.id = siteJSON.getString("id")
                        site.code = siteJSON.getString("code")
                        site.name = siteJSON.getString("name")
                        site.address = siteJSON.getString("address")

                        customer.sites.add(site)
                    }
                    customerList.add(customer)
                }
                // Only the callback is posted to the UI thread; all parsing above stays on the
                // calling thread.
                activity.runOnUiThread { callback(customerList) }
            }
        }
    }
}
