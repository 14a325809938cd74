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
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.splash.activities.ActivitySplash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

/**
 * Base for the app's activities. The handler fields are lateinit and are set in onCreate, so they
 * cannot be used before super.onCreate has run there.
 */
open class BaseActivity : AppCompatActivity() {
    lateinit var handler: Handler
    lateinit var handlerAlert: HandlerAlert

    lateinit var handlerApi: HandlerApi
    lateinit var handlerDateTime: HandlerDateTime
    lateinit var handlerFiles: HandlerFiles
    lateinit var handlerPermission: HandlerPermission
    lateinit var handlerPrint: HandlerPrint
    lateinit var handlerSQLite: HandlerSQLite
    lateinit var handlerUtilities: HandlerUtilities

    private lateinit var sharedPreference: SharedPreferences
    /**
     * Set when leaving for the login screen or finishing splash, login or main. onStop then calls
     * super.finish once this activity is no longer visible.
     */
    private var shouldFinish = false
    lateinit var fm: FragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlerAlert = HandlerAlert(this, this)
        handlerUtilities = HandlerUtilities(this)
        handlerPermission = HandlerPermission(this, this)
        handlerDateTime = HandlerDateTime()
        handlerFiles = HandlerFiles(this, this)
        handlerApi = HandlerApi(this)
        handlerSQLite = HandlerSQLite.getInstance(this)
        handlerPrint = HandlerPrint(this, this)
        // Bound to the main looper so network results are handled on the UI thread.
        handler = Handler(Looper.getMainLooper())
        fm = supportFragmentManager

