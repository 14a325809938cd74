/*
 * Robolectric tests of draft orders. They cover the drawer's Draft Order list, the draft detail
 * screen and its Create SO action, deletion through a long-press menu and a confirmation, storing
 * a document and a stock item in the device database, and recreation. Helpers imported from the
 * return order tests navigate, find rows and answer dialogs. StandIn is started and stopped around
 * each test rather than once per class. The deletion test empties the draft list that the other
 * tests wait on to hold two items.
 */
package com.priretor.salesapp.draftorder

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.draft_order.fragments.FragmentStockItemsDraftOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.handlers.HandlerSQLite
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.returnorder.answer
import com.priretor.salesapp.returnorder.drawerTo
import com.priretor.salesapp.returnorder.fragment
import com.priretor.salesapp.returnorder.list
import com.priretor.salesapp.openMain
import com.priretor.salesapp.returnorder.row
import com.priretor.salesapp.returnorder.settle
import com.priretor.salesapp.returnorder.total
import com.priretor.salesapp.salesorder.recreated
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DraftOrderTest {
    @Before fun startStandIn() = StandIn.start()
    @After fun stopStandIn() = StandIn.stop()

    /**
     * draftList opens the Draft Order fragment from the drawer and waits until its adapter holds
     * two items. It is reused after a cancelled delete to show that the list is unchanged.
     */
    private fun draftList(main: ActivityMain) = main.drawerTo(R.id.draft_order, "Draft Order").list()
        .also { rv -> waitUntil("the drafts") { rv.adapter!!.itemCount == 2 } }

    /** Long-presses the draft card, picks Delete and answers the confirmation. */
    private fun deleteDraft(main: ActivityMain, answer: Int) {
        draftList(main).row("DR-000001").performLongClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Drafts must not offer Duplicate in their menu.
        assertFalse(popup.menu.findItem(R.id.duplicate).isVisible)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.delete))
        // The confirmation is answered with the given DialogInterface button: negative to cancel,
        // positive to delete.
        main.supportFragmentManager.answer(answer)
    }

    @Test
    fun draftListOpensTheDraftAndCreatesASalesOrderFromIt() {
        val main = openMain()
        val rv = draftList(main)
        assertTrue(rv.row("Lim Brothers Trading").isShown)

        rv.row("DR-000001").performClick()
        waitUntil("the draft detail") { shadowOf(main).peekNextStartedActivity() != null }
        // The intent the card click queued is consumed to build the draft detail screen.
        val draft = Robolectric.buildActivity(ActivityDocumentDraftOrder::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        assertEquals("Sales Order (Draft)", draft.findViewById<MaterialToolbar>(R.id.toolbar).title)
        assertEquals("Draft for next week", draft.findViewById<MaterialEditText>(R.id.remark).text)
        // On a draft the remark is shown but cannot be edited.
        assertFalse(draft.findViewById<MaterialEditText>(R.id.remark).enable)
        val lines = draft.fragment<FragmentStockItemsDraftOrder>()
        assertTrue(lines.list().row("ITM001").isShown)
        assertEquals(2, lines.list().adapter!!.itemCount)
        // The items fragment hides its check-in button on a draft.
        assertEquals(View.GONE, lines.requireView().findViewById<View>(R.id.check_in_button).visibility)
        assertEquals("155.70", draft.total(R.id.total_amount))

        val createSo = draft.findViewById<TextView>(R.id.action_button)
        assertEquals("Create SO", createSo.text.toString())
        // Create SO starts a sales order marked as a duplicate, carrying the draft's two items in
        // order, and finishes the draft screen.
        createSo.performClick()
        val so = shadowOf(draft).nextStartedActivity
        assertEquals(ActivityDocumentSalesOrder::class.java.name, so.component!!.className)
        assertTrue(so.getBooleanExtra("duplicate", false))
        assertEquals(listOf("ITM001", "ITM006"), (so.getSerializableExtra("document") as Document).stockItems.map { it.code })
        assertTrue(draft.isFinishing)
    }

    @Test
    fun deletingADraftNeedsYesAndReloadsTheList() {
        val main = openMain()
        deleteDraft(main, DialogInterface.BUTTON_NEGATIVE)
        // Answering No keeps both items; otherwise draftList would time out waiting for two.
        assertEquals(2, draftList(main).adapter!!.itemCount)

        deleteDraft(main, DialogInterface.BUTTON_POSITIVE)
        val list = main.supportFragmentManager.findFragmentByTag("Draft Order")!!
        // Answering Yes must reload the list until it is empty and its no-item frame shows.
        waitUntil("the reloaded list") { list.requireView().findViewById<View>(R.id.no_item_frame).isShown }
        assertEquals(0, list.list().adapter!!.itemCount)
        assertTrue(ShadowToast.showedToast("Draft successfully deleted"))
    }

    @Test
    fun aDraftSavedOnTheDeviceKeepsItsInternalRemarkAndItsItemsBasePrice() {
        val db = HandlerSQLite.getInstance(RuntimeEnvironment.getApplication())
        // The stock item is written to the device database and read back, and its base unit price
        // must survive the round trip.
        StockItem(id = "1", code = "ITM001", baseUnitPrice = "28.80").createSQLite(db)
        assertEquals("28.80", StockItem().populateFromSQLite(db, db.getData("code = 'ITM001'", "stock_item")[0]).baseUnitPrice)
        Document(number = "DR-LOCAL-1", internalRemark = "Call before delivery")
            .createSQLite(db, hashMapOf("customer_code" to "C001", "table_name" to "sales_order"))
        val row = db.getData("number = 'DR-LOCAL-1'", "sales_order")[0]
        // The row read back from sales_order gets document_type and item_table_name added before
        // populateFromSQLite reads it.
        row += mapOf("document_type" to "SALES_ORDER", "item_table_name" to "sales_order_item")
        assertEquals("Call before delivery", Document().populateFromSQLite(db, row).internalRemark)
    }

    @Test
    fun draftSurvivesRecreation() {
        val main = openMain()
        draftList(main).row("DR-000001").performClick()
        waitUntil("the draft detail") { shadowOf(main).peekNextStartedActivity() != null }
        // The draft screen is recreated straight after setup, and its remark, items and total must
        // come back the same.
        val draft = Robolectric.buildActivity(ActivityDocumentDraftOrder::class.java, shadowOf(main).nextStartedActivity).setup().get().recreated()
        assertEquals("Draft for next week", draft.findViewById<MaterialEditText>(R.id.remark).text)
        assertTrue(draft.fragment<FragmentStockItemsDraftOrder>().list().row("ITM001").isShown)
        assertEquals("155.70", draft.total(R.id.total_amount))
    }
}
