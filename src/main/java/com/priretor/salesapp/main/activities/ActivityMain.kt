/*
 * Main screen after login, hosting a navigation drawer whose items swap fragments into one
 * container, while the toolbar title and action button follow whichever fragment is shown. Views
 * are bound and the stored user is read in onCreate, but startup work waits for the shared-element
 * enter transition to end: profiles are fetched when online, the dashboard is shown, the drawer
 * header is filled, permissions are requested and isReady is set. switchFragment writes
 * previousCheckedItemId and currentItemTag, which the drawer listener, the menu callbacks and the
 * re-selection check all read. Back presses and denied permission results are handled here too.
 */
package com.priretor.salesapp.main.activities

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.transition.Transition
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.handlers.HandlerPermission
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.main.fragments.FragmentDashboard
import com.priretor.salesapp.main.fragments.FragmentSettings
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomer
import com.priretor.salesapp.modules.draft_order.fragments.FragmentDocumentListDraftOrder
import com.priretor.salesapp.modules.return_order.fragments.FragmentDocumentListReturnOrder
import com.priretor.salesapp.modules.route.fragments.FragmentRoute
import com.priretor.salesapp.modules.sales_order.fragments.FragmentDocumentListSalesOrder
import com.priretor.salesapp.modules.view_balance.fragments.FragmentViewBalance
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.views.ShimmerImageView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView

