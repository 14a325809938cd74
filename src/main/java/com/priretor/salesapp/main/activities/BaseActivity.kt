/*
 * Provides a base activity whose subclasses share helper objects, preference access, sign-out and
 * the sales server requests. onCreate builds the helpers, the fragment manager and the
 * preferences, and the other methods rely on those lateinit fields having been set there. Each
 * retrieve method reads the stored user and builds a JSON body with user id, session token and
 * company. It posts that body on the IO dispatcher, then goes back to the main thread through the
 * Handler, where handleResult picks the success or the expired-session branch. An expired session
 * in any request calls logout(true), which sets shouldFinish so that onStop later finishes this
 * activity.
 */
package com.priretor.salesapp.main.activities

import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerAlert
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.handlers.HandlerDateTime
import com.priretor.salesapp.handlers.HandlerFiles
import com.priretor.salesapp.handlers.HandlerPermission
import com.priretor.salesapp.handlers.HandlerPrint
import com.priretor.salesapp.handlers.HandlerSQLite
import com.priretor.salesapp.handlers.HandlerUtilities
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.Reason
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.profiles.Warehouse
import com.priretor.salesapp.splash.activities.ActivitySplash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

open class BaseActivity : AppCompatActivity() {
    /**
     * Main-looper Handler that the request methods post to, because invokeOnCompletion may run off
     * the main thread.
     */
    lateinit var handler: Handler
    lateinit var handlerAlert: HandlerAlert

    lateinit var handlerApi: HandlerApi
    lateinit var handlerDateTime: HandlerDateTime
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerPrint: HandlerPrint
    lateinit var handlerSQLite: HandlerSQLite
    lateinit var handlerUtilities: HandlerUtilities

    /**
     * Set only at the end of onCreate, after super.onCreate, so writeToPreference and
     * getFromPreference can be used only once onCreate has returned, and not from fragments
     * restored during super.onCreate.
     */
    private lateinit var sharedPreference: SharedPreferences
    /**
     * Set by navigateToLogin, and by finish for the splash, login and main activities. onStop
     * reads it and then calls super.finish.
     */
    private var shouldFinish = false
    /**
     * Support fragment manager captured in onCreate. logout and deleteDraft show their
     * confirmation dialogs through it.
     */
    lateinit var fm: FragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        handlerAlert = HandlerAlert(this, this)
        handlerUtilities = HandlerUtilities(this)
        handlerPermission = HandlerPermission(this, this)
        handlerDateTime = HandlerDateTime()
        handlerFiles = HandlerFiles(this, this)
        handlerApi = HandlerApi(this)
        handlerSQLite = HandlerSQLite.getInstance(this)
        handlerPrint = HandlerPrint(this, this)
        handler = Handler(Looper.getMainLooper())
        fm = supportFragmentManager
        // Fragments restored after recreation are created here and take the handlers above.
        super.onCreate(savedInstanceState)

