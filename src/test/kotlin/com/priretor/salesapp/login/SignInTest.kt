/*
 * Drives sign-in under Robolectric through the shared signIn() helper and a directly built
 * ActivityLogin. A good sign-in must yield an intent for ActivityMain, a 32-character session
 * token in the app's shared preferences and a user file in filesDir. A refused password yields no
 * intent and a toast, and empty fields block the request. The companion starts StandIn once before
 * the class's tests and stops it after them.
 */
package com.priretor.salesapp.login

import android.view.View
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.signIn
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun signInStoresSessionAndOpensMain() {
        val next = signIn()
        // The two `!!` make a missing intent or component fail with an exception before the
        // class-name comparison runs.
        assertEquals(ActivityMain::class.java.name, next!!.component!!.className)
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(app.getString(R.string.shared_preference), 0)
        // The default "" makes a missing token read as length 0, so a sign-in that stores nothing
        // fails here rather than throwing.
        assertEquals(32, prefs.getString("session_token", "")!!.length)
        assert(File(app.filesDir, "user").readText().contains("Demo Salesperson"))
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        // A null from signIn() means no next activity, and the toast checked is only the latest
        // one shown.
        assertNull(signIn(password = "wrong"))
        assertEquals("Invalid username, password or company", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyFieldsAreFlaggedAndNothingIsSent() {
        val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        // The click comes with no field filled, so validation has to run on all three fields in
        // this one press.
        login.findViewById<View>(R.id.sign_in_button).performClick()
        assertEquals("Please enter your username", login.findViewById<MaterialEditText>(R.id.username).error)
        assertEquals("Please enter your password", login.findViewById<MaterialEditText>(R.id.password).error)
        assertEquals("Please select your company", login.findViewById<MaterialDropdown>(R.id.company).error)
        // The button is still enabled and no activity was started, so validation stopped the
        // sign-in before anything was sent.
        assert(login.findViewById<View>(R.id.sign_in_button).isEnabled)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
