/*
 * Starts ActivityMain under Robolectric from the intent that signIn() returns and ends its enter
 * transition, then waits until the "Dashboard" fragment has a view. Drawer taps go through the
 * NavigationView menu and then run the main looper 400 ms on. The tests cover start-up, where
 * profiles are fetched into prefs and files before the dashboard shows, and switching fragments
 * with two back presses to exit. They also cover sign-out confirmed in "Dialog Generic" and a
 * session token set to "expired" before start. Both exits end in assertLoginOnClearedTask, which
 * takes the queued ActivityLogin intent and checks its flags and the blanked token.
 */
package com.priretor.salesapp.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.fragments.FragmentDashboard
import com.priretor.salesapp.modules.route.fragments.FragmentRoute
import com.priretor.salesapp.signIn
import com.priretor.salesapp.endEnterTransition
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /**
     * Getters rather than stored values, so each access reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the app names in R.string.shared_preference, in private mode (0).
     */
    private val prefs get() = app.getSharedPreferences(app.getString(R.string.shared_preference), 0)

    /** Starts ActivityMain with the sign-in intent and ends its shared-element enter transition as the host would. */
    private fun startMain(intent: Intent? = signIn()): ActivityMain {
        // setup() moves the activity through create, start and resume before it is handed back.
        val main = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
        endEnterTransition(main)
        return main
    }

    /**
     * A non-null view means the fragment is both added under the tag "Dashboard" and past view
     * creation, not merely committed.
     */
    private fun ActivityMain.waitForDashboard() =
        waitUntil("the dashboard") { supportFragmentManager.findFragmentByTag("Dashboard")?.view != null }

    private fun ActivityMain.tapDrawer(itemId: Int) {
        findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(itemId, 0)
        // Running the looper 400 ms on lets the app's delayed fragment switch after the drawer
        // closes run before the caller checks the fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Consumes the next started activity, so a caller must not have taken it already with
     * nextStartedActivity.
     */
    private fun assertLoginOnClearedTask(main: ActivityMain) {
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivityLogin::class.java.name, next.component!!.className)
        val clear = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking keeps only the two flags: with only NEW_TASK set the masked value equals
        // NEW_TASK alone and the check fails, while any other extra flags are ignored.
        assertEquals(clear, next.flags and clear)
        // A null default tells a removed key apart from a blanked one: only an empty string stored
        // under "session_token" passes.
        assertEquals("", prefs.getString("session_token", null))
    }

    @Test
    fun startUpRetrievesProfilesThenShowsHeaderAndDashboard() {
        val main = startMain()
        val toolbar = main.findViewById<MaterialToolbar>(R.id.toolbar)
        // The title is read right after start-up, before waitForDashboard lets the profile replies
        // arrive.
        assertEquals("Retrieving Data...", toolbar.title)
        main.waitForDashboard()

        assertTrue(main.supportFragmentManager.findFragmentByTag("Dashboard") is FragmentDashboard)
        assertEquals("Dashboard", toolbar.title)
        assertEquals("Harbour Trading", prefs.getString("company_name", ""))
        // The file name is the assertion message, so a failure names which of the four files is
        // shorter than three bytes.
        for (file in listOf("branch", "warehouse", "reason", "customer")) assertTrue(file, File(app.filesDir, file).length() > 2)
        val header = main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("Demo Salesperson", header.findViewById<TextView>(R.id.profile_name).text.toString())
        assertEquals("demo@harbour.test", header.findViewById<TextView>(R.id.profile_email).text.toString())
        assertEquals(99, shadowOf(main).lastRequestedPermission.requestCode)
    }

    @Test
    fun drawerSwitchesFragmentAndBackTwiceExits() {
        val main = startMain()
        main.waitForDashboard()
        main.tapDrawer(R.id.route)
        assertTrue(main.supportFragmentManager.findFragmentByTag("Route") is FragmentRoute)
        assertEquals("Route", main.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertEquals(R.id.route, main.findViewById<NavigationView>(R.id.navigation_view).checkedItem!!.itemId)

        // The first press only shows the toast and leaves the activity running; finishing needs a
        // second press.
        main.onBackPressed()
        assertEquals("Please click Back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun signOutAfterConfirmBlanksTokenAndOpensLoginOnClearedTask() {
        val main = startMain()
        main.waitForDashboard()
        main.tapDrawer(R.id.logout)
        // Both casts throw if no dialog fragment is under "Dialog Generic" or its dialog is not an
        // AlertDialog, failing the test there.
        val dialog = (main.supportFragmentManager.findFragmentByTag("Dialog Generic") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive click posts its work to the main looper, so idle() runs it before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertLoginOnClearedTask(main)
    }

    @Test
    fun expiredSessionReplyGoesToLogin() {
        val intent = signIn()
        // The token is overwritten after signIn() has stored the real one and before ActivityMain
        // starts, so the main screen begins with "expired" in prefs.
        prefs.edit().putString("session_token", "expired").commit()
        val main = startMain(intent)
        waitUntil("the way to login") {
            // the permission request (no component) that ActivityMain may start first is passed over
            if (shadowOf(main).peekNextStartedActivity()?.component == null) shadowOf(main).nextStartedActivity
            // Peeking leaves the login intent queued, so assertLoginOnClearedTask can still take
            // it with nextStartedActivity.
            shadowOf(main).peekNextStartedActivity() != null
        }
        assertLoginOnClearedTask(main)
        // The timeout toast is the latest one shown, so it is checked after the redirect has been
        // asserted.
        assertEquals("Session timeout, please login again.", ShadowToast.getTextOfLatestToast())
    }
}