        // The preferences file is named by the R.string.shared_preference resource and opened in
        // private mode.
        sharedPreference = getSharedPreferences(getString(R.string.shared_preference), MODE_PRIVATE)
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * getFromPreference right after this call already sees the new value.
     */
    fun writeToPreference(key: String, value: String) {
        val editor = sharedPreference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key returns the default empty string, and toString turns the nullable result into
     * a non-null String.
     */
    fun getFromPreference(key: String) : String {
        return sharedPreference.getString(key, "").toString()
    }

    /**
     * With isExpired true the confirmation is skipped, which is how every expired-session branch
     * here calls it. With false, a YES/NO dialog is shown and only YES reaches navigateToLogin.
     * appLogo, when given, becomes the shared element of the transition.
     */
    fun logout(isExpired: Boolean = false, appLogo: View?=null) {
        if(isExpired)
            navigateToLogin(appLogo)
        else
        {
            val dialogGeneric = DialogGeneric(
                "Sign Out",
                "Are you sure you want to sign out?",
                "YES",
                { dialog, _ ->
                    run {
                        dialog.dismiss()
                        navigateToLogin(appLogo)
                    }
                }, "NO"
            )

            dialogGeneric.show(fm, "Dialog Generic")
        }


    }

    /**
     * Overwrites the stored token with an empty string under the key named by
     * R.string.session_token. CLEAR_TASK together with NEW_TASK removes every activity in the
     * task, so pressing back on the login screen cannot return to a signed-in screen.
     */
    private fun navigateToLogin(appLogo: View?)
    {
        val key = getString(R.string.session_token)
        writeToPreference(key, "")
        val intent = Intent(this, ActivityLogin::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        // With a logo view, the scene transition animates it into the login screen under the
        // shared-element name. Without one, the intent carries no_logo=true instead.
        if(appLogo != null) {
            val options = ActivityOptions.makeSceneTransitionAnimation(this, appLogo, getString(R.string.logo_shared_element_name))
            startActivity(intent, options.toBundle())
        }
        else {
            intent.putExtra("no_logo", true)
            startActivity(intent)
        }

        // The activity is not finished here. The flag makes onStop call super.finish, so finishing
        // waits until this activity has stopped.
        shouldFinish = true
    }

    /**
     * Splash and login finish through super.finish, which bypasses this class's finish override.
     * Every other subclass keeps the default back handling.
     */
    override fun onBackPressed() {
        if (this is ActivitySplash || this is ActivityLogin)
            super.finish()
        else
            super.onBackPressed()
    }

    /**
     * Both branches call super.finish right away. For splash, login and main the flag is also set,
     * so the next onStop calls super.finish as well.
     */
    override fun finish()
    {
        if(this is ActivitySplash || this is ActivityLogin || this is ActivityMain) {
            shouldFinish = true
            super.finish()
        }
        else
             super.finish()
    }

    /**
     * Looks up progress_frame on each call, so a layout without that id makes the call do nothing.
     * For example, loading(true) gives VISIBLE and loading(false) gives GONE, so a hidden frame
     * takes no space.
     */
    fun loading(isLoading: Boolean) {
        val progressFrame = findViewById<FrameLayout>(R.id.progress_frame)

        if(progressFrame != null)
            progressFrame.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * super.onStop runs first. The activity is then finished only when shouldFinish was set.
     */
    override fun onStop() {
        super.onStop()
        if(shouldFinish) super.finish()
    }

    /**
     * Clears warehouse, branch and reason, then fetches the general profile into the company
     * preferences and the "warehouse", "branch" and "reason" files, and then the customer list.
     * Each delete stops the method on failure with a toast. In that case no request is sent and
     * callback is not called.
     */
    fun retrieveProfiles(callback: ()  -> Unit) {

        // Delete the warehouse table.
        var isSuccess: Boolean = handlerSQLite.deleteAll("warehouse")
        if(!isSuccess) {
            handlerAlert.setToast("Failed to delete warehouse")
            return;
        }

        // Delete the branch table.
        isSuccess = handlerSQLite.deleteAll("branch")
        // Nothing is restored on failure, so a later delete failing leaves the earlier tables
        // already emptied.
        if(!isSuccess) {
            handlerAlert.setToast("Failed to delete branch")
            return;
        }

        // Delete the reason table.
        isSuccess = handlerSQLite.deleteAll("reason")
        if(!isSuccess) {
            handlerAlert.setToast("Failed to delete reason")
            return;
        }

        // The user is read from the "user" file on every call. The token is read from the
        // "session_token" preference when the body is built, before the request starts.
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
        }

        // The IO coroutine writes these and the completion path reads them. The completion handler
        // runs only after the coroutine body has ended, so after a normal completion the posted
        // block sees the assigned values.
        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // This code runs in a background thread
            val (httpResult, httpContent) = handlerApi.httpPost("sales/general_profile.php", postData)
            result = httpResult
            content = httpContent
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
                return@invokeOnCompletion
            }

            // Parsing, preference writes and file writes all run on the main thread through this
            // post.
            handler.post {
                handlerApi.handleResult(
                    result,
                    content,
                    {
                        // Extract objects from the response body
                        val responseJSON = JSONObject(content).getJSONObject("general_profile")
                        // All of these keys are required. org.json's getters throw JSONException
                        // when one is missing, and these reads happen before any preference write
                        // below.
                        val companyName = responseJSON.getString("company_name")
                        val companyAddress = responseJSON.getString("company_address")
                        val registrationNumber = responseJSON.getString("registration_no")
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
                        writeToPreference("company_name", companyName)
                        writeToPreference("company_address", companyAddress)
                        writeToPreference("registration_no", registrationNumber)

                        // Each array element maps one to one onto a Warehouse, in server order.
                        // For example, a warehouses array of two objects gives a two-item list. An
                        // empty array gives an empty list, which is still written.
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

                        // Reasons carry only id and name, with no code.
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

                        // The lists are written to files through handlerFiles. The SQLite tables
                        // cleared above get no rows here.
                        handlerFiles.writeFile("warehouse", warehouseList)
                        handlerFiles.writeFile("branch", branchList)
                        handlerFiles.writeFile("reason", reasonList)

                        // This method's callback goes to the no-argument retrieveCustomerList
                        // overload. The callback therefore runs only after the customer request
                        // also succeeds, and the customer and site tables are cleared at that
                        // point.
                        retrieveCustomerList(callback)
                    },
                    {
                        // expired token
                        logout(true)
                        // logout(true) gets no view here, so the login intent carries no_logo. The
                        // toast tells the user why they were signed out.
                        this.handlerAlert.setToast("Session timeout, please login again.")
                    }
                )
            }
        }
    }

