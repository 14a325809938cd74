/*
 * Collects a username, password and company, checks that each has a value, and posts them to the
 * login endpoint on an IO coroutine. When the reply's status is "YES", the returned user id and
 * session token are used to fetch the profile. The profile is saved as a User file and the token
 * is stored in preferences before the app moves to the main screen with a shared-element logo
 * transition. The sign-in button stays disabled and loading stays shown across both requests, and
 * both are restored on each failure path.
 */
package com.priretor.salesapp.login.activities

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.transition.Transition
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import com.priretor.salesapp.views.ShimmerImageView
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityLogin : BaseActivity() {

    /**
     * The logo is the shared element passed to the scene transition in navigateToMain.
     */
    private lateinit var appLogo: ShimmerImageView
    private lateinit var titleText: TextView
    private lateinit var loginCardView: MaterialCardView
    private lateinit var usernameText: MaterialEditText
    private lateinit var passwordText: MaterialEditText
    private lateinit var companyDropdown: MaterialDropdown
    private lateinit var signInButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        appLogo = findViewById(R.id.app_logo)
        titleText = findViewById(R.id.title)
        loginCardView = findViewById(R.id.login_card)
        usernameText = findViewById(R.id.username)
        passwordText = findViewById(R.id.password)
        signInButton = findViewById(R.id.sign_in_button)
        companyDropdown = findViewById(R.id.company)

        // The company choices come from the stored "companies" file list, read through
        // handlerFiles.
        companyDropdown.setDropdownList(handlerFiles.readFileList("companies", String::class.java))

        // The keyboard's Next on username moves to password, and Done on password moves to the
        // company dropdown. Any other action returns false so the default handling still applies.
        usernameText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordText.focus()
                return@setOnEditorActionListener true
            } else { false }
        }
        passwordText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                companyDropdown.focus()
                return@setOnEditorActionListener true
            } else { false }
        }

        signInButton.setOnClickListener {
            // Focus is cleared from the whole view tree before validation, so no field is still
            // being edited while its text is read.
            it.rootView.clearFocus()
            login()
        }

        addTransitionListener()

        // With "no_logo" the title and card fade in right away rather than waiting for the
        // shared-element transition to start.
        if (intent.hasExtra("no_logo")) {
            titleText.fadeIn()
            loginCardView.fadeIn()
        }
    }

    private fun addTransitionListener() {
        window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
                titleText.fadeIn()
                loginCardView.fadeIn()
            }
            // The listener removes itself on end or cancel, so the fade-in runs only once for this
            // transition.
            override fun onTransitionEnd(transition: Transition) { transition.removeListener(this) }
            override fun onTransitionCancel(transition: Transition) { transition.removeListener(this) }
            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionResume(transition: Transition) {}
        })
    }

    private fun login() {
        // All three fields are checked without stopping at the first empty one, so every empty
        // field shows its own error. The request is sent only when all three have text.
        var hasInput = true

        if (usernameText.text.isEmpty()) {
            usernameText.setError("Please enter your username")
            hasInput = false
        }

        if (passwordText.text.isEmpty()) {
            passwordText.setError("Please enter your password")
            hasInput = false
        }

        if (companyDropdown.text.isEmpty()) {
            companyDropdown.setError("Please select your company")
            hasInput = false
        }

        if (hasInput) { requestLogin() }
    }

    /**
     * fillAfter keeps the view fully opaque after the animation, which lasts 300 ms by default.
     */
    fun View.fadeIn(durationMillis: Long = 300L) {
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = durationMillis
        animation.fillAfter = true
        this.startAnimation(animation)
    }

    private fun navigateToMain() {
        val intent = Intent(this, ActivityMain::class.java)
        val options = ActivityOptions.makeSceneTransitionAnimation(
            this, appLogo, getString(R.string.logo_shared_element_name))
        startActivity(intent, options.toBundle())
        // Finishing here means pressing back from the main screen does not return to login.
        finish()
    }

    private fun requestLogin() {
        // The button stays disabled until a response is handled, which blocks repeated submissions
        // while a request is in flight.
        signInButton.isEnabled = false
        loading(true)
        val postData = JSONObject()
        postData.put("username", usernameText.text)
        // The password is sent as the md5 hash computed by handlerUtilities, not as the typed
        // text.
        postData.put("password", handlerUtilities.md5(passwordText.text))
        postData.put("company", companyDropdown.text)
        // These are written on the IO thread and read only in the completion handler, after the
        // job has finished.
        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("login.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            // The completion handler may run on a background thread, so the UI work is posted to
            // the main thread.
            runOnUiThread {
                // Negative results are failed requests; content then holds the error message
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_EXPIRED, HandlerApi.RESULT_ERROR -> {
                        handlerAlert.setToast(content)
                        signInButton.isEnabled = true
                        loading(false)
                    }
                    HandlerApi.RESULT_SUCCESS -> {
                        // A successful reply carries its fields under "login". A status other than
                        // "YES" shows the server's message and re-enables the form.
                        val responseJSON = JSONObject(content).getJSONObject("login")
                        val status = responseJSON.getString("status")
                        val message = responseJSON.getString("message")
                        if (status == "YES") {
                            val userId = responseJSON.getString("user_id")
                            val sessionToken = responseJSON.getString("session_token")
                            // The button stays disabled and loading stays shown here, because
                            // retrieveProfile is responsible for restoring them.
                            retrieveProfile(userId, sessionToken, message)
                        } else {
                            handlerAlert.setToast(message)
                            signInButton.isEnabled = true
                            loading(false)
                        }
                    }
                }
            }
        }
    }

    private fun retrieveProfile(userId: String, sessionToken: String, msg: String) {
        val postData = JSONObject()
        postData.put("user_id", userId)
        postData.put("session_token", sessionToken)
        postData.put("company", companyDropdown.text)

        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("profile.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            runOnUiThread {
                // The login message is the default toast text, and it is replaced by the error
                // content when the profile request fails.
                var message = msg
                when (result) {
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_EXPIRED, HandlerApi.RESULT_ERROR -> message = content
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseJSON = JSONObject(content).getJSONObject("profile")
                        val user = User()
                        user.id = userId
                        user.name = responseJSON.getString("full_name")
                        user.code = responseJSON.getString("sales_person_code")
                        user.email = responseJSON.getString("email")
                        // The company is taken from the dropdown, not from the profile reply.
                        user.company = companyDropdown.text
                        user.imageString = responseJSON.getString("image")
                        user.defaultBranchCode = responseJSON.getString("default_branch_code")
                        user.defaultWarehouseCode = responseJSON.getString("default_warehouse_code")
                        val permissionJSONArray = responseJSON.getJSONArray("permissions")
                        user.permissions.addAll(handlerApi.convertJSONArrayToArrayList(permissionJSONArray))
                        // The user file and session token are saved before navigation, so the main
                        // screen can read them.
                        handlerFiles.writeFile("user", user)
                        writeToPreference("session_token", sessionToken)
                    }
                }
                handlerAlert.setToast(message)
                signInButton.isEnabled = true
                loading(false)
                // The toast, button reset and loading reset happen on every outcome, but the app
                // moves to the main screen only when the profile request succeeded.
                if (result == HandlerApi.RESULT_SUCCESS) { navigateToMain() }
            }
        }
    }
}