class ActivityMain : BaseActivity() {

    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later, so only a second
     * press inside that window finishes the activity.
     */
    private var doubleBack = false
    private lateinit var user: User
    private lateinit var toolbar: MaterialToolbar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var headerView: View
    private lateinit var appLogo: ShimmerImageView
    private lateinit var progressFrame: FrameLayout
    /**
     * Starts at 0, so the first switchFragment call with a real menu id passes the same-item
     * check; also used to restore the highlight when logout is tapped.
     */
    private var previousCheckedItemId = 0
    /**
     * Compared against the literal "View Stock Balance" in both menu callbacks, so that string
     * must stay identical to the tag given in switchFragment.
     */
    private var currentItemTag: String = ""
    /**
     * Stays false until the dashboard has been shown after the enter transition; until then the
     * toolbar navigation tap does not open the drawer.
     */
    var isReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)
        headerView = navigationView.getHeaderView(0)
        appLogo = findViewById(R.id.app_logo)
        progressFrame = findViewById(R.id.progress_frame)

        setSupportActionBar(toolbar)
        // Must be loaded here because initHeader reads its name and email when the transition
        // ends.
        user = handlerFiles.readFile("user", User::class.java)

        toolbar.setNavigationOnClickListener {
            if (isReady) drawerLayout.openDrawer(GravityCompat.START)
        }
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.logout -> {
                    // Posted so the reset runs after the listener returns true and the tapped
                    // logout item is marked checked, leaving the previous screen's item
                    // highlighted instead.
                    handler.post {
                        navigationView.setCheckedItem(previousCheckedItemId)
                    }
                    logout(false, appLogo)
                }
                else -> {
                    // The drawer starts closing first and the fragment switch runs 350 ms later on
                    // the handler.
                    drawerLayout.closeDrawer(GravityCompat.START)
                    handler.postDelayed({
                        switchFragment(menuItem.itemId)
                    }, 350)
                }
            }
            true
        }
        addTransitionListener()
    }

    private fun addTransitionListener() {
        // All startup loading hangs off the end of the window's shared-element enter transition
        // rather than onCreate.
        window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                toolbar.title = "Retrieving Data..."
                loading(true)
                // On Login, Retrieve data needed for the application
                if (handlerApi.isNetworkConnected()) {
                    // Online, the dashboard and isReady wait for the profile retrieval callback;
                    // offline, both happen at once with whatever data is already stored.
                    retrieveProfiles {
                        switchFragment(R.id.dashboard)
                        isReady = true
                    }
                } else {
                    switchFragment(R.id.dashboard)
                    isReady = true
                }
                initHeader()
                handlerPermission.getAllNeededPermission()
                // Removed after the first run so a later play of the same transition does not
                // repeat the loading.
                transition.removeListener(this)
                appLogo.startAnimation()
            }

            override fun onTransitionResume(transition: Transition) {}
            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionCancel(transition: Transition) {
                transition.removeListener(this)
            }

            override fun onTransitionStart(transition: Transition) {}
        })
    }

    private fun initHeader() {
        // Set User Details
        val nameText = headerView.findViewById<TextView>(R.id.profile_name)
        val emailText = headerView.findViewById<TextView>(R.id.profile_email)
        nameText.text = user.name
        emailText.text = user.email
    }

    /**
     * Returns early when itemId is already shown; otherwise builds the fragment for the id,
     * replaces the container using the tag, then updates title, saved state, checked item and
     * menu. For example, choosing view_balance stores tag "View Stock Balance", and the menu
     * invalidation then shows the Sync button.
     */
    fun switchFragment(itemId: Int) {
        // Check if the fragment is already displayed
        if (itemId == previousCheckedItemId) return
        loading(true)
        var tag = ""
        val fragment: BaseFragment
        when (itemId) {
            R.id.dashboard -> {
                fragment = FragmentDashboard()
                tag = "Dashboard"
            }
            R.id.route -> {
                fragment = FragmentRoute()
                tag = "Route"
            }
            R.id.draft_order -> {
                tag = DocumentType.DRAFT_ORDER.camelCaseValue
                fragment = FragmentDocumentListDraftOrder()
            }
            R.id.sales_order -> {
                tag = DocumentType.SALES_ORDER.camelCaseValue
                // The document type is taken back from the tag string just set from the same enum
                // value.
                fragment = FragmentDocumentListSalesOrder(DocumentType.getEnum(tag))
            }
            R.id.return_order -> {
                tag = DocumentType.RETURN_ORDER.camelCaseValue
                fragment = FragmentDocumentListReturnOrder(DocumentType.getEnum(tag))
            }
            R.id.view_balance -> {
                fragment = FragmentViewBalance()
                tag = "View Stock Balance"
            }
            R.id.customer_list -> {
                fragment = FragmentCustomer()
                tag = "Customer"
            }
            R.id.settings -> {
                fragment = FragmentSettings()
                tag = "Settings"
            }
            else -> {
                // An unmatched id leaves tag at its initial value, so the toolbar title and
                // currentItemTag take that value too.
                fragment = BaseFragment()
            }
        }

        // Switch to selected fragment
        fm.beginTransaction()
            .replace(R.id.fragment_container, fragment, tag)
            .addToBackStack(null)
            .commit()

        // Change toolbar name according to Fragment
        toolbar.title = tag
        previousCheckedItemId = itemId
        currentItemTag = tag
        navigationView.setCheckedItem(itemId)
        // Forces onCreateOptionsMenu to run again so the action button reflects the new
        // currentItemTag.
        invalidateOptionsMenu()
    }

    // Display these menu item on the toolbar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        val actionButton = menu.findItem(R.id.action_button)
        // The icon is tinted white; a null icon skips the tint.
        actionButton.icon?.setTint(ContextCompat.getColor(this, R.color.white))
        // Set visibility of each menu item according to Fragment (tag)
        if (currentItemTag == "View Stock Balance") {
            actionButton.isVisible = true
            actionButton.title = "Sync"
        } else
            actionButton.isVisible = false
        return true
    }

    // Event click of each item on the toolbar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Event click for Action Button
            R.id.action_button -> {
                // If current displayed fragment is View Balance Fragment
                if (currentItemTag == "View Stock Balance") {
                    // Refresh Stock List
                    val fragment = fm.findFragmentByTag("View Stock Balance") as FragmentViewBalance
                    fragment.sync()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // An open drawer consumes the back press; only with the drawer closed does the two-press
        // exit apply.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else {
            if (doubleBack) {
                finish()
                return
            }
            doubleBack = true
            handlerAlert.setToast("Please click Back again to exit")
            handler.postDelayed({ doubleBack = false }, 2000)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Nothing happens unless at least one result is denied, and request codes other than the
        // two below are ignored.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            when (requestCode) {
                // If the request is Bluetooth service
                FragmentSettings.PERMISSION_REQUEST_CODE -> {
                    // The cast assumes the Settings fragment is attached under the "Settings" tag
                    // when this result arrives.
                    val fragmentSettings = fm.findFragmentByTag("Settings") as FragmentSettings
                    DialogGeneric(
                        "Permission",
                        "Please allow Bluetooth permission to connect to the printer.",
                        "OK",
                        { dialog, _ ->
                            dialog.dismiss()
                            val intent =
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.fromParts("package", packageName, null)
                            // Launched through the settings fragment's launcher so that fragment
                            // receives the result when the user returns from the app details
                            // screen.
                            fragmentSettings.permissionRequestLauncher.launch(intent)
                        },
                        "CANCEL",
                        { dialog, _ ->
                            dialog.dismiss()
                            handlerAlert.setToast("Bluetooth Error")
                        }
                    ).show(fm, "Dialog Generic")
                }
                // If the request is MULTIPLE PERMISSIONS
                HandlerPermission.ALL_PERMISSION_REQUEST_CODE -> {
                    // Here the app details screen is opened with a plain startActivity, and "NO"
                    // is given no click handler.
                    DialogGeneric(
                        "Permission",
                        "You have declined one of the permissions needed. Some of the functionality might not be available to you.\n\n Do you still want to accept these permissions?",
                        "YES",
                        { dialog: DialogInterface, _ ->
                            dialog.dismiss()
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.fromParts("package", packageName, null)
                            startActivity(intent)
                        },
                        "NO"
                    ).show(fm, "Dialog Generic")
                }
            }
        }
    }

    /**
     * Lets other code end the session; it passes true to logout, whereas the drawer's logout item
     * passes false.
     */
    fun sessionExpired() {
        logout(true, appLogo)
    }
}