        // All preference reads and writes in this class use this one private file, named by
        // R.string.shared_preference.
        sharedPreference = getSharedPreferences(getString(R.string.shared_preference), MODE_PRIVATE)
    }

    fun writeToPreference(key: String, value: String) {
        val editor = sharedPreference.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously. Reads through the same SharedPreferences see the
        // new value at once.
        editor.apply();
    }

    /**
     * A missing key yields "" rather than null.
     */
    fun getFromPreference(key: String) : String {
        return sharedPreference.getString(key, "").toString()
    }

    /**
     * An expired session skips the confirmation and goes straight to login. Otherwise login only
     * follows a YES.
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

    private fun navigateToLogin(appLogo: View?)
    {
        val key = getString(R.string.session_token)
        // The stored session token is blanked before login starts, under the key from
        // R.string.session_token.
        writeToPreference(key, "")
        val intent = Intent(this, ActivityLogin::class.java)
        // Clearing the task removes every earlier screen, so back from login cannot return to
        // them.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

        if(appLogo != null) {
            // The logo becomes a shared element under the transition name from
            // R.string.logo_shared_element_name.
            val options = ActivityOptions.makeSceneTransitionAnimation(this, appLogo, getString(R.string.logo_shared_element_name))
            startActivity(intent, options.toBundle())
        }
        else {
            // Without a view to animate, login is told through "no_logo" that no shared element is
            // coming.
            intent.putExtra("no_logo", true)
            startActivity(intent)
        }

        // The activity is not finished here. onStop finishes it after the login screen has covered
        // it.
        shouldFinish = true
    }

    /**
     * On splash and login, back finishes the activity directly instead of taking the default back
     * handling.
     */
    override fun onBackPressed() {
        if (this is ActivitySplash || this is ActivityLogin)
            super.finish()
        else
            super.onBackPressed()
    }

    override fun finish()
    {
        // Besides finishing, this sets shouldFinish, so onStop calls super.finish again.
        if(this is ActivitySplash || this is ActivityLogin || this is ActivityMain) {
            shouldFinish = true
            super.finish()
        }
        else
             super.finish()
    }

    /**
     * This does nothing on layouts that have no progress_frame.
     */
    fun loading(isLoading: Boolean) {
        val progressFrame = findViewById<FrameLayout>(R.id.progress_frame)

        if(progressFrame != null)
            progressFrame.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Finishes only if navigateToLogin or finish set the flag earlier.
     */
    override fun onStop() {
        super.onStop()
        if(shouldFinish) super.finish()
    }

    /**
     * Clears warehouse, branch and reason, then fetches the general profile into the
     * "general_profile" file. Each delete stops the method on failure with a toast. In that case
     * no request is sent and callback is not called.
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

        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
        }

        // These locals are written on the IO thread and read in the completion handler. If the
        // request throws before assigning them, result stays -1 and content stays "".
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
                // On failure the result is never posted, so callback is not called.
                return@invokeOnCompletion
            }

            // invokeOnCompletion runs on whichever thread completes the job. This post moves
            // result handling and the callback onto the main looper.
            handler.post {
                handlerApi.handleResult(
                    result,
                    content,
                    {
                        // The file is written before callback runs, so callback can read the new
                        // profile.
                        handlerFiles.createFile(
                            JSONObject(content).getJSONArray("general_profile"),
                            JSONArray(),
                            "general_profile"
                        )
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
     * Returns the parsed customers to callback and leaves the customer and site tables untouched.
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
                            // This overload reads "data" as an array of customers.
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
     * Clears customer and site, then stores the server's customers and sites arrays in the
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
                        // This overload reads "data" as an object holding "customers" and "sites"
                        // arrays.
                        val data = JSONObject(content).getJSONObject("data")
                        handlerFiles.createFile("customer", data.getJSONArray("customers"), data.getJSONArray("sites"))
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
     * With draft false, orders come from the server. With draft true, they come from the local
     * El_Draft table. customer_code is sent only when non-empty.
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
            if(!draft) {
                // This code runs in a background thread
                val (httpResult, httpContent) = handlerApi.httpPost("sales/so_listing.php", postData)
                result = httpResult
                content = httpContent
            }
            else {
                // The literal "31/12/1899" is swapped only in postData. A start date becomes
                // "01/01/2000", and an end date becomes today's date as dd/MM/yyyy.
                if(startDate == "31/12/1899")
                    postData.put("start_date", "01/01/2000")

                if(endDate == "31/12/1899")
                    postData.put("end_date", handlerDateTime.getFormattedDate(DateFormat.SHORT_DATE, format = "dd/MM/yyyy"))

                // Both bounds are inclusive and are compared as dates after casting. Values bind
                // by name from the pairs in data.
                var sql = "select * from El_Draft where cast(DocDate as date) >= cast(@start_date as date) and cast(DocDate as date) <= cast(@end_date as date)"
                val data: MutableList<Pair<String, Any?>> = mutableListOf(
                    "start_date" to startDate,
                    "end_date" to endDate
                )

                // The customer filter and its parameter are added only when a code is given.
                if (customerCode.isNotEmpty()) {
                    val customerCondition = "and CardCode = @customer_code"
                    sql += " $customerCondition"
                    data.add(0, "customer_code" to customerCode)
                }

                val ds = handlerSQLite.rawQuery(sql, data.toTypedArray())
                val documents = DocumentHandler.fromJsonArray(JSONArray(), ds.rows)
                // Local rows are wrapped in the same result/content shape as a server reply. That
                // lets handleResult and SalesOrder.getDocuments treat drafts and server orders
                // alike.
                val (httpResult, httpContent) = handlerApi.buildResultResponse(true, "Data found!", documents.toJson())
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
     * With draft true, the document is read from El_Draft by Id and wrapped as a one-element
     * "data" array, matching what getJSONObject(0) reads below.
     */
    fun retrieveSalesOrderDetails(documentId: String, draft: Boolean = false, callback: (document: Document) -> Unit) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
            // The details endpoints take the id under different keys: "so_id" here and "ro_id" for
            // return orders.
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
                val sql = "select * from El_Draft where Id = @id"
                val data: MutableList<Pair<String, Any?>> = mutableListOf(
                    "id" to documentId
                )

                val ds = handlerSQLite.rawQuery(sql, data.toTypedArray())
                val documents = DocumentHandler.fromJsonArray(JSONArray(), ds.rows)
                // If no El_Draft row has this Id, this index throws and the job completes with
                // that exception.
                val jsonObject = documents[0].toJson()
                val (httpResult, httpContent) = handlerApi.buildResultResponse(true, "Data found!", JSONArray().apply { put(jsonObject) })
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
     * Deletes only after YES. The server delete comes first, and the local El_Draft row is removed
     * only if the server accepts it. callback is only ever called with true.
     */
    fun deleteDraft(documentId: String, callback: (success: Boolean) -> Unit) {
        val dialogGeneric = DialogGeneric(
            "Warning",
            "Are you sure you want to delete this draft?",
            "YES",
            { dialog, _ ->
                run {
                    dialog.dismiss()
                    this.loading(true)
                    val user = handlerFiles.readFile("user", User::class.java)
                    val postData = JSONObject().apply {
                        put("user_id", user.id)
                        put("session_token", getFromPreference("session_token"))
                        put("company", user.company)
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
                        loading(false)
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
                                    val isSuccess: Boolean = handlerSQLite.delete("El_Draft", "id", documentId)

                                    if(!isSuccess) {
                                        handlerAlert.setToast("Local draft save failed!")
                                        // This returns from the success lambda only, so callback
                                        // is skipped when the local delete fails.
                                        return@handleResult
                                    }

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
