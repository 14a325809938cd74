/*
 * Robolectric tests of the customer screen, opened through openCustomer, which signs in, fetches
 * the customer list through a BaseActivity, starts ActivityCustomer with the chosen customer and
 * waits for its three document tabs. Private helpers read a tab page's fragment, its attached
 * cards and their document numbers, and whether its no-item frame shows. The screen starts other
 * screens for a result, so the tests first drain the queued starts and then consume each new one
 * with nextLaunched. That way each assertion sees only the intent its own click produced. StandIn
 * runs once around the whole class.
 */
package com.priretor.salesapp.customer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.inZone
import com.priretor.salesapp.thisMonthRangeLabel
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.adapters.ViewPagerAdapter
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.salesorder.recreated
import com.priretor.salesapp.signIn
import com.priretor.salesapp.views.MaterialEditText
import com.priretor.salesapp.waitUntil
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Positions follow the tab order asserted below: 0 Info, 1 Sales Order, 2 Return Order, 3 Draft
 * Order.
 */
private fun ActivityCustomer.pageFragment(position: Int) = (findViewById<ViewPager2>(R.id.viewpager).adapter as ViewPagerAdapter).getFragment(position)
private fun ActivityCustomer.page(position: Int): View = pageFragment(position).requireView()
/**
 * Only the child views the RecyclerView has attached are returned, not every adapter item.
 */
private fun View.cards(): List<View> = findViewById<RecyclerView>(R.id.recycler_view).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
private fun View.numbers() = cards().map { it.findViewById<TextView>(R.id.document_number).text.toString() }
private fun View.noItem() = findViewById<View>(R.id.no_item_frame).visibility == View.VISIBLE

/**
 * Signs in, gets customer [code] from customers.php as FragmentCustomer does, opens its screen as a tap on the
 * list does and waits until its three document tabs have loaded.
 */
fun openCustomer(code: String): ActivityCustomer {
    signIn()
    var customers: ArrayList<Customer>? = null
    // A throwaway BaseActivity is built only to call retrieveCustomerList. Its callback fills
    // customers, and the wait below polls until the callback has run.
    Robolectric.buildActivity(BaseActivity::class.java).setup().get().retrieveCustomerList { list: ArrayList<Customer> -> customers = list }
    waitUntil("the customer list") { customers != null }
    // first throws if no customer has that code.
    val intent = Intent(RuntimeEnvironment.getApplication(), ActivityCustomer::class.java).putExtra("customer", customers!!.first { it.code == code })
    return Robolectric.buildActivity(ActivityCustomer::class.java, intent).setup().get().also { screen ->
        while (shadowOf(screen).nextStartedActivityForResult != null) Unit // the sign-in's starts
        // A tab counts as loaded when it shows at least one card or its no-item frame, so a tab
        // with no documents does not stall the wait.
        waitUntil("the document tabs") { (1..3).all { screen.page(it).numbers().isNotEmpty() || screen.page(it).noItem() } }
    }
}

