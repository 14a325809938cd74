package com.priretor.salesapp

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

/** The API stand-in (stubs/api/server.py) on the port that R.string.server_url names, fresh for each test class. */
object StandIn {
    private var process: Process? = null

    fun start() {
        stop()
        val started = ProcessBuilder("python3", "stubs/api/server.py", "--port", "18765").redirectErrorStream(true).start()
        process = started
        val line = started.inputStream.bufferedReader().readLine()
        assertTrue("stand-in did not start: $line", line != null && line.contains("listening"))
        Thread { started.inputStream.readAllBytes() }.apply { isDaemon = true }.start()
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        process = null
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
