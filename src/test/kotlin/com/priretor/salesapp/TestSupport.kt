package com.priretor.salesapp

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.transition.Transition
import com.priretor.salesapp.login.activities.ActivityLogin
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.io.File
import java.util.concurrent.TimeUnit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.TimeZone

/** The API stand-in (stubs/api/server.py) on the port that R.string.server_url names, fresh for each test class. */
object StandIn {
    private var process: Process? = null
    val port = Regex("server_url\">http://127.0.0.1:(\\d+)/").find(File("src/main/res/values/strings.xml").readText())!!.groupValues[1]

    fun start() {
        stop()
        val started = ProcessBuilder("python3", "stubs/api/server.py", "--port", port).redirectErrorStream(true).start()
        process = started
        val line = started.inputStream.bufferedReader().readLine()
        assertTrue("stand-in did not start: $line", line != null && line.contains("listening"))
        Thread { started.inputStream.readAllBytes() }.apply { isDaemon = true }.start()
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        process = null
    }

    /** Runs [block] with the stand-in away (online, but no server answers), then starts it again. */
    fun <T> away(block: () -> T): T {
        stop()
        try { return block() } finally { start() }
    }

    /** Runs [block] against `python3 args` on the same port in place of the stand-in, then starts the stand-in again. */
    fun <T> replacedBy(vararg args: String, block: () -> T): T = away {
        val server = ProcessBuilder("python3", *args).redirectErrorStream(true).start()
        try {
            server.inputStream.bufferedReader().readLine()
            block()
        } finally {
            server.destroy(); server.waitFor()
        }
    }

    /** Runs [block] against a stand-in whose seed (stubs/api/seed.json) [change] has changed. */
    fun <T> withSeed(change: (JSONObject) -> Unit, block: () -> T): T {
        val seed = JSONObject(File("stubs/api/seed.json").readText()).also(change)
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        return replacedBy("stubs/api/server.py", "--port", port, "--seed", file.path, block = block)
    }
}

/** Lets the app see a Wi-Fi network, as HandlerApi.isNetworkConnected asks for. */
fun connectWifi() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}

/** Runs the main looper (where the app posts network results) until [condition] holds. */
fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Signs in through ActivityLogin as a user would and returns the intent it starts (ActivityMain on success). */
fun signIn(username: String = "demo", password: String = "demo123", company: String = "Harbour Trading"): Intent? {
    connectWifi()
    val login = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
    login.findViewById<MaterialDropdown>(R.id.company).text = company
    login.findViewById<MaterialEditText>(R.id.username).text = username
    login.findViewById<MaterialEditText>(R.id.password).text = password
    login.findViewById<View>(R.id.sign_in_button).performClick()
    waitUntil("the sign-in reply") { login.findViewById<View>(R.id.sign_in_button).isEnabled }
    return shadowOf(login).nextStartedActivity
}

/** Ends ActivityMain's shared-element enter transition as the host would (Robolectric runs no transitions). */
fun endEnterTransition(activity: Activity) {
    val t = activity.window.sharedElementEnterTransition
    ArrayList(ReflectionHelpers.getField<List<Transition.TransitionListener>>(t, "mListeners")).forEach { it.onTransitionEnd(t) }
}

/** Signs in and starts ActivityMain; its own start-up (retrieveProfiles) writes the branch/warehouse/reason files
 * and company prefs; waits for the Dashboard. [offline] takes the network away after sign-in. */
fun openMain(offline: Boolean = false): ActivityMain {
    val intent = signIn()
    if (offline) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }
    val main = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
    endEnterTransition(main)
    waitUntil("the dashboard") { main.supportFragmentManager.findFragmentByTag("Dashboard")?.view != null }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    shadowOf(main).clearNextStartedActivities() // its permission request; tests read the screens opened later
    return main
}

/** Runs [block] with the default time zone set to [id], restoring it after. */
fun <T> inZone(id: String, block: () -> T): T {
    val zone = TimeZone.getDefault()
    TimeZone.setDefault(TimeZone.getTimeZone(id))
    try { return block() } finally { TimeZone.setDefault(zone) }
}

/** The range label of a range picker confirmed on its preset: this month's first day to today. */
fun thisMonthRangeLabel(): String = DateTimeFormatter.ofPattern("dd/MM/yyyy").let { f -> LocalDate.now().let { "[ ${it.withDayOfMonth(1).format(f)} - ${it.format(f)} ]" } }
