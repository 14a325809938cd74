/*
 * Shows a splash screen that fills in default print settings, loads the company list in the
 * background when online, and after a fixed delay sends the user onward based on the stored
 * session token. Each network call runs in a coroutine on the IO dispatcher and writes its result
 * into local variables. A completion handler then reads those variables on the UI thread to show
 * toasts, save files or navigate. Every navigation animates the logo as a shared element and
 * finishes this activity.
 */
package com.priretor.salesapp.splash.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.views.ShimmerImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivitySplash : BaseActivity() {

    /**
     * Serves as the shimmering logo and as the shared element in every outgoing transition; its
     * animation is stopped in onStop.
     */
    private lateinit var appLogo : ShimmerImageView

    companion object {
        /**
         * Delay in milliseconds before the session check, so 2000 gives two seconds.
         */
        private const val SPLASH_TIME_OUT = 2000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        appLogo = findViewById(R.id.app_logo)
        // Seed printing preferences with defaults on first launch
        if (getFromPreference("paper_size").isEmpty()) writeToPreference("paper_size", "80MM")
        if (getFromPreference("document_printing").isEmpty()) writeToPreference("document_printing", "NO")
        if (getFromPreference("return_document_printing").isEmpty()) writeToPreference("return_document_printing", "YES")
        // The company fetch runs alongside the delayed session check, and neither one waits for
        // the other.
        if (handlerApi.isNetworkConnected()) {
            retrieveCompanyName()
        }
        // Posted whether or not the company fetch has finished.
        handler.postDelayed({ checkSession() }, SPLASH_TIME_OUT )
    }

    override fun onStop() {
        super.onStop()
        appLogo.stopAnimation()
    }

    /**
     * With no token the user goes to login. With a token and a connection, retrieveProfile picks
     * the destination. With a token but no connection, the main screen opens with whatever user is
     * stored.
     */
    private fun checkSession() {
        val sessionToken = getFromPreference(getString(R.string.session_token))
        if (sessionToken.isEmpty()) {
            navigateToClass(ActivityLogin::class.java)
        } else if (handlerApi.isNetworkConnected()) {
            retrieveProfile(sessionToken)
        } else {
            navigateToClass(ActivityMain::class.java)
        }
    }

    private fun retrieveCompanyName() {
        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("company.php", JSONObject())
            result = res.first
            content = res.second

        }.invokeOnCompletion {
            // invokeOnCompletion can run on a background thread, so toasts and navigation are
            // switched onto the UI thread here.
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> handlerAlert.setToast(content)
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(content)
                        navigateToClass(ActivityLogin::class.java)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // A successful body must hold a "company" array, because getJSONArray
                        // throws JSONException when it is missing. The converted list overwrites
                        // the "companies" file.
                        val responseJSON = JSONObject(content).getJSONArray("company")
                        val companyList = handlerApi.convertJSONArrayToArrayList(responseJSON)
                        handlerFiles.writeFile("companies", companyList)
                    }
                }
            }
        }
    }

    private fun retrieveProfile(sessionToken: String) {
        // The stored user supplies the id and company sent with the token, and it is the same
        // object updated below.
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", sessionToken)
            put("company", user.company)
        }

        // Starting at -1 means an interrupted request falls into the toast branch with empty
        // content.
        // A failed request still opens the main screen with the stored user, as offline does.
        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // The request goes out on the IO dispatcher. Its pair is copied into result and
            // content for the completion handler.
            val res = handlerApi.httpPost("profile.php", postData)
            result = res.first
            content = res.second

        }.invokeOnCompletion {
            runOnUiThread {
                when (result) {
                    HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                        handlerAlert.setToast(content)
                        navigateToClass(ActivityMain::class.java)
                    }
                    HandlerApi.RESULT_EXPIRED -> {
                        handlerAlert.setToast(content)
                        navigateToClass(ActivityLogin::class.java)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // Every profile field is read with getString or getJSONArray, so one
                        // missing key throws before anything is saved.
                        val responseJSON = JSONObject(content).getJSONObject("profile")
                        user.name = responseJSON.getString("full_name")
                        user.email = responseJSON.getString("email")
                        user.code = responseJSON.getString("sales_person_code")
                        user.defaultBranchCode = responseJSON.getString("default_branch_code")
                        user.defaultWarehouseCode = responseJSON.getString("default_warehouse_code")
                        user.imageString = responseJSON.getString("image")
                        val permissionJSONArray = responseJSON.getJSONArray("permissions")
                        // addAll appends to the permissions already held by the stored user
                        // instead of replacing them.
                        user.permissions.addAll(handlerApi.convertJSONArrayToArrayList(permissionJSONArray))
                        // The user is saved back to the "user" file it was read from before the
                        // welcome toast and navigation.
                        handlerFiles.writeFile("user", user)
                        handlerAlert.setToast("Welcome back ${user.name}!")
                        navigateToClass(ActivityMain::class.java)
                    }
                }
            }
        }
    }

    /**
     * Starts the target with the logo transition named by the shared-element string, then finishes
     * the splash so Back does not return to it.
     */
    private fun navigateToClass(clazz: Class<*>) {
        val intent = Intent(this, clazz)
        val options = ActivityOptions.makeSceneTransitionAnimation(this, appLogo, getString(R.string.logo_shared_element_name))
        startActivity(intent, options.toBundle())
        finish()
    }
}
