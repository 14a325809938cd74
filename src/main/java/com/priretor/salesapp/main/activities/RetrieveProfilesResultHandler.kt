package com.priretor.salesapp.main.activities

import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Reason
import com.priretor.salesapp.profiles.Warehouse
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The kotlin class [RetrieveProfilesResultHandler] is to handle the completion of the request
 * when trying to get the company's profiles.
 *
 * @param [result] The [Ref.IntRef] holding the status code of the request, read when invoked
 * @param [activity] The [BaseActivity] for the context of the application(activity), preference and resource
 * @param [content] The [Ref.ObjectRef] holding the response body of the request, read when invoked
 * @param [callback] A lambda function for callback after executing the code in the coroutine
 */
internal class RetrieveProfilesResultHandler(private val result: Ref.IntRef, private val activity: BaseActivity, private val content: Ref.ObjectRef<String>, private val callback: ()-> Unit) : (Throwable?) -> Unit {
    /**
     * The throwable is never read; the outcome depends only on result.element, and any code other
     * than -3, -2, -1 or 1 does nothing, so callback is not run.
     */
    override fun invoke(throwable: Throwable?) {
        when(result.element) {
            -3,
            -1 -> {
                // The handler may run off the main thread, so the toast is posted to the UI
                // thread.
                activity.runOnUiThread {
                    activity.handlerAlert.setToast(content.element)
                }
            }
            -2 -> {
                activity.runOnUiThread {
                    // The toast is shown before the session is ended, so the message is not lost
                    // on redirect or logout.
                    activity.handlerAlert.setToast(content.element)

                    // Redirect to the login page if it is expired on ActivityMain otherwise logout the current session
                    if (activity is ActivityMain) activity.sessionExpired() else activity.logout(true)
                }
            }
            // Parsing and storage run on the calling thread; only the next request is posted to
            // the UI thread.
            1 -> {

                // Extract objects from the response body
                val responseJSON = JSONObject(content.element).getJSONObject("general_profile")
                val companyName = responseJSON.getString("company_name")
                val companyAddress = responseJSON.getString("company_address")
                val registrationNumber = responseJSON.getString("registration_no")
                // All three arrays are fetched before anything is stored, so a missing key throws
                // a JSONException and no preferences are written.
                val warehouseJSONArray = responseJSON.getJSONArray("warehouses")
                val branchJSONArray = responseJSON.getJSONArray("branches")
                val reasonJSONArray = responseJSON.getJSONArray("reasons")
                val warehouseList = ArrayList<Warehouse>()
                val branchList = ArrayList<Branch>()
                val reasonList = ArrayList<Reason>()
                val warehouseDataValueList = ArrayList<LinkedHashMap<String, String>>()
                val branchDataValueList = ArrayList<LinkedHashMap<String, String>>()
                val reasonDataValueList = ArrayList<LinkedHashMap<String, String>>()

                // Store the objects into preferences and files
                activity.writeToPreference("company_name", companyName)
                activity.writeToPreference("company_address", companyAddress)
                activity.writeToPreference("registration_no", registrationNumber)

                // An empty array gives an empty list, which is still written to its file.
                for (i in 0 until warehouseJSONArray.length()) run {
                    val warehouseJSON = warehouseJSONArray.getJSONObject(i)
                    val warehouse = Warehouse()
                    warehouse.id = warehouseJSON.getString("id")
                    warehouse.code = warehouseJSON.getString("code")
                    warehouse.name = warehouseJSON.getString("name")

                    val warehouseDataValue = LinkedHashMap<String, String>()
                    warehouseDataValue["id"] = warehouse.id
                    warehouseDataValue["code"] = warehouse.code
                    warehouseDataValue["name"] = warehouse.name

                    warehouseList.add(warehouse)
                    warehouseDataValueList.add(warehouseDataValue)
                }

                for (i in 0 until branchJSONArray.length()) run {
                    val branchJSON = branchJSONArray.getJSONObject(i)
                    val branch = Branch()
                    branch.id = branchJSON.getString("id")
                    branch.code = branchJSON.getString("code")
                    branch.name = branchJSON.getString("name")

                    val branchDataValue = LinkedHashMap<String, String>()
                    branchDataValue["id"] = branch.id
                    branchDataValue["code"] = branch.code
                    branchDataValue["name"] = branch.name

                    branchList.add(branch)
                    branchDataValueList.add(branchDataValue)
                }

                for (i in 0 until reasonJSONArray.length()) run {
                    val reasonJSON = reasonJSONArray.getJSONObject(i)
                    val reason = Reason()
                    reason.id = reasonJSON.getString("id")
                    reason.name = reasonJSON.getString("name")

                    val reasonDataValue = LinkedHashMap<String, String>()
                    reasonDataValue["id"] = reason.id
                    reasonDataValue["name"] = reason.name

                    reasonList.add(reason)
                    reasonDataValueList.add(reasonDataValue)
                }

                // Files are written only after every entry of all three arrays has been parsed. A
                // bad entry throws after the preferences above are written but before any file is
                // written.
                activity.handlerFiles.writeFile("warehouse", warehouseList)
                activity.handlerFiles.writeFile("branch", branchList)
                activity.handlerFiles.writeFile("reason", reasonList)

                activity.runOnUiThread {
                    // callback is not called here; it is passed on, so it runs only when the
                    // customer list request finishes.
                    activity.retrieveCustomerList(callback)
                }
            }
            else -> {
            }
        }
    }
}
