/*
 * Checks where ActivitySplash sends the user at launch. With no session it fetches the companies
 * and print settings and opens ActivityLogin, and the login's company list shows the fetched
 * companies. A stored session opens ActivityMain whether online, offline or with no answer from
 * the server. A rejected token goes to login with a message. launch builds the splash, moves the
 * looper past its two-second check and returns the class named in the intent the splash asked to
 * start.
 */
package com.priretor.salesapp.splash

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.connectWifi
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.signIn
import com.priretor.salesapp.splash.activities.ActivitySplash
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /** Launches the splash, lets its 2 s session check fire and returns the class of the screen it opens. */
    private fun launch(): String {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // Moving the clock 2 s fires the delayed session check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The check may still be waiting on a reply after the clock moves, so the started intent
        // is polled.
        waitUntil("the next screen") { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    /**
     * Mode 0 is MODE_PRIVATE. The getter fetches the preferences again on each use, under the name
     * in R.string.shared_preference.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(
        RuntimeEnvironment.getApplication().getString(R.string.shared_preference), 0)

    @Test
    fun launchWithoutSessionFetchesCompaniesAndOpensLogin() {
        connectWifi()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // The companies file appears once the fetch has been saved.
        waitUntil("companies file") { File(splash.filesDir, "companies").exists() }
        // The fetch also writes the print settings. A missing key reads as "" and fails the
        // comparison.
        assertEquals(listOf("80MM", "NO", "YES"),
            listOf("paper_size", "document_printing", "return_document_printing").map { prefs.getString(it, "") })
        // Only after the 2 s delay does the splash ask for the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ActivityLogin::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(ActivityLogin::class.java, next).setup().get()
        for (id in listOf(R.id.company, R.id.username, R.id.password, R.id.sign_in_button)) {
            assertEquals(View.VISIBLE, login.findViewById<View>(id).visibility)
        }
        // The login's company dropdown offers the fetched companies.
        val offered = login.findViewById<View>(R.id.company).findViewById<AutoCompleteTextView>(R.id.auto_complete_text_view).adapter
        // Companies are listed in adapter order.
        assertEquals(listOf("Harbour Trading", "Harbour Foods"), (0 until offered.count).map { offered.getItem(it) })
    }

    @Test
    fun storedSessionOnlineRefreshesProfileAndWelcomesBack() {
        // signIn stores a session for the splash to find.
        signIn()
        assertEquals(ActivityMain::class.java.name, launch())
        assertEquals("Welcome back Demo Salesperson!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedSessionOfflineOpensMain() {
        signIn()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Empty network capabilities make the active network look offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(ActivityMain::class.java.name, launch())
    }

    @Test
    fun expiredSessionGoesToLogin() {
        signIn()
        // commit() writes synchronously, so the splash reads the rejected token.
        prefs.edit().putString("session_token", "expired").commit()
        assertEquals(ActivityLogin::class.java.name, launch())
        // Any non-empty message is accepted.
        assert(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun storedSessionWhoseProfileRequestFailsOpensMain() {
        signIn()
        // Inside away the splash's profile request gets no answer.
        StandIn.away { // online, but the server does not answer
            assertEquals(ActivityMain::class.java.name, launch())
        }
    }
}
