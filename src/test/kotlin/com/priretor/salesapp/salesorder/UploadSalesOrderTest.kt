/*
 * Covers saving and uploading a new sales order. Each test builds an order with newOrder,
 * pickCustomer and allocateLines or addBatchLine, presses action_button and answers the save
 * dialog with uploadChoice. Saving a draft hands the saved Document to ActivityDocumentDraftOrder,
 * and uploading turns the screen into a preview with the server's number. Missing fields, missing
 * lines, a credit block and a shortfall reply each leave the order without a number and the button
 * enabled. The last test checks that a customer's daily running number for drafts carries on in a
 * zone whose date is not UTC's.
 */
package com.priretor.salesapp.salesorder

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.inZone
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough to lay out every row of the lists
class UploadSalesOrderTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /**
     * Each call opens its own ActivityMain, so two orders in one test do not share a main screen.
     * Without arguments the order gets one line of 12 × ITM002.
     */
    private fun orderWithLine(customer: String, code: String = "ITM002", quantity: String = "12"): ActivityDocumentSalesOrder {
        val order = newOrder(openMain())
        pickCustomer(order, customer)
        allocateLines(order, code, quantity)
        return order
    }

    @Test
    fun saveDraftThenUploadOrderWithAutoPrint() {
        // Draft: upload_so.php type DRAFT, then the saved draft opens in ActivityDocumentDraftOrder
        val draft = orderWithLine("C002")
        draft.actionButton.performClick()
        // upload = false presses Draft.
        uploadChoice(draft, upload = false)
        waitUntil("the saved draft") { shadowOf(draft).peekNextStartedActivity() != null }
        val next = shadowOf(draft).nextStartedActivity
        assertEquals(ActivityDocumentDraftOrder::class.java.name, next.component!!.className)
        // After handing the draft on, the order screen closes itself.
        assertTrue(draft.isFinishing)
        // The saved draft travels as a serialized Document in the "document" extra.
        val saved = next.getSerializableExtra("document") as Document
        assertEquals("DR-000002", saved.number)
        assertEquals(listOf("ITM002"), saved.stockItems.map { it.code })
        val shown = start(ActivityDocumentDraftOrder::class.java, next)
        frames()
        assertEquals("DR-000002", shown.findViewById<com.priretor.salesapp.views.MaterialEditText>(R.id.document_number).text)

        // Upload: YES → server number, preview, RESULT_OK, and printing starts (document_printing=YES)
        val order = orderWithLine("C001")
        // The preference is set before the upload so that the upload starts printing.
        order.writeToPreference("document_printing", "YES")
        order.actionButton.performClick()
        uploadChoice(order, upload = true)
        // The number is filled only when the upload reply arrives.
        waitUntil("the upload reply") { order.document.number.isNotEmpty() }
        frames()
        assertTrue(order.document.number.startsWith("SO-"))
        // The toast carries the server's number.
        assertTrue(ShadowToast.showedToast("Sales order ${order.document.number} uploaded"))
        assertEquals(order.document.number, order.field(R.id.document_number).text)
        assertTrue(order.isPreview)
        assertFalse(order.field(R.id.customer_code).enable)
        assertEquals(View.GONE, order.actionButton.visibility)
        assertEquals(Activity.RESULT_OK, shadowOf(order).resultCode)
        // auto-print started: with no paired printer here HandlerPrint reports it (printing itself is J17's)
        assertTrue(ShadowToast.showedToast("Printing Error - Open Bluetooth Error"))
    }

    @Test
    fun validationMessagesBeforeAnyUpload() {
        val order = newOrder(openMain())
        val pager = order.findViewById<ViewPager2>(R.id.viewpager)
        // The button is pressed with no customer and no lines.
        order.actionButton.performClick()
        assertEquals("Please enter all fields", ShadowToast.getTextOfLatestToast())
        assertEquals("Please select customer code", order.field(R.id.customer_code).error)
        // The button is enabled again after the failed check, so the user can retry.
        assertTrue(order.actionButton.isEnabled)

        stockTab(order).requireView().findViewById<View>(R.id.check_in_button).performClick()
        frames()
        // Check-in on the stock tab does not move the pager while no customer is chosen.
        assertEquals(0, pager.currentItem) // no stock list without a customer

        pickCustomer(order, "C004")
        order.actionButton.performClick()
        frames()
        // With a customer but no lines, the check moves on to the stock lines.
        assertEquals("No stock item", ShadowToast.getTextOfLatestToast())
        // The pager is moved to page 1 to show the missing lines.
        assertEquals(1, pager.currentItem)
        assertTrue(order.actionButton.isEnabled)
    }

    @Test
    fun creditBlockedCustomerGetsOnlyAToast() {
        val order = orderWithLine("C003")
        order.actionButton.performClick()
        uploadChoice(order, upload = true)
        // The credit check stops the upload before any request, so only the toast appears.
        assertEquals("This customer is credit blocked", ShadowToast.getTextOfLatestToast())
        assertEquals("", order.document.number)
        assertFalse(order.isPreview)
        assertTrue(order.actionButton.isEnabled)
        // The progress overlay stays hidden because no request was made.
        assertEquals(View.GONE, order.findViewById<View>(R.id.progress_frame).visibility)
    }

    @Test
    fun shortfallReplyShowsTheWarning() {
        val order = newOrder(openMain())
        pickCustomer(order, "C001")
        // Against the expected text below, 150 of ITM003 asks for more than the 100 available, and
        // ITM001 from B2402 is refused because an earlier batch exists.
        addBatchLine(order, "ITM003", "B2405") { it.edit(R.id.quantity).text = "150" }
        addBatchLine(order, "ITM001", "B2402") { it.edit(R.id.quantity).text = "10" }
        frames()
        order.actionButton.performClick()
        uploadChoice(order, upload = true)
        // The warning comes from the server's reply, so the test waits for the dialog fragment.
        waitUntil("the warning") { order.supportFragmentManager.findFragmentByTag("Dialog Generic") != null }
        frames()
        val dialog = (order.supportFragmentManager.findFragmentByTag("Dialog Generic") as DialogFragment).dialog as AlertDialog
        // The message view is looked up inside the AlertDialog itself.
        val text = dialog.findViewById<TextView>(R.id.message)!!.text.toString()
        assertTrue(text, text.startsWith("Sales Order Creation Failed"))
        assertTrue(text, text.contains("ITM001 [B2402]: Earlier batch available"))
        assertTrue(text, text.contains("ITM003 [B2405]\nRequested Qty: 150\nAvaliable Qty: 100"))
        // Closing the warning sends the user back to the stock page with the order unsaved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        frames()
        assertEquals(1, order.findViewById<ViewPager2>(R.id.viewpager).currentItem)
        assertEquals("", order.document.number)
        assertTrue(order.actionButton.isEnabled)
    }

    @Test
    fun secondDraftOfTheDayForACustomerContinuesItsNumber() {
        // a zone whose date today is not UTC's (SQLite's CURRENT_DATE)
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        inZone(if (utcHour < 12) "Etc/GMT+12" else "Pacific/Kiritimati") {
            val main = openMain()
            // Both drafts go through the same ActivityMain, so they share its stored data.
            repeat(2) {
                val draft = newOrder(main)
                pickCustomer(draft, "C002")
                allocateLines(draft, "ITM002", "12")
                draft.actionButton.performClick()
                uploadChoice(draft, upload = false)
                // Finishing is the sign the draft was saved, and the second draft waits for it
                // before starting.
                waitUntil("the saved draft") { draft.isFinishing }
            }
            // There is exactly one running_number row for C002, and its sales_order count of 2
            // shows the second save continued the first day's count.
            assertEquals("2", main.handlerSQLite.getData("customer_code = 'C002'", "running_number").single()["sales_order"])
        }
    }
}
