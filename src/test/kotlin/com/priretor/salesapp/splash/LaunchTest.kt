package com.priretor.salesapp.splash

import android.os.Looper
import android.view.View
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.connectWifi
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.splash.activities.ActivitySplash
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun launchWithoutSessionFetchesCompaniesAndOpensLogin() {
        connectWifi()
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        waitUntil("companies file") { File(splash.filesDir, "companies").exists() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ActivityLogin::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(ActivityLogin::class.java, next).setup().get()
        for (id in listOf(R.id.company, R.id.username, R.id.password, R.id.sign_in_button)) {
            assertEquals(View.VISIBLE, login.findViewById<View>(id).visibility)
        }
    }
}
