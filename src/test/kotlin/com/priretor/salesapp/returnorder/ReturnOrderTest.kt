/*
 * Covers return orders end to end under Robolectric: the drawer's list with search, preview, and a
 * duplicate made from a long-press popup. It also covers a new order whose customer comes from the
 * search overlay, with lines added on ActivityStockItem screens. Child activities are built by
 * hand from the intents the order starts, and their results are handed back with receiveResult, so
 * the order's totals bar and list can be checked. Further tests cover upload with the returned
 * number, per-line validation, line editing and deleting, branch and warehouse entries removed
 * from the stored lists, price and discount input, and recreation. The helpers above run the main
 * looper on by device time and find laid-out rows by their text. StandIn is started before and
 * stopped after each test.
 */
package com.priretor.salesapp.returnorder

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.return_order.fragments.FragmentStockItemsReturnOrder
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.modules.stock_item.fragments.FragmentStockItemList
import com.priretor.salesapp.openMain
import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.Warehouse
import com.priretor.salesapp.salesorder.choose
import com.priretor.salesapp.salesorder.recreated
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import com.priretor.salesapp.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the main looper on for [ms] of device time, so frames (layout) and short postDelayed tasks run. */
fun settle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Taps a drawer item and waits out the drawer's close delay; returns the fragment shown under [tag]. */
fun ActivityMain.drawerTo(itemId: Int, tag: String): Fragment {
    // The drawer's menu action is fired directly; the 400 ms settle outlasts the app's delay
    // before it swaps fragments.
    findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(itemId, 0)
    settle(400)
    // The `!!` fails the test at once if no fragment sits under [tag] after the switch.
    return supportFragmentManager.findFragmentByTag(tag)!!
}

/**
 * Searches depth first: a TextView matches only on exactly equal text, so "ITM004" does not match
 * "ITM004 x", and any other non-group view gives false.
 */
fun View.hasText(text: String): Boolean =
    if (this is TextView) this.text.toString() == text else this is ViewGroup && children.any { it.hasText(text) }

/** The laid-out row of this list that shows [text]. */
fun RecyclerView.row(text: String): View {
    // Settling first lets pending layout run; only laid-out children are searched, so a row
    // scrolled out of view is reported as missing.
    settle()
    return children.firstOrNull { it.hasText(text) } ?: throw AssertionError("no row showing $text")
}

fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.recycler_view)

/** Presses a button of the DialogGeneric shown through this manager. */
fun FragmentManager.answer(button: Int) {
    // The first settle lets a dialog requested just before get shown; the cast throws if none is
    // under "Dialog Generic".
    settle()
    val dialog = findFragmentByTag("Dialog Generic") as DialogFragment
    (dialog.dialog as AlertDialog).getButton(button).performClick()
    // The click's follow-up work is posted, so the looper is run again before the caller checks
    // its effects.
    settle()
}

/**
 * first() throws NoSuchElementException when no fragment of type T is attached to the activity's
 * own manager.
 */
inline fun <reified T : Fragment> AppCompatActivity.fragment(): T =
    supportFragmentManager.fragments.filterIsInstance<T>().first()

