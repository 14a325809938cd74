/*
 * Shows one customer, passed in as a serialized "customer" extra, on a paged screen with an info
 * tab followed by one tab per document type in the customer's document map. Two floating buttons
 * change their meaning with the selected page: on the info page they check in and out, and on most
 * document pages the first button starts a new document in that page's fragment. A check runs in a
 * fixed order: loading starts, getLocation checks permissions and location providers and asks for
 * one location fix, the fix is geocoded, and checkLocation posts it on an IO coroutine and reports
 * the result on the UI thread. The customer, fragmentList and the stored check-in listener are
 * shared between onCreate's callbacks and later clicks.
 */
package com.priretor.salesapp.modules.customer.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.ViewPagerAdapter
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomerDocument
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomerInfo
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.User
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

class ActivityCustomer : BaseActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    private lateinit var viewPager: ViewPager2
    private lateinit var checkInButton: ExtendedFloatingActionButton
    private lateinit var checkOutButton: ExtendedFloatingActionButton
    private lateinit var creditBlockedText: TextView
    /**
     * Entry i belongs to pager position i + 1, because position 0 holds the info fragment and no
     * entry here.
     */
    private lateinit var fragmentList: ArrayList<Pair<DocumentType, FragmentCustomerDocument>>
    /**
     * Kept in a field so that returning to page 0 can restore it after a document page has
     * replaced the button's click listener.
     */
    private lateinit var checkInListener: View.OnClickListener
    /**
     * Any screen started through this launcher that finishes with RESULT_OK makes every document
     * fragment reload its list.
     */
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    lateinit var customer: Customer
    lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    lateinit var geocoder: Geocoder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tab_layout)
        creditBlockedText = findViewById(R.id.credit_blocked)
        viewPager = findViewById(R.id.viewpager)
        checkInButton = findViewById(R.id.check_in_button)
        checkOutButton = findViewById(R.id.check_out_button)
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        geocoder = Geocoder(this)
        // A missing extra or one of another type makes this cast throw, so the activity cannot
        // start without a Customer.
        customer = intent.getSerializableExtra("customer") as Customer
        toolbar.title = customer.nameDeliveryTo
        setSupportActionBar(toolbar)
        creditBlockedText.visibility = if (customer.creditBlocked) View.VISIBLE else View.GONE
        viewPagerAdapter = ViewPagerAdapter(fm, lifecycle).apply {
            addFragment(FragmentCustomerInfo(), "Info")
            notifyItemInserted(0)
        }
        fragmentList = arrayListOf()
        // Tabs come in descending order of camelCaseValue: for the values "Invoice" and "Order",
        // sorting gives Invoice, Order, and reversing puts Order at position 1 and Invoice at 2.
        customer.documentMap.keys.sortedBy { it.camelCaseValue }.reversed().forEachIndexed { index, documentType ->
            val fragment = FragmentCustomerDocument(documentType)
            fragmentList.add(Pair(documentType, fragment))
            viewPagerAdapter.addFragment(fragment, documentType.camelCaseValue)
            viewPagerAdapter.notifyItemInserted(index + 1)
        }
        viewPager.adapter = viewPagerAdapter
        viewPager.offscreenPageLimit = 10     // Change this value depending on how many fragments you have
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Branches are tested in order, so with only the info page (itemCount 1) position
                // 0 still takes the first branch. With three document types itemCount is 4:
                // positions 1 and 2 take the else branch and position 3 hides both buttons.
                when (position) {
                    0 -> {
                        checkInButton.visibility = View.VISIBLE
                        checkOutButton.visibility = View.VISIBLE
                        checkInButton.text = "Check In"
                        checkOutButton.text = "Check Out"
                        checkInButton.icon = ContextCompat.getDrawable(this@ActivityCustomer, R.drawable.icon_check_in)
                        checkOutButton.icon = ContextCompat.getDrawable(this@ActivityCustomer, R.drawable.icon_check_out)
                        checkInButton.setOnClickListener(checkInListener)
                    }
                    viewPagerAdapter.itemCount - 1 -> {
                        checkInButton.visibility = View.GONE
                        checkOutButton.visibility = View.GONE
                    }
                    else -> {
                        checkInButton.visibility = View.VISIBLE
                        checkOutButton.visibility = View.GONE
                        // The position is shifted down by one to skip the info page, matching how
                        // fragmentList was filled.
                        val (documentType, fragment) = fragmentList[position - 1]
                        checkInButton.text = "New ${documentType.camelCaseValue}"
                        checkInButton.icon = ContextCompat.getDrawable(this@ActivityCustomer, R.drawable.icon_add)
                        // This replaces the check-in listener on the shared button, which is why
                        // page 0 sets checkInListener back.
                        checkInButton.setOnClickListener { fragment.newDocument() }
                    }
                }
            }
        })
        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab: TabLayout.Tab, position: Int ->
            tab.text = viewPagerAdapter.getPageTitle(position)
            viewPager.setCurrentItem(tab.position, true)
        }
        TabLayoutMediator(tabLayout, viewPager, tabConfigurationStrategy).attach()
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Gives the first button its page-0 look at creation, the same as the page-0 branch sets
        // on selection.
        checkInButton.text = "Check In"
        checkInButton.icon = ContextCompat.getDrawable(this@ActivityCustomer, R.drawable.icon_check_in)
        // Coordinates are rounded half-up to six decimal places, so 1.23456789 becomes "1.234568";
        // toPlainString keeps the text out of exponent notation. The try only covers the
        // synchronous part of starting the request, not the later location callback.
        checkInListener = View.OnClickListener {
            try {
                loading(true)
                getLocation { latitude, longitude ->
                    val lat = BigDecimal(latitude).setScale(6, RoundingMode.HALF_UP).toPlainString()
                    val lng = BigDecimal(longitude).setScale(6, RoundingMode.HALF_UP).toPlainString()
                    // A null or empty result from the geocoder, or a geocoder that fails (no
                    // network), gives an empty address rather than an exception.
                    val address: String = runCatching { geocoder.getFromLocation(latitude, longitude, 1) }.getOrNull().let {
                        if (!it.isNullOrEmpty()) it.first().getAddressLine(0) else ""
                    }
                    checkLocation(lat, lng, address, CHECK_IN)
                }
            }
            catch (e: Exception) {
                handlerAlert.setToast("Error getting location")
                loading(false)
            }
        }
        checkInButton.setOnClickListener(checkInListener)
        // Same flow as the check-in listener, but it sends CHECK_OUT and is not stored because no
        // page replaces its listener.
        checkOutButton.setOnClickListener {
            try {
                loading(true)
                getLocation { latitude, longitude ->
                    val lat = BigDecimal(latitude).setScale(6, RoundingMode.HALF_UP).toPlainString()
                    val lng = BigDecimal(longitude).setScale(6, RoundingMode.HALF_UP).toPlainString()
                    val address: String = runCatching { geocoder.getFromLocation(latitude, longitude, 1) }.getOrNull().let {
                        if (!it.isNullOrEmpty()) it.first().getAddressLine(0) else ""
                    }
                    checkLocation(lat, lng, address, CHECK_OUT)
                }
            }
            catch (e: Exception) {
                handlerAlert.setToast("Error getting location")
                loading(false)
            }
        }
        // Registered during onCreate, since activity result launchers have to be registered before
        // the activity is started.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK)
                fragmentList.forEach { it.second.retrieveList() }
        }
    }
    /**
     * Calls back at most once per request with the first location received. When permissions are
     * missing or location is off, loading ends here and the check is dropped: granting access or
     * turning location on later does not resume it, so the button must be pressed again.
     */
    private fun getLocation(callback: (Double, Double) -> Unit) {
        val permissionList = arrayListOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both fine and coarse permissions must be held; otherwise they are requested with request
        // code 1, which onRequestPermissionsResult checks.
        if (handlerPermission.checkPermissions(permissionList)) {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            // Only when both the GPS and network providers are off is the user sent to the
            // location settings screen.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                loading(false)
                val message = "Your location service is turned off.\nPlease enable them to check in/out."
                DialogGeneric("Location", message, "OK", { dialog, _ ->
                    dialog.dismiss()
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }, "CANCEL").show(fm, "Dialog Generic")
            }
            else {
                // Asks for high accuracy with a one-minute interval and updates no closer than
                // five seconds apart, though only the first result is used.
                val locationRequest = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, TimeUnit.MINUTES.toMillis(1)).setMinUpdateIntervalMillis(TimeUnit.SECONDS.toMillis(5)).build()
                val locationCallback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.locations.firstOrNull()?.let {
                            callback(it.latitude, it.longitude)
                        } ?: run {
                            handlerAlert.setToast("Fail to get location")
                            loading(false)
                        }
                        // Removing the callback after its first result keeps a single button press
                        // to a single server check.
                        fusedLocationProviderClient.removeLocationUpdates(this)
                    }
                }
                // A null looper delivers callbacks on the calling thread's Looper, which is the
                // main thread here, so the geocoder call and UI work run there.
                // A failed request (no location service to bind) never calls back, so it ends loading here.
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null)
                    .addOnFailureListener { handlerAlert.setToast("Fail to get location"); loading(false) }
            }
        }
        else {
            loading(false)
            handlerPermission.grantPermissions(permissionList, 1)
        }
    }

    /**
     * Only request code 1 is handled, and a denial of either permission is enough to show the
     * dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) && requestCode == 1) {
            val message = "You have declined location permission.\nPlease enable them to check in/out."
            DialogGeneric("Permission", message, "OK", { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            }, "CANCEL").show(fm, "Dialog Generic")

        }
    }

    /**
     * mode chooses the endpoint, and user, session token, company, coordinates, customer id and
     * address are sent as one JSON body.
     */
    fun checkLocation(latitude: String, longitude: String, address: String, mode: Int) {
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", getFromPreference("session_token"))
            put("company", user.company)
            put("latitude", latitude)
            put("longitude", longitude)
            put("customer_id", customer.id)
            put("address", address)
        }
        // These start as -1 and empty and are filled by the coroutine; the completion handler
        // reads them after the coroutine ends, including when it is cancelled before the request
        // returns.
        var result = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            // mode CHECK_IN posts to "sales/sales_check_in.php" and any other mode posts to
            // "sales/sales_check_out.php".
            val (responseCode, response) = handlerApi.httpPost("sales/sales_check_" + (if (mode == CHECK_IN) "in" else "out") + ".php", postData)
            result = responseCode
            content = response
        }.invokeOnCompletion {
            // 1 is success and -2 forces a logout. -1 and -3 show the content and end loading; any
            // other code does nothing.
            when (result) {
                // The completion handler can run on a background thread, so each branch moves its
                // toast and loading changes to the UI thread.
                HandlerApi.RESULT_SUCCESS -> {
                    // On success the toast text is read from the "message" field inside the
                    // response's "response" object.
                    val message = JSONObject(content).getJSONObject("response").getString("message")
                    runOnUiThread{
                        handlerAlert.setToast(message)
                        loading(false)
                    }
                }
                HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                    runOnUiThread{ handlerAlert.setToast(content); loading(false) }
                }
                HandlerApi.RESULT_EXPIRED -> {
                    runOnUiThread{
                        handlerAlert.setToast(content)
                        logout(true)
                    }
                }
            }
        }
    }
    /**
     * The mode values that the two buttons pass to checkLocation.
     */
    companion object {
        private const val CHECK_IN = 0
        private const val CHECK_OUT = 1
    }
}
