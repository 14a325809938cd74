/*
 * Drives the sales order screens through Robolectric, with StandIn started before each test class
 * and stopped after it. The helpers here are shared with the other test classes in this package:
 * openMain signs in and opens ActivityMain, frames advances the main looper, rows reads a list's
 * bound rows, start builds the screen an intent asks for, recreated rebuilds an activity and
 * uploadChoice answers the save dialog. The list test opens the sales order list from the drawer
 * and checks its grouping, range filter and search. It then follows a tap to a read-only preview,
 * and a long-press Duplicate to a new draft that it uploads. Robolectric only records the
 * activities an activity asks to start, so each next screen is built from the intent taken off the
 * asking activity's shadow.
 */
package com.priretor.salesapp.salesorder

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.sales_order.fragments.FragmentDocumentListSalesOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.inZone
import com.priretor.salesapp.returnorder.drawerTo
import com.priretor.salesapp.signIn
import com.priretor.salesapp.thisMonthRangeLabel
import com.priretor.salesapp.views.MaterialEditText
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

/** Runs the main looper's clock forward so delayed posts and layout frames happen. */
internal fun frames(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Signs in, opens ActivityMain with the sign-in intent and lets it fetch the general profile (files branch/warehouse/reason). */
internal fun openMain(): ActivityMain {
    // setup() takes the activity through create, start and resume. The !! fails the test at once
    // if signIn gives no intent.
    val main = Robolectric.buildActivity(ActivityMain::class.java, signIn()!!).setup().get()
    var done = false
    // done is set only in the callback and polled by waitUntil, so the caller gets ActivityMain
    // only after the profile fetch has reported back.
    main.retrieveProfiles { done = true }
    waitUntil("the general profile and customers") { done }
    return main
}

/** The view holders the recycler view has bound, after a layout frame. */
internal fun RecyclerView.rows(): List<View> {
    // A layout frame runs first so rows added since the last pass are attached. childCount covers
    // only attached children, which is why the test classes ask for a screen tall enough to hold
    // every row.
    frames()
    return (0 until childCount).map { getChildAt(it) }
}

/**
 * Used for intents captured with nextStartedActivity, since Robolectric records the start request
 * but does not launch the screen itself.
 */
internal fun <T : Activity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

/**
 * The value is read into a non-null type, so a missing id fails here rather than later.
 */
internal fun ActivityDocumentSalesOrder.field(id: Int): MaterialEditText = findViewById(id)

/** The totals bar (the stock lines have views of the same ids). */
internal fun ActivityDocumentSalesOrder.total(id: Int): String = findViewById<View>(R.id.footer).findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough to lay out every row of the lists
class SalesOrderListTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun listGroupsByCustomerOpensPreviewAndDuplicatesAsNewOrder() {
        val main = openMain()
        // Acts as a tap on the drawer's Sales Order item without opening the drawer.
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.sales_order, 0)
        // 400 ms of looper time lets the fragment transaction commit and the first load begin.
        frames(400)
        // The cast fails the test if the drawer put any other fragment under this tag.
        val fragment = main.supportFragmentManager.findFragmentByTag("Sales Order") as FragmentDocumentListSalesOrder
        val recycler = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // itemCount is polled because the list fills only after the load answers.
        waitUntil("the sales order list") { recycler.adapter!!.itemCount > 0 }

        // this month's orders of Harbour Trading, grouped under their customers' names
        val texts = recycler.rows().map { row -> (row.findViewById<TextView>(R.id.customer_name) ?: row.findViewById(R.id.document_number)).text.toString() }
        // Header rows carry customer_name and order cards carry document_number, so each row gives
        // one text. Six rows are three headers, each followed by its one order.
        assertEquals(listOf("Lim Brothers Trading", "SO-000003", "Mega Mart Sdn Bhd", "SO-000002", "Kedai Runcit Ahmad", "SO-000001"), texts)

        // the range picker (its preset: this month to today) reloads the list and shows the range
        fragment.requireView().findViewById<View>(R.id.calendar_button).performClick()
        frames()
        // The picker is looked up as a child fragment of the list, not of the activity.
        val picker = fragment.childFragmentManager.findFragmentByTag("calendar") as DialogFragment
        picker.requireDialog().findViewById<View>(R.id.confirm_button).performClick()
        // The reload gives the same six rows, so the wait is for that count.
        waitUntil("the reloaded list") { recycler.adapter!!.itemCount == 6 }
        // The label opens with day 01, the first day of the month's preset range.
        assertTrue(fragment.requireView().findViewById<TextView>(R.id.filter_range).text.startsWith("[ 01/"))

        // search by document number keeps that document under its customer's header
        fragment.requireView().findViewById<MaterialEditText>(R.id.search).text = "000002"
        // Two rows: Mega Mart's header and SO-000002.
        waitUntil("the filter") { recycler.adapter!!.itemCount == 2 }
        // Clearing the search must bring back all six rows.
        fragment.requireView().findViewById<MaterialEditText>(R.id.search).text = ""
        waitUntil("the full list") { recycler.adapter!!.itemCount == 6 }

        // tap → so_detail.php → preview
        val card = recycler.rows().first { it.findViewById<TextView>(R.id.document_number)?.text == "SO-000001" }
        // The click goes to card_view inside the row, the view that takes the tap.
        card.findViewById<View>(R.id.card_view).performClick()
        // peek leaves the intent queued. The next line takes it off, so the later wait for the
        // duplicate's intent cannot see this one.
        waitUntil("the order's details") { shadowOf(main).peekNextStartedActivity() != null }
        val preview = start(ActivityDocumentSalesOrder::class.java, shadowOf(main).nextStartedActivity)
        frames()
        assertTrue(preview.isPreview)
        assertEquals("SO-000001", preview.field(R.id.document_number).text)
        assertEquals("C001", preview.field(R.id.customer_code).text)
        // enable is MaterialEditText's own flag; in preview the customer code cannot be changed.
        assertFalse(preview.field(R.id.customer_code).enable)
        assertEquals(View.GONE, preview.actionButton.visibility)
        assertEquals(2, preview.document.stockItems.size)
        // The footer's total must read exactly the document's totalAmount string.
        assertEquals(preview.document.totalAmount, preview.total(R.id.total_amount))

        // long-press → Duplicate → a new draft copy, repriced from inventory.php
        card.findViewById<View>(R.id.card_view).performLongClick()
        // The long-press opened a popup menu, and ShadowPopupMenu keeps the latest one.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.duplicate, 0)
        waitUntil("the duplicate's details") { shadowOf(main).peekNextStartedActivity() != null }
        val copy = start(ActivityDocumentSalesOrder::class.java, shadowOf(main).nextStartedActivity)
        // progress_frame hides once repricing has answered, so the prices are read only after
        // that.
        waitUntil("the repricing") { copy.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        frames()
        assertFalse(copy.isPreview)
        assertTrue(copy.document.isDraft)
        // An empty number marks the copy as not yet on the server.
        assertEquals("", copy.document.number)
        assertEquals(View.VISIBLE, copy.actionButton.visibility)
        assertTrue(copy.field(R.id.customer_code).enable)
        val water = copy.document.stockItems.first { it.code == "ITM001" }
        assertEquals("28.80", water.unitPrice) // RETAIL 1.20 × CTN 24

        // uploading the copy gives a new order and leaves the original as it was
        copy.actionButton.performClick()
        uploadChoice(copy, upload = true)
        // The upload reply is what fills the number.
        waitUntil("the upload reply") { copy.document.number.isNotEmpty() }
        assertNotEquals("SO-000001", copy.document.number)
        assertEquals(Activity.RESULT_OK, shadowOf(copy).resultCode)
        var original: Document? = null
        // The original is fetched again by its id to show the upload wrote a new order instead of
        // changing SO-000001.
        main.retrieveSalesOrderDetails(preview.document.id) { original = it }
        waitUntil("the original") { original != null }
        assertEquals("SO-000001", original!!.number)
    }

    @Test
    fun documentListsShowThePickedRangeWestOfUtc() = inZone("America/New_York") {
        val main = openMain()
        // The same check runs on all three document lists. The tag names the drawer fragment and
        // also serves as the assertion message.
        for ((item, tag) in listOf(R.id.sales_order to "Sales Order", R.id.return_order to "Return Order", R.id.draft_order to "Draft Order")) {
            val list = main.drawerTo(item, tag)
            frames(400)
            list.requireView().findViewById<View>(R.id.calendar_button).performClick()
            frames()
            (list.childFragmentManager.findFragmentByTag("calendar") as DialogFragment).requireDialog().findViewById<View>(R.id.confirm_button).performClick()
            // thisMonthRangeLabel gives the expected label for this month to today in the active
            // zone.
            assertEquals(tag, thisMonthRangeLabel(), list.requireView().findViewById<TextView>(R.id.filter_range).text.toString())
        }
    }

    @Test
    fun listSurvivesRecreationAndTheSignOutQuestionIsNotRestored() {
        val main = openMain()
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        menu.performIdentifierAction(R.id.sales_order, 0)
        frames(400)
        // Logging out first asks a question in a "Dialog Generic" fragment.
        menu.performIdentifierAction(R.id.logout, 0)
        frames()
        assertNotNull(main.supportFragmentManager.findFragmentByTag("Dialog Generic"))

        // The activity is rebuilt while that question is still showing.
        val again = main.recreated()
        val fragment = again.supportFragmentManager.findFragmentByTag("Sales Order") as FragmentDocumentListSalesOrder
        val recycler = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The new instance has its own list fragment, which must load the six rows again.
        waitUntil("the sales order list") { recycler.adapter!!.itemCount == 6 }
        // the question lost its YES action with the old screen
        assertNull(again.supportFragmentManager.findFragmentByTag("Dialog Generic"))
    }
}

/** Recreates the activity as a rotation does (its state saved, a new instance restored from it) and returns the new one. */
internal fun <T : Activity> T.recreated(): T {
    // recreate() returns nothing, so the new instance has to be reached another way.
    recreate()
    frames()
    // The new instance is taken from the ActivityController in the old activity's shadow, read by
    // reflection from its controller field. The second frames() lets the restored fragments lay
    // out.
    return ReflectionHelpers.getField<ActivityController<T>>(shadowOf(this), "controller").get().also { frames() }
}

/** Answers the DialogSaveDocument that action_button opened: Upload or Draft. */
internal fun uploadChoice(activity: ActivityDocumentSalesOrder, upload: Boolean) {
    // A frame first lets the dialog show before its buttons are read.
    frames()
    val dialog = (activity.supportFragmentManager.findFragmentByTag("Dialog Save Document") as DialogFragment).dialog as AlertDialog
    // The positive button is Upload and the negative one is Draft.
    dialog.getButton(if (upload) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
    // The frame after the click lets the click's handler run.
    frames()
}