/** J8 against the stand-in (C001 has SO-000001 and RO-000001 this month, SO-000004 last month, no draft). */
@RunWith(RobolectricTestRunner::class)
class CustomerScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /** Selects tab [position] and returns the screen's own New/Check In button. */
    private fun ActivityCustomer.selectTab(position: Int): ExtendedFloatingActionButton {
        // Idling the main looper lets the tab change, and any button update it posts, run before
        // the button is read.
        findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        // Searching from the check-out button's parent finds the screen's own check_in_button. An
        // activity-wide lookup could instead return a page's view with the same id first.
        return (findViewById<View>(R.id.check_out_button).parent as View).findViewById(R.id.check_in_button)
    }

    private fun ActivityCustomer.nextLaunched(): Intent {
        // peek leaves the intent queued. The next line removes it, so the following call waits for
        // a new start.
        waitUntil("a document screen") { shadowOf(this).peekNextStartedActivityForResult() != null }
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    @Test
    fun customerScreenShowsTheCustomerAndTheirDocuments() {
        val screen = openCustomer("C001")
        val tabs = screen.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Info", "Sales Order", "Return Order", "Draft Order"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.credit_blocked).visibility)
        // List(2) repeats the name and address pair, once for delivery-to and once for bill-to.
        // With the code, price group and two contact fields that gives eight expected strings for
        // the eight ids.
        val info = listOf(R.id.code, R.id.price_group, R.id.name_delivery_to, R.id.address_delivery_to, R.id.name_bill_to, R.id.address_bill_to, R.id.contact, R.id.contact_person)
        assertEquals(listOf("C001", "RETAIL") + List(2) { listOf("Kedai Runcit Ahmad", "3 Jalan Pudu, Kuala Lumpur") }.flatten() + listOf("03-2141 1001", "Ahmad Zaki"),
            info.map { screen.page(0).findViewById<TextView>(it).text.toString() })
        // This month's documents of this customer only.
        assertEquals(listOf("SO-000001"), screen.page(1).numbers())
        assertEquals(listOf("RO-000001"), screen.page(2).numbers())

        // The range picker opens on the default range; confirming it reloads the tab and shows the range.
        screen.page(2).findViewById<View>(R.id.calendar_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker is added to the Return Order page fragment's child fragment manager under the
        // tag "calendar".
        val picker = screen.pageFragment(2).childFragmentManager.findFragmentByTag("calendar") as DialogFragment
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        val range = screen.page(2).findViewById<TextView>(R.id.filter_range)
        waitUntil("the picked range") { range.visibility == View.VISIBLE && screen.page(2).numbers() == listOf("RO-000001") }
        // The quoted parts are literal, so the expected label runs from the first of the current
        // month to today, formatted with the default locale and time zone.
        assertEquals(SimpleDateFormat("'[ 01/'MM/yyyy' - 'dd/MM/yyyy' ]'", Locale.getDefault()).format(Date()), range.text.toString())

        val search = screen.page(1).findViewById<MaterialEditText>(R.id.search)
        // The Sales Order tab holds only SO-000001, so "RO-" matches nothing and both the no-item
        // frame and an empty card list are expected. "000001" then matches the end of the number.
        search.text = "RO-"
        waitUntil("no match") { screen.page(1).noItem() && screen.page(1).numbers().isEmpty() }
        search.text = "000001"
        waitUntil("the match") { !screen.page(1).noItem() && screen.page(1).numbers() == listOf("SO-000001") }

        screen.page(1).cards()[0].performClick()
        val opened = screen.nextLaunched()
        assertEquals(ActivityDocumentSalesOrder::class.java.name, opened.component!!.className)
        assertEquals("SO-000001", (opened.getSerializableExtra("document") as Document).number)
        screen.page(1).cards()[0].performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the Duplicate item, as a tap on that item
        // would do.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.duplicate))
        assertTrue(screen.nextLaunched().getBooleanExtra("duplicate", false))

        for ((tab, screenClass) in listOf(1 to ActivityDocumentSalesOrder::class.java, 2 to ActivityDocumentReturnOrder::class.java)) {
            val newButton = screen.selectTab(tab)
            // The button's label is "New " followed by the tab's label, for example "New Sales
            // Order" on tab 1.
            assertEquals("New " + tabs.getTabAt(tab)!!.text, newButton.text.toString())
            newButton.performClick()
            val created = screen.nextLaunched()
            assertEquals(screenClass.name, created.component!!.className)
            // DocumentType.getEnum is given the tab's label, so the extra must be the type that
            // label names.
            assertEquals(DocumentType.getEnum(tabs.getTabAt(tab)!!.text.toString()), created.getSerializableExtra("documentType"))
            assertEquals("C001", (created.getSerializableExtra("customer") as Customer).code)
            // No document extra means the launched screen starts a new document rather than
            // opening an existing one.
            assertFalse(created.hasExtra("document"))
        }
    }

    @Test
    fun creditBlockedCustomerShowsTheBanner() {
        assertEquals(View.VISIBLE, openCustomer("C003").findViewById<View>(R.id.credit_blocked).visibility)
    }

    @Test
    fun documentScreenReturningOkReloadsTheTabs() {
        val screen = openCustomer("C001")
        screen.selectTab(1).performClick()
        val newOrder = screen.nextLaunched()
        // Stands in for that screen saving a draft for this customer (upload_so.php, type DRAFT).
        val user = screen.handlerFiles.readFile("user", User::class.java)
        // The saved user and the session token from preferences go into the post. The reply's
        // upload.document_no is the number the new draft gets.
        val (_, reply) = screen.handlerApi.httpPost("sales/upload_so.php", JSONObject().put("user_id", user.id)
            .put("session_token", screen.getFromPreference("session_token")).put("company", user.company).put("type", "DRAFT")
            .put("document_content", JSONObject().put("customer_code", "C001").put("items", JSONArray().put(JSONObject().put("stock_code", "ITM004").put("quantity", "1")))))
        val draftNumber = JSONObject(reply).getJSONObject("upload").getString("document_no")
        // receiveResult delivers RESULT_OK for the intent that the New button launched, and the
        // screen must then reload its tabs.
        shadowOf(screen).receiveResult(newOrder, Activity.RESULT_OK, Intent())
        // Both the Draft Order tab (page 3) and the Sales Order tab must show reloaded data.
        waitUntil("the reloaded tabs") { draftNumber in screen.page(3).numbers() && screen.page(1).numbers().isNotEmpty() }
    }

    @Test
    fun documentTabShowsThePickedRangeWestOfUtc() = inZone("America/New_York") {
        val screen = openCustomer("C001")
        screen.page(2).findViewById<View>(R.id.calendar_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (screen.pageFragment(2).childFragmentManager.findFragmentByTag("calendar") as DialogFragment)
            .requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        assertEquals(thisMonthRangeLabel(), screen.page(2).findViewById<TextView>(R.id.filter_range).text.toString())
    }

    /** Here, as on a device without Play services, the fused provider fails the request and never calls back. */
    @Test
    fun checkInWhoseLocationRequestFailsEndsLoading() {
        // Granting both location permissions first lets the check-in go straight to the location
        // request instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val screen = openCustomer("C001")
        // On the Info tab the screen's button is Check In.
        screen.selectTab(0).performClick()
        // The failed request must hide the progress frame and raise the toast checked below.
        waitUntil("the failed request") { screen.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        assertEquals("Fail to get location", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customerScreenSurvivesRecreation() {
        // After recreation the tabs must reload with the same documents, and the button on the
        // Return Order tab must still start a return order.
        val screen = openCustomer("C001").recreated()
        waitUntil("the document tabs") { screen.page(1).numbers() == listOf("SO-000001") && screen.page(2).numbers() == listOf("RO-000001") }
        screen.selectTab(2).performClick()
        assertEquals(ActivityDocumentReturnOrder::class.java.name, screen.nextLaunched().component!!.className)
    }
}