    /**
     * Clears no table and stores nothing: the parsed list goes straight to the callback.
     * retrieveProfiles passes a () -> Unit value, so it reaches the other overload, not this one.
     */
    fun retrieveCustomerList(callback: (customers: ArrayList<Customer>) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
        }

        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // This code runs in a background thread
            val (httpResult, httpContent) = handlerApi.httpPost("sales/customers.php", postData)
            result = httpResult
            content = httpContent
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
            }

            handler.post {
                if (throwable != null) {
                    handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                            dialogInterface, i ->
                        this.loading(false)
                        dialogInterface.dismiss()
                    })
                }
                else
                    handlerApi.handleResult(
                        result,
                        content,
                        {
                            // The "data" array is parsed by SalesOrder.getCustomerList on the main
                            // thread.
                            callback(SalesOrder.getCustomerList(JSONObject(content).getJSONArray("data")))
                        },
                        {
                            // expired token
                            logout(true)
                            this.handlerAlert.setToast("Session timeout, please login again.")
                        }
                    )
            }
        }
    }

    /**
     * Clears customer and site, then stores the server's customers, each with its sites, in the
     * "customer" file. Either delete failing stops before any request.
     */
    fun retrieveCustomerList(callback: ()  -> Unit) {

        // Delete the customer table.
        var isSuccess: Boolean = handlerSQLite.deleteAll("customer")
        if(!isSuccess) {
            handlerAlert.setToast("Failed to delete customer")
            return;
        }

        // Delete the site table.
        isSuccess = handlerSQLite.deleteAll("site")
        // The site table is cleared only after the customer delete has succeeded. A site failure
        // leaves customer already emptied and site untouched.
        if(!isSuccess) {
            handlerAlert.setToast("Failed to delete site")
            return;
        }

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
        }

        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // This code runs in a background thread
            val (httpResult, httpContent) = handlerApi.httpPost("sales/customers.php", postData)
            result = httpResult
            content = httpContent
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
            }

            handler.post {
                handlerApi.handleResult(
                    result,
                    content,
                    {
                        // This overload reads "data" as the same array of customers, each holding its
                        // "sites" array.
                        handlerFiles.writeFile("customer", SalesOrder.getCustomerList(JSONObject(content).getJSONArray("data")))
                        // callback runs only after writeFile has returned.
                        callback()
                    },
                    {
                        // expired token
                        logout(true)
                        this.handlerAlert.setToast("Session timeout, please login again.")
                    }
                )
            }
        }
    }

    /**
     * With draft false, sales orders come from the server's listing. With draft true, the server's
     * drafts do. customer_code is sent only when non-empty.
     */
    fun retrieveSalesOrderList(startDate: String, endDate: String, customerCode: String, draft: Boolean = false, callback: (documents: ArrayList<Document>) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
            put("start_date", startDate)
            put("end_date", endDate)
            if(customerCode.isNotEmpty())
                put("customer_code", customerCode)
        }

        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // draft picks the endpoint inside the coroutine. Both endpoints get the same body,
            // with the dates and the optional customer code.
            if(!draft) {
                // This code runs in a background thread
                val (httpResult, httpContent) = handlerApi.httpPost("sales/so_listing.php", postData)
                result = httpResult
                content = httpContent
            }
            else {
                // Drafts are listed by the server too, from the draft listing endpoint.
                val (httpResult, httpContent) = handlerApi.httpPost("sales/draft_listing.php", postData)
                result = httpResult
                content = httpContent
            }
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
            }

            handler.post {
                // Replies from both endpoints are parsed by SalesOrder.getDocuments, so drafts
                // also reach the callback as Document objects.
                handlerApi.handleResult(
                    result,
                    content,
                    { callback(SalesOrder.getDocuments(JSONObject(content).getJSONArray("data"))) },
                    {
                        // expired token
                        logout(true)
                        this.handlerAlert.setToast("Session timeout, please login again.")
                    }
                )
            }
        }
    }

    /**
     * With draft true, the document is the server's draft of that id. Either reply carries it as
     * a one-element "data" array, matching what getJSONObject(0) reads below.
     */
    fun retrieveSalesOrderDetails(documentId: String, draft: Boolean = false, callback: (document: Document) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
            // so_id carries documentId for both endpoints, drafts included.
            put("so_id", documentId)
        }

        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            if (!draft) {
                // This code runs in a background thread
                val (httpResult, httpContent) = handlerApi.httpPost("sales/so_detail.php", postData)
                result = httpResult
                content = httpContent
            }
            else {
                val (httpResult, httpContent) = handlerApi.httpPost("sales/draft_detail.php", postData)
                result = httpResult
                content = httpContent
            }
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
            }

            handler.post {
                // Only the first element of "data" is read. An empty array makes getJSONObject(0)
                // throw JSONException.
                handlerApi.handleResult(
                    result,
                    content,
                    { callback(SalesOrder.getDocument(JSONObject(content).getJSONArray("data").getJSONObject(0))) },
                    {
                        // expired token
                        logout(true)
                        this.handlerAlert.setToast("Session timeout, please login again.")
                    }
                )
            }
        }
    }

    /**
     * Builds the same body as retrieveSalesOrderList, but uses one endpoint with no draft option,
     * and ReturnOrder.getDocuments parses the reply.
     */
    fun retrieveReturnOrderList(startDate: String, endDate: String, customerCode: String, callback: (documents: ArrayList<Document>) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
            put("start_date", startDate)
            put("end_date", endDate)
            if(customerCode.isNotEmpty())
                put("customer_code", customerCode)
        }

        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // This code runs in a background thread
            val (httpResult, httpContent) = handlerApi.httpPost("sales/ro_listing.php", postData)
            result = httpResult
            content = httpContent
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
            }

            handler.post {
                handlerApi.handleResult(
                    result,
                    content,
                    { callback(ReturnOrder.getDocuments(JSONObject(content).getJSONArray("data"))) },
                    {
                        // expired token
                        logout(true)
                        this.handlerAlert.setToast("Session timeout, please login again.")
                    }
                )
            }
        }
    }

    fun retrieveReturnOrderDetails(documentId: String, callback: (document: Document) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
            // The return-order id is sent under ro_id, not so_id.
            put("ro_id", documentId)
        }

        var result: Int = -1
        var content: String = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // This code runs in a background thread
            val (httpResult, httpContent) = handlerApi.httpPost("sales/ro_detail.php", postData)
            result = httpResult
            content = httpContent
        }.invokeOnCompletion { throwable ->
            if (throwable != null) {
                handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                        dialogInterface, i ->
                    this.loading(false)
                    dialogInterface.dismiss()
                })
            }

            handler.post {
                // As with sales orders, only the first element of "data" is turned into the
                // Document.
                handlerApi.handleResult(
                    result,
                    content,
                    { callback(ReturnOrder.getDocument(JSONObject(content).getJSONArray("data").getJSONObject(0))) },
                    {
                        // expired token
                        logout(true)
                        this.handlerAlert.setToast("Session timeout, please login again.")
                    }
                )
            }
        }
    }

    /**
     * Deletes on the server only after YES. callback is only ever called with true, once the
     * server accepts the delete.
     */
    fun deleteDraft(documentId: String, callback: (success: Boolean) -> Unit) {
        // The body, the request and the loading state all live inside the YES handler. Until YES
        // is pressed, nothing is sent and the progress frame stays as it was.
        val dialogGeneric = DialogGeneric(
            "Warning",
            "Are you sure you want to delete this draft?",
            "YES",
            { dialog, _ ->
                run {
                    // The dialog is dismissed before the progress frame is shown.
                    dialog.dismiss()
                    this.loading(true)
                    val user = handlerFiles.readFile("user", User::class.java)
                    val postData = JSONObject().apply {
                        put("user_id", user.id)
                        put("session_token", getFromPreference("session_token"))
                        put("company", user.company)
                        // The draft id goes under "id", not under "so_id" as in
                        // retrieveSalesOrderDetails.
                        put("id", documentId)
                    }

                    var result: Int = -1
                    var content: String = ""
                    lifecycleScope.launch(Dispatchers.IO) {
                        // This code is executed in a background thread
                        val (httpResult, httpContent) = handlerApi.httpPost("sales/delete_draft.php", postData)
                        result = httpResult
                        content = httpContent
                    }.invokeOnCompletion { throwable ->
                        if (throwable != null) {
                            handlerAlert.setAlertDialog("Error", throwable.message, DialogInterface.OnClickListener {
                                        dialogInterface, i ->
                                this.loading(false)
                                dialogInterface.dismiss()
                            })
                        }

                        handler.post {
                            // The progress frame is hidden on the main thread before handleResult
                            // picks a branch, so it is hidden for both success and expired
                            // session.
                            loading(false)
                            handlerApi.handleResult(
                                result,
                                content,
                                {
                                    handlerAlert.setToast("Draft successfully deleted")
                                    // The toast is raised first, then callback(true).
                                    callback(true)
                                },
                                {
                                    // expired token
                                    logout(true)
                                    this.handlerAlert.setToast("Session timeout, please login again.")
                                }
                            )
                        }
                    }
                }
            }, "NO"
        )

        dialogGeneric.show(fm, "Dialog Generic")
    }
}