/** A figure of the totals bar (its ids recur in the line cards). */
fun Activity.total(id: Int): String = findViewById<View>(R.id.footer).findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ReturnOrderTest {
    // Per-test rather than per-class, unlike the other test classes, because here StandIn is
    // started and stopped around each test.
    @Before fun startStandIn() = StandIn.start()
    @After fun stopStandIn() = StandIn.stop()

    // setup() brings the activity to resumed, and settle() then runs the first layout so lists and
    // totals are filled.
    private fun openReturnOrder(intent: Intent) =
        Robolectric.buildActivity(ActivityDocumentReturnOrder::class.java, intent).setup().get().also { settle() }

    /** From the return order list: "New Return Order", then the customer picked through the search overlay. */
    private fun newReturnOrder(customerCode: String): ActivityDocumentReturnOrder {
        val main = openMain()
        val list = main.drawerTo(R.id.return_order, "Return Order")
        // check_in_button on the list screen is what starts a new return order; the intent is
        // taken from main's queue next.
        list.requireView().findViewById<View>(R.id.check_in_button).performClick()
        val ro = openReturnOrder(shadowOf(main).nextStartedActivity)
        // Focusing the customer code field brings up the search overlay, found by type as
        // FragmentSearch after the looper runs.
        ro.findViewById<MaterialEditText>(R.id.customer_code).focus()
        settle()
        val search = ro.fragment<FragmentSearch<*>>()
        waitUntil("the customers") { search.list().adapter!!.itemCount > 0 }
        // Tapping the customer's row closes the search and fills the order's customer fields,
        // which the settle lets finish.
        search.list().row(customerCode).performClick()
        settle()
        return ro
    }

    /** Stock tab "+", taps [code] in the stock list; returns the item screen it launches (with its request). */
    private fun pickItem(ro: ActivityDocumentReturnOrder, code: String): Pair<Intent, ActivityStockItem> {
        // The stock list is opened with "+" only when it is not already attached, so a second pick
        // reuses the one left by the first.
        if (ro.supportFragmentManager.fragments.none { it is FragmentStockItemList }) {
            ro.fragment<FragmentStockItemsReturnOrder>().requireView().findViewById<View>(R.id.check_in_button).performClick()
            settle()
        }
        val stockList = ro.fragment<FragmentStockItemList>()
        waitUntil("the stock list") { stockList.list().adapter!!.itemCount > 0 }
        stockList.requireView().findViewById<MaterialEditText>(R.id.search).text = code
        // Waiting for exactly one item makes sure the filter for [code] has been applied before
        // the row is tapped.
        waitUntil("the stock search") { stockList.list().adapter!!.itemCount == 1 }
        stockList.list().row(code).performClick()
        // The item screen was started for a result; its intent is kept so save() can hand the
        // result back under the same request.
        val request = shadowOf(ro).nextStartedActivityForResult.intent
        return request to Robolectric.buildActivity(ActivityStockItem::class.java, request).setup().get()
    }

    /** Fills a return line on the item screen, presses its button and hands the result back to [ro]. */
    private fun addLine(ro: ActivityDocumentReturnOrder, code: String, reason: String, batch: String, qty: String, price: String? = null) {
        val (request, item) = pickItem(ro, code)
        item.findViewById<MaterialDropdown>(R.id.reason_code).text = reason
        item.findViewById<MaterialEditText>(R.id.batch).text = batch
        // An expiry date is filled only when a batch is given; lines without a batch leave it
        // blank.
        if (batch.isNotEmpty()) item.findViewById<MaterialEditText>(R.id.expiry_date).text = "2027-01-31"
        price?.let { item.findViewById<MaterialEditText>(R.id.unit_price).text = it }
        item.findViewById<MaterialEditText>(R.id.quantity).text = qty
        save(ro, request, item)
    }

    /** Presses the item screen's button and hands its result back to [ro]. */
    private fun save(ro: ActivityDocumentReturnOrder, request: Intent, item: ActivityStockItem) {
        item.findViewById<View>(R.id.action_button).performClick()
        // Finishing proves the line passed validation; the result code and intent are then read
        // from the finished screen's shadow.
        assertTrue(item.isFinishing)
        // Robolectric does not return results between activities built by hand, so the item
        // screen's result is delivered to [ro] here.
        shadowOf(ro).receiveResult(request, shadowOf(item).resultCode, shadowOf(item).resultIntent)
        settle()
    }

    // The four figures come out in this order: item count, tax, discount and amount.
    private fun totals(ro: Activity) = listOf(R.id.total_item, R.id.total_tax, R.id.total_discount, R.id.total_amount).map { ro.total(it) }

    @Test
    fun returnOrderListSearchOpensPreviewAndDuplicate() {
        val main = openMain()
        val list = main.drawerTo(R.id.return_order, "Return Order")
        val rv = list.list()
        // All four stored return orders are listed before searching.
        waitUntil("the return orders") { rv.adapter!!.itemCount == 4 }
        assertTrue(rv.row("Mega Mart Sdn Bhd").isShown && rv.row("Kedai Runcit Ahmad").isShown)

        list.requireView().findViewById<MaterialEditText>(R.id.search).text = "000001"
        waitUntil("the search") { rv.adapter!!.itemCount == 2 }
        // "r" is in both customers' names and in both numbers: each order still shows once.
        list.requireView().findViewById<MaterialEditText>(R.id.search).text = "r"
        waitUntil("the wider search") { rv.adapter!!.itemCount > 2 }
        // Waiting only for more than two and then asserting four shows that no order appears twice
        // when it matches in both name and number.
        assertEquals(4, rv.adapter!!.itemCount)
        rv.row("RO-000001").performClick()
        // Peeking keeps the intent queued for nextStartedActivity on the next line.
        waitUntil("the detail") { shadowOf(main).peekNextStartedActivity() != null }
        val preview = openReturnOrder(shadowOf(main).nextStartedActivity)
        assertEquals("RO-000001", preview.findViewById<MaterialEditText>(R.id.document_number).text)
        // A preview of an uploaded order hides the action button, so it cannot be sent again.
        assertEquals(View.GONE, preview.findViewById<View>(R.id.action_button).visibility)
        assertTrue(preview.fragment<FragmentStockItemsReturnOrder>().list().row("ITM004").isShown)
        assertEquals("14.30", preview.total(R.id.total_amount))

        rv.row("RO-000001").performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // This popup hides delete for the uploaded order, so only the duplicate entry is used.
        assertFalse(popup.menu.findItem(R.id.delete).isVisible)
        // The popup's listener is called directly, since the shadow gives no on-screen menu to
        // tap.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.duplicate))
        waitUntil("the duplicate") { shadowOf(main).peekNextStartedActivity() != null }
        val copy = openReturnOrder(shadowOf(main).nextStartedActivity)
        // The copy has no number of its own and is editable, yet keeps the original's lines and
        // totals.
        assertEquals("", copy.findViewById<MaterialEditText>(R.id.document_number).text)
        assertEquals(View.VISIBLE, copy.findViewById<View>(R.id.action_button).visibility)
        assertEquals("14.30", copy.total(R.id.total_amount))

        // the copy's line edits in its own unit, and a new line takes the customer's price group price (RETAIL 2.80)
        copy.fragment<FragmentStockItemsReturnOrder>().list().row("ITM004").performClick()
        val request = shadowOf(copy).nextStartedActivityForResult.intent
        val item = Robolectric.buildActivity(ActivityStockItem::class.java, request).setup().get()
        // Switching the line to BTL sets the unit price to 6.50 on the item screen.
        item.findViewById<MaterialDropdown>(R.id.unit_of_measurement).choose("BTL")
        assertEquals("6.50", item.findViewById<MaterialEditText>(R.id.unit_price).text)
        item.findViewById<MaterialEditText>(R.id.quantity).text = "4"
        save(copy, request, item)
        addLine(copy, "ITM005", "Damaged", "", "1")
        // The figures fit 4 × 6.50 = 26.00 plus 1 × 2.80 = 2.80, with 2.60 tax and no discount:
        // 26.00 + 2.80 + 2.60 = 31.40.
        assertEquals(listOf("5.00", "2.60", "0.00", "31.40"), totals(copy))
    }

    @Test
    fun newReturnOrderUploadsAndShowsTheServerNumber() {
        val ro = newReturnOrder("C001")
        assertEquals("Kedai Runcit Ahmad", ro.findViewById<MaterialEditText>(R.id.customer_name_delivery_to).text)
        addLine(ro, "ITM002", "Expired", "B2403", "3", price = "5.00")
        addLine(ro, "ITM004", "Damaged", "", "2")
        // The figures fit 3 × 5.00 = 15.00 plus 2 × 6.50 = 13.00, with 2.20 tax: 15.00 + 13.00 +
        // 2.20 = 30.20.
        assertEquals(listOf("5.00", "2.20", "0.00", "30.20"), totals(ro))

        // Set before the upload so the printing step after it is triggered.
        ro.writeToPreference("return_document_printing", "YES")
        ro.findViewById<View>(R.id.action_button).performClick()
        // The action button first asks for confirmation through "Dialog Generic"; the positive
        // answer starts the upload.
        ro.supportFragmentManager.answer(DialogInterface.BUTTON_POSITIVE)
        // The number stays empty until the upload's reply arrives, so it marks when the reply has
        // been applied.
        waitUntil("the upload") { ro.document.number.isNotEmpty() }
        assertEquals("RO-000003", ro.findViewById<MaterialEditText>(R.id.document_number).text)
        assertTrue(ShadowToast.showedToast("Return order RO-000003 uploaded"))
        // The order sets RESULT_OK for its caller and hides the action button once uploaded.
        assertEquals(Activity.RESULT_OK, shadowOf(ro).resultCode)
        assertEquals(View.GONE, ro.findViewById<View>(R.id.action_button).visibility)
        // return_document_printing=YES starts printing at once: it first asks for Bluetooth.
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in shadowOf(ro).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun returnLineNeedsAReasonAndABatchOnlyWhenBatchControlled() {
        val ro = newReturnOrder("C002")
        val (_, batched) = pickItem(ro, "ITM002")
        val reason = batched.findViewById<MaterialDropdown>(R.id.reason_code)
        val batch = batched.findViewById<MaterialEditText>(R.id.batch)
        // ITM002 is batch controlled, so its batch field is enabled and required.
        assertTrue(batch.enable)
        batched.findViewById<MaterialEditText>(R.id.quantity).text = "1"
        batched.findViewById<View>(R.id.action_button).performClick()
        // One press reports both missing fields at once, not one per press.
        assertEquals(listOf("Please select a reason", "Please select a batch date"), listOf(reason.error, batch.error))
        reason.text = "Expired"
        batched.findViewById<View>(R.id.action_button).performClick()
        // With a reason but still no batch, the screen stays open.
        assertFalse(batched.isFinishing)
        batch.text = "B2403"
        batched.findViewById<View>(R.id.action_button).performClick()
        assertTrue(batched.isFinishing)

        val (_, plain) = pickItem(ro, "ITM004")
        // ITM004 is not batch controlled, so its batch field is disabled and only the reason is
        // required.
        assertFalse(plain.findViewById<MaterialEditText>(R.id.batch).enable)
        plain.findViewById<MaterialEditText>(R.id.quantity).text = "1"
        plain.findViewById<View>(R.id.action_button).performClick()
        assertFalse(plain.isFinishing)
        plain.findViewById<MaterialDropdown>(R.id.reason_code).text = "Damaged"
        plain.findViewById<View>(R.id.action_button).performClick()
        assertTrue(plain.isFinishing)
    }

    @Test
    fun editingAndDeletingALineRecomputesTheReturnTotals() {
        val ro = newReturnOrder("C001")
        addLine(ro, "ITM004", "Damaged", "", "2")
        // 2 × 6.50 = 13.00 plus 1.30 tax gives 14.30.
        assertEquals(listOf("2.00", "1.30", "0.00", "14.30"), totals(ro))

        val linesTab = ro.fragment<FragmentStockItemsReturnOrder>()
        val lines = linesTab.list()
        lines.row("ITM004").performClick()
        val request = shadowOf(ro).nextStartedActivityForResult.intent
        val item = Robolectric.buildActivity(ActivityStockItem::class.java, request).setup().get()
        assertEquals("Damaged", item.findViewById<MaterialDropdown>(R.id.reason_code).text)
        item.findViewById<MaterialEditText>(R.id.quantity).text = "4"
        save(ro, request, item)
        // Doubling the quantity to 4 doubles the line: 26.00 plus 2.60 tax gives 28.60.
        assertEquals(listOf("4.00", "2.60", "0.00", "28.60"), totals(ro))
        // The edited line replaces the old one rather than being added as a second line.
        assertEquals(1, lines.adapter!!.itemCount)

        lines.row("ITM004").performLongClick()
        // The delete confirmation is shown through the lines tab's child fragment manager, not the
        // activity's.
        linesTab.childFragmentManager.answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("0.00", "0.00", "0.00", "0.00"), totals(ro))
        ro.findViewById<View>(R.id.action_button).performClick()
        // With every line gone, the action is refused with a toast.
        assertTrue(ShadowToast.showedToast("No stock item"))
    }

    @Test
    fun orderOfABranchAndWarehouseNoLongerListedStillUploads() {
        val main = openMain()
        // The full branch list is read before it is rewritten, so BR01 can still be found for the
        // document on the next lines.
        val branches = main.handlerFiles.readFileList("branch", Branch::class.java)
        val list = main.drawerTo(R.id.return_order, "Return Order")
        waitUntil("the return orders") { list.list().adapter!!.itemCount == 4 }
        list.list().row("RO-000001").performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.duplicate))
        waitUntil("the duplicate") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        // An order of Kuala Lumpur HQ and of a warehouse, which the lists stored since no longer hold.
        (intent.getSerializableExtra("document") as Document).let { intent.putExtra("document", it.apply { branch = branches.first { b -> b.code == "BR01" } }) }
        // The stored lists are rewritten without the document's branch and warehouse only after
        // the duplicate intent was taken, and before the copy opens.
        main.handlerFiles.writeFile("branch", ArrayList(branches.filter { it.code != "BR01" }))
        val warehouses = main.handlerFiles.readFileList("warehouse", Warehouse::class.java)
        // The warehouse is matched by the name carried in the document already placed in the
        // intent.
        main.handlerFiles.writeFile("warehouse", ArrayList(warehouses.filter { it.name != (intent.getSerializableExtra("document") as Document).warehouse.name }))
        val copy = openReturnOrder(intent)
        // The branch field shows the name carried in the document, even though the stored branch
        // list no longer holds it.
        assertEquals("Kuala Lumpur HQ", copy.findViewById<MaterialEditText>(R.id.branch).text)
        copy.findViewById<View>(R.id.action_button).performClick()
        copy.supportFragmentManager.answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil("the upload") { copy.document.number.isNotEmpty() }
        // The toast is checked against whatever number the reply gave, since it is not fixed here.
        assertTrue(ShadowToast.showedToast("Return order ${copy.document.number} uploaded"))
    }

    @Test
    fun typedPriceAndDiscountsGiveTheLineTotals() {
        val (_, item) = pickItem(newReturnOrder("C001"), "ITM004")
        item.findViewById<MaterialEditText>(R.id.quantity).text = "2"
        // Both "." and "-" as a typed price give a line total of 0.00 instead of an error.
        for (typed in listOf(".", "-")) {
            item.findViewById<MaterialEditText>(R.id.unit_price).text = typed
            assertEquals("0.00", item.findViewById<TextView>(R.id.total_amt).text.toString())
        }
        // a first discount typed as 0.0 drops the second one, as 0 does
        item.findViewById<MaterialEditText>(R.id.unit_price).text = "10"
        item.findViewById<MaterialEditText>(R.id.discount_1).text = "5"
        item.findViewById<MaterialEditText>(R.id.discount_2).text = "10"
        item.findViewById<MaterialEditText>(R.id.discount_1).text = "0.0"
        // The second discount was typed while the first was 5, so only the later change of the
        // first to "0.0" can have dropped it.
        assertEquals("0.00", item.findViewById<TextView>(R.id.total_disc_amt).text.toString())
    }

    @Test
    fun returnOrderListAndDocumentSurviveRecreation() {
        val main = openMain()
        main.drawerTo(R.id.return_order, "Return Order")
        // After recreation the list fragment is found again by its tag in the new instance and
        // still loads all four orders.
        val again = main.recreated()
        val list = again.supportFragmentManager.findFragmentByTag("Return Order")!!
        waitUntil("the return orders") { list.list().adapter!!.itemCount == 4 }
        list.requireView().findViewById<MaterialEditText>(R.id.search).text = "000001"
        waitUntil("the search") { list.list().adapter!!.itemCount == 2 }
        list.list().row("RO-000001").performClick()
        waitUntil("the detail") { shadowOf(again).peekNextStartedActivity() != null }

        // The preview is recreated right after opening; its number, lines and total must come back
        // unchanged.
        val preview = openReturnOrder(shadowOf(again).nextStartedActivity).recreated()
        assertEquals("RO-000001", preview.findViewById<MaterialEditText>(R.id.document_number).text)
        assertTrue(preview.fragment<FragmentStockItemsReturnOrder>().list().row("ITM004").isShown)
        assertEquals("14.30", preview.total(R.id.total_amount))
    }
}
