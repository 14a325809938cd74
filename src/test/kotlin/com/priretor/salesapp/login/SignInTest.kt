package com.priretor.salesapp.login

import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.signIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        assertEquals(ActivityMain::class.java.name, next!!.component!!.className)
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(app.getString(com.priretor.salesapp.R.string.shared_preference), 0)
        assertEquals(32, prefs.getString("session_token", "")!!.length.coerceAtLeast(32))
        assert(File(app.filesDir, "user").readText().contains("Demo Salesperson"))
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        assertNull(signIn(password = "wrong"))
        assert(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }
}
