/*
 * Checks customer check-in and check-out location handling against StandIn, with
 * ShadowFusedLocationProviderClient configured as the location shadow. `visit` grants location,
 * opens customer C001 and primes ShadowGeocoder with one address. It clicks, requires the loading
 * overlay, simulates a GPS fix, then waits for a new toast and returns its text. The
 * denied-permission and providers-off tests require the overlay to stay hidden and the Dialog
 * Generic OK button to start the matching settings screen. Under UnreachableGeocoder the reply
 * carries no address part.
 */
package com.priretor.salesapp.customer

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast
import standin.location.ShadowFusedLocationProviderClient
import java.io.IOException
import java.util.Locale

/** A geocoder whose service can't be reached, as with no network. */
@Implements(Geocoder::class)
class UnreachableGeocoder {
    /**
     * Replaces Geocoder.getFromLocation only in tests that list this shadow; throwing IOException
     * is how Geocoder reports that its service failed.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("grpc failed")
}

/** J9 against the stand-in; the fused provider of the absent Play services app is stubs/fused-location. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocationProviderClient::class])
class CheckInTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /**
     * These are getters, so each access reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /** Taps [button] with location allowed and on, gives the device one fix and returns the toast shown. */
    private fun visit(button: (ActivityCustomer) -> View): String {
        // Both fine and coarse location are granted before the screen opens, so the click goes
        // straight to asking for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screen = openCustomer("C001")
        (Shadow.extract<Any>(screen.geocoder) as? ShadowGeocoder)?.setFromLocation(listOf(Address(Locale.US).apply { setAddressLine(0, "3 Jalan Pudu, Kuala Lumpur") }))
        // The toast count is taken before the click, so the wait below is for a toast this visit
        // produced.
        val toasts = ShadowToast.shownToastCount()
        button(screen).performClick()
        // The overlay must be showing while the screen waits for a location.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.progress_frame).visibility)
        // The replies show these coordinates rounded to six decimals: 3.1412347 becomes 3.141235
        // and 101.7012342 becomes 101.701234.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 3.1412347; longitude = 101.7012342 })
        waitUntil("the stand-in's reply") { ShadowToast.shownToastCount() > toasts }
        // The overlay must be gone once the reply's toast has been shown.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_frame).visibility)
        return ShadowToast.getTextOfLatestToast()
    }

    /** The activity's own Check In button (each document tab holds a hidden one of the same id). */
    private fun checkInButton(screen: ActivityCustomer): View =
        (screen.findViewById<View>(R.id.check_out_button).parent as View).findViewById(R.id.check_in_button)

    /** Clicks OK on the DialogGeneric shown and returns the action of the settings screen it opens. */
    private fun acceptDialog(screen: ActivityCustomer, message: String): String? {
        // Idling commits the dialog fragment's transaction before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (screen.supportFragmentManager.findFragmentByTag("Dialog Generic") as DialogFragment).dialog as AlertDialog
        // Only the start of the message is compared.
        assertTrue(dialog.findViewById<TextView>(R.id.message)!!.text.startsWith(message))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the click's work run, including the settings intent it starts.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(screen).nextStartedActivity.action
    }

    @Test
    fun checkInSendsTheFixAndShowsTheReply() {
        val reply = visit(::checkInButton)
        // The time is matched only as two digits, a colon and two digits, and the address from the
        // primed geocoder ends the reply.
        assertTrue(reply, reply.matches(Regex("Check-in recorded: Kedai Runcit Ahmad at \\d\\d:\\d\\d \\[3.141235, 101.701234] \\(3 Jalan Pudu, Kuala Lumpur\\)")))
    }

    @Test
    fun checkOutSendsTheFixAndShowsTheReply() {
        // Check-out gives the same coordinates and address, after a "Check-out recorded" prefix.
        val reply = visit { it.findViewById(R.id.check_out_button) }
        assertTrue(reply, reply.startsWith("Check-out recorded: Kedai Runcit Ahmad at ") && reply.contains("[3.141235, 101.701234] (3 Jalan Pudu, Kuala Lumpur)"))
    }

    @Test
    fun deniedPermissionEndsLoadingAndOffersTheAppSettings() {
        val screen = openCustomer("C001")
        // Location permission is not granted in this test, so the click requests it instead of
        // showing the loading overlay.
        checkInButton(screen).performClick()
        val request = shadowOf(screen).lastRequestedPermission
        // The screen asks with request code 1, and the denial below is delivered with the same
        // code.
        assertEquals(1, request.requestCode)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_frame).visibility)
        // Every requested permission is answered as denied, in an array sized to the request.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, acceptDialog(screen, "You have declined location permission."))
    }

    @Test
    fun locationTurnedOffEndsLoadingAndOffersTheLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both GPS and network providers are off while permission is granted, so only the
        // disabled-location path can follow.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val screen = openCustomer("C001")
        screen.findViewById<View>(R.id.check_out_button).performClick()
        // The overlay stays hidden when location is off.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_frame).visibility)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, acceptDialog(screen, "Your location service is turned off."))
    }

    @Test
    @Config(shadows = [UnreachableGeocoder::class])
    fun checkInWithNoAddressWhenTheGeocoderFails() {
        // `matches` needs the whole toast, so the reply must end after the bracketed coordinates,
        // with no address text.
        val reply = visit(::checkInButton)
        assertTrue(reply, reply.matches(Regex("Check-in recorded: Kedai Runcit Ahmad at \\d\\d:\\d\\d \\[3.141235, 101.701234]")))
    }
}
