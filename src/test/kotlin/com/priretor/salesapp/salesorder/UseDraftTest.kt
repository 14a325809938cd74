/*
 * Exercises the Use Draft menu of a new sales order. The menu opens ModalDraft, whose one child
 * FragmentDocumentListDraftOrder lists the drafts. Tapping a card loads that draft into the order,
 * repriced, and closes the modal. The first test checks DR-000001's header, lines, prices and
 * totals, and that uploading it as an order reports the draft removed. The second posts a draft
 * directly through handlerApi and drops that draft's branch from the stored branch list. It then
 * checks how the loaded line's discounts come out and that saving again keeps the draft's branch.
 */
package com.priretor.salesapp.salesorder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.modules.draft_order.fragments.FragmentDocumentListDraftOrder
import com.priretor.salesapp.modules.sales_order.modal.ModalDraft
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.priretor.salesapp.profiles.Branch
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.User
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough to lay out every row of the lists
class UseDraftTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun useDraftLoadsItRepricedAndUploadingRemovesIt() {
        val order = newOrder(openMain())
        // clickMenuItem fires the options item as if tapped.
        shadowOf(order).clickMenuItem(R.id.use_draft_button)
        frames()
        val modal = order.supportFragmentManager.findFragmentByTag("Modal Draft") as ModalDraft
        // single() fails the test unless the modal holds exactly one draft list.
        val drafts = modal.childFragmentManager.fragments.filterIsInstance<FragmentDocumentListDraftOrder>().single()
        val list = drafts.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the draft list") { list.adapter!!.itemCount > 0 }
        // The row is found by its number, so the order of the rows does not matter.
        list.rows().first { it.findViewById<TextView>(R.id.document_number)?.text == "DR-000001" }
            .findViewById<View>(R.id.card_view).performClick()
        // The number is set before repricing ends, so the wait also needs the progress overlay
        // gone.
        waitUntil("the draft, repriced") { order.document.number == "DR-000001" && order.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        frames()
        // Picking a draft closes the modal.
        assertNull(order.supportFragmentManager.findFragmentByTag("Modal Draft"))

        // header and lines of the draft; prices from inventory.php for C004's group (WHOLESALE)
        assertEquals("C004", order.field(R.id.customer_code).text)
        assertEquals("Draft for next week", order.field(R.id.remark).text)
        val lines = order.document.stockItems
        assertEquals(listOf("ITM001", "ITM006"), lines.map { it.code })
        assertEquals(listOf("24.00", "0.95"), lines.map { it.unitPrice }) // 1.00 × CTN 24; 0.95 × PKT 1
        // Every line must come back with its unit and price choices filled by the repricing.
        assertTrue(lines.all { it.uomList.isNotEmpty() && it.priceList.isNotEmpty() })
        val totals = listOf(R.id.total_item, R.id.total_tax, R.id.total_amount).map { order.total(it) }
        assertEquals(listOf("150.00", "7.20", "155.70"), totals)

        // uploading it as an order removes the draft on the server
        order.actionButton.performClick()
        uploadChoice(order, upload = true)
        waitUntil("the upload reply") { order.document.number.startsWith("SO-") }
        // The upload's toast ends with a note that the draft was removed.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(draft DR-000001 removed)"))
    }

    @Test
    fun draftWithOnlyASecondDiscountAndAnUnlistedBranch() {
        val main = openMain()
        // a draft kept on the server whose line has no first discount ("0.00") but a second one
        val user = main.handlerFiles.readFile("user", User::class.java)
        // The first discount is 0 and the second 10, the case under test.
        val line = JSONObject(mapOf("stock_code" to "ITM004", "uom" to "BTL", "quantity" to "10", "discount_percentage" to "0", "discount_percentage_2" to "10"))
        val content = JSONObject(mapOf("customer_code" to "C004", "delivery_date" to LocalDate.now().toString(), "branch_id" to "1", "warehouse_id" to "1")).put("items", JSONArray().put(line))
        val post = JSONObject(mapOf("user_id" to user.id, "session_token" to main.getFromPreference("session_token"), "company" to user.company, "type" to "DRAFT"))
        // The draft is stored before any screen asks for it. A first value of 1 in httpPost's
        // result is required to go on.
        assertEquals(1, main.handlerApi.httpPost("sales/upload_so.php", post.put("document_content", content)).first)
        // the draft's branch (Kuala Lumpur HQ) is no longer among the branches read at sign-in
        main.handlerFiles.writeFile("branch", main.handlerFiles.readFileList("branch", Branch::class.java).filter { it.code != "BR01" })

        val order = newOrder(main)
        shadowOf(order).clickMenuItem(R.id.use_draft_button)
        frames()
        val modal = order.supportFragmentManager.findFragmentByTag("Modal Draft") as ModalDraft
        val list = modal.childFragmentManager.fragments.filterIsInstance<FragmentDocumentListDraftOrder>().single().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil("the draft list") { list.adapter!!.itemCount > 0 }
        // The row is found by its number, DR-000002.
        list.rows().first { it.findViewById<TextView>(R.id.document_number)?.text == "DR-000002" }.findViewById<View>(R.id.card_view).performClick()
        waitUntil("the draft, repriced") { order.document.number == "DR-000002" && order.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        frames()
        // 10 × 5.90: the second discount goes with the missing first one
        val soap = order.document.stockItems.single()
        // Had the 10 % applied, the amount before tax would be 53.10 instead of 59.00.
        assertEquals(listOf("0.00", "59.00"), listOf(soap.totalDiscountAmount, soap.beforeTaxAmount))

        // saving it again keeps the draft's own branch
        order.actionButton.performClick()
        uploadChoice(order, upload = false)
        waitUntil("the saved draft") { shadowOf(order).peekNextStartedActivity() != null }
        // The branch name is read from the Document handed to the draft screen.
        assertEquals("Kuala Lumpur HQ", (shadowOf(order).nextStartedActivity.getSerializableExtra("document") as Document).branch.name)
    }
}
