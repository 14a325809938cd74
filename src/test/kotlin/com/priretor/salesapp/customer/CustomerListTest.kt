/*
 * Robolectric tests of the customer list opened from the main screen's drawer. Two extension
 * helpers on ActivityMain open a drawer item and return the list's laid-out rows, and the tests
 * read codes, names and card colours from those rows. StandIn is started once before the class's
 * tests and stopped after them, so all three tests share it. The last test builds the two list
 * adapters directly and runs only the filtering step, checking that the item count stays the same
 * until results are published.
 */
package com.priretor.salesapp.customer

import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.openMain
import com.priretor.salesapp.dashboard.text
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.adapters.CustomerRecyclerViewAdapter
import com.priretor.salesapp.modules.customer.adapters.SiteRecyclerViewAdapter
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Site
import com.priretor.salesapp.views.MaterialEditText
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** Taps a drawer item as a user would and lets ActivityMain's delayed switch run. */
fun ActivityMain.openFromDrawer(itemId: Int) {
    // performIdentifierAction runs the item's selection handling as a tap would. The main looper
    // is then advanced by 400 ms of virtual time, so delayed work posted by that handling runs
    // before the caller looks for the fragment.
    findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(itemId, 0)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
}

/** The laid-out rows of the fragment's recycler view (waits for the list to fill). */
fun ActivityMain.rows(tag: String): List<View> {
    // The fragment is found by tag, so the tag must be the one the drawer switch added it under,
    // here "Customer". A missing fragment throws on the !!.
    val list = supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    // A null adapter counts as zero items. Because this waits for at least one item, a filter that
    // empties the list has to be checked another way, as the empty-filter step below does.
    waitUntil("the $tag list") { (list.adapter?.itemCount ?: 0) > 0 }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // A RecyclerView creates child views only during layout, so the list is measured and laid out
    // at a fixed exact size. Only the rows that fit in that height are returned.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

@RunWith(RobolectricTestRunner::class)
class CustomerListTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun customerListShowsCustomersAndTapOpensCustomer() {
        val main = openMain()
        main.openFromDrawer(R.id.customer_list)
        val rows = main.rows("Customer")
        assertEquals(listOf("C001", "C002", "C003", "C004"), rows.map { it.text(R.id.code) })

        // By the order asserted above, rows[1] is C002. nextStartedActivity returns, and removes,
        // the intent the click started.
        rows[1].findViewById<View>(R.id.card_view).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivityCustomer::class.java.name, next.component!!.className)
        val customer = next.getSerializableExtra("customer") as Customer
        assertEquals("C002", customer.code)
        assert(customer.sites.isNotEmpty())
    }

    @Test
    fun creditBlockedCustomerIsTintedAndSearchMatchesNameOrCode() {
        val main = openMain()
        main.openFromDrawer(R.id.customer_list)
        val rows = main.rows("Customer")
        // single fails unless exactly one row shows its status view, and that row must be C003's.
        val blocked = rows.single { it.findViewById<View>(R.id.status).visibility == View.VISIBLE }
        assertEquals("C003", blocked.text(R.id.code))
        assertEquals(ContextCompat.getColor(main, R.color.error_200), blocked.findViewById<MaterialCardView>(R.id.card_view).cardBackgroundColor.defaultColor)
        assertEquals(ContextCompat.getColor(main, R.color.white), rows[0].findViewById<MaterialCardView>(R.id.card_view).cardBackgroundColor.defaultColor)

        val search = main.findViewById<MaterialEditText>(R.id.search)
        val name = rows[3].text(R.id.name)
        // Five characters from index 2 of C004's name, upper-cased, check that the search ignores
        // case and matches inside the name. For example, "Abcdefgh" gives "CDEFG". The name must
        // be at least seven characters long.
        search.text = name.substring(2, 7).uppercase()
        waitUntil("the name filter") { main.rows("Customer").size == 1 }
        assertEquals(name, main.rows("Customer")[0].text(R.id.name))
        // The lower-case "c003" must still match code C003.
        search.text = "c003"
        waitUntil("the code filter") { main.rows("Customer").map { it.text(R.id.code) } == listOf("C003") }
        search.text = "zzz"
        waitUntil("the empty filter") { main.findViewById<View>(R.id.no_item_frame).visibility == View.VISIBLE }
    }

    /** On a device Filter.filter runs performFiltering on a worker thread (Robolectric runs it inline), while
     * the list may be binding rows: the rows shown may change only in publishResults, on the UI thread. */
    @Test
    fun filteringOffTheUiThreadLeavesTheShownRowsAlone() {
        val customers = CustomerRecyclerViewAdapter(BaseFragment(), arrayListOf(Customer(code = "C001"), Customer(code = "C002")))
        val sites = SiteRecyclerViewAdapter(BaseFragment(), arrayListOf(Site(name = "North Depot"), Site(name = "South Depot")))
        for ((adapter, search) in listOf(customers to "c002", sites to "north")) {
            // performFiltering is protected in Filter, so it is reached by reflection. Only that
            // step runs, not publishResults, so both adapters must still report two items even
            // though each search matches one.
            ReflectionHelpers.callInstanceMethod<Any>(adapter.filter, "performFiltering", ClassParameter.from(CharSequence::class.java, search))
            assertEquals(2, adapter.itemCount)
        }
    }
}
