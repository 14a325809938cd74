package com.priretor.salesapp.salesorder

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.sales_order.fragments.FragmentStockItemsSalesOrder
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.modules.stock_item.fragments.FragmentStockItemList
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.robolectric.util.ReflectionHelpers

/** A new sales order as the list's "New Sales Order" button opens it. */
internal fun newOrder(main: ActivityMain): ActivityDocumentSalesOrder {
    val intent = Intent(main, ActivityDocumentSalesOrder::class.java).putExtra("documentType", DocumentType.SALES_ORDER)
    return start(ActivityDocumentSalesOrder::class.java, intent).also { frames() }
}

/** Taps the customer field, waits for the search overlay's list and taps the customer with [code]. */
internal fun pickCustomer(order: ActivityDocumentSalesOrder, code: String) {
    order.field(R.id.customer_code).focus()
    frames()
    val search = order.supportFragmentManager.findFragmentById(R.id.fragment_container) as FragmentSearch<*>
    val list = search.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    waitUntil("the customer list") { list.adapter!!.itemCount > 0 }
    list.rows().first { it.findViewById<TextView>(R.id.code).text == code }.findViewById<View>(R.id.card_view).performClick()
    frames()
}

internal fun stockTab(order: ActivityDocumentSalesOrder): FragmentStockItemsSalesOrder {
    order.findViewById<ViewPager2>(R.id.viewpager).currentItem = 1
    frames()
    return order.supportFragmentManager.fragments.filterIsInstance<FragmentStockItemsSalesOrder>().first()
}

/** Stock tab → add item → the stock list (inventory.php, balances) → tap [code] → DialogBalance. */
internal fun openBalanceDialog(order: ActivityDocumentSalesOrder, code: String): Pair<FragmentStockItemList, AlertDialog> {
    stockTab(order).requireView().findViewById<View>(R.id.check_in_button).performClick()
    frames()
    val stockList = order.supportFragmentManager.findFragmentById(R.id.fragment_container) as FragmentStockItemList
    val list = stockList.requireView().findViewById<RecyclerView>(R.id.recycler_view)
    waitUntil("the stock list") { list.adapter!!.itemCount > 0 }
    waitUntil("the balances") { list.rows().none { it.findViewById<TextView>(R.id.balance_title).text == "Loading Balance" } }
    list.rows().first { it.findViewById<TextView>(R.id.code).text == code }.performClick()
    waitUntil("the balance dialog") { stockList.childFragmentManager.findFragmentByTag("Dialog Balance") != null }
    frames()
    return stockList to (stockList.childFragmentManager.findFragmentByTag("Dialog Balance") as DialogFragment).dialog as AlertDialog
}

/** Picks [batch] in DialogBalance, fills ActivityStockItem with [fill] and hands its result back to the order. */
internal fun addBatchLine(order: ActivityDocumentSalesOrder, code: String, batch: String, fill: (ActivityStockItem) -> Unit) {
    val (_, dialog) = openBalanceDialog(order, code)
    dialog.findViewById<MaterialDropdown>(R.id.stock_balance)!!.choose("[$batch]")
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    frames()
    finishStockItem(order, fill)
}

/** Types [quantity] in DialogBalance instead of a batch: so_allocate_item.php adds the lines. */
internal fun allocateLines(order: ActivityDocumentSalesOrder, code: String, quantity: String) {
    val before = order.document.stockItems.size
    val (_, dialog) = openBalanceDialog(order, code)
    dialog.findViewById<MaterialEditText>(R.id.quantity)!!.text = quantity
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitUntil("the allocation") { order.document.stockItems.size > before }
    frames()
}

/** Picks the first dropdown entry containing [label] as a tap on it does: the text is replaced, then the item click reported. */
internal fun MaterialDropdown.choose(label: String) {
    val actv = findViewById<AutoCompleteTextView>(R.id.auto_complete_text_view)
    val position = (0 until actv.adapter.count).first { actv.adapter.getItem(it).toString().contains(label) }
    actv.setText(actv.adapter.getItem(position).toString(), false)
    actv.onItemClickListener?.onItemClick(null, null, position, actv.adapter.getItemId(position))
}

/** The ActivityStockItem the order launched: fill it, tap its action button, return its result to the order. */
internal fun finishStockItem(order: ActivityDocumentSalesOrder, fill: (ActivityStockItem) -> Unit): ActivityStockItem {
    val request = shadowOf(order).nextStartedActivityForResult
    val item = start(ActivityStockItem::class.java, request.intent)
    fill(item)
    item.findViewById<View>(R.id.action_button).performClick()
    shadowOf(order).receiveResult(request.intent, shadowOf(item).resultCode, shadowOf(item).resultIntent)
    frames()
    return item
}

internal fun ActivityStockItem.edit(id: Int): MaterialEditText = findViewById(id)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough to lay out every row of the lists
class MakeSalesOrderTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun makeOrderWithBatchAndAllocatedLinesThenEditAndDelete() {
        val main = openMain()
        val order = newOrder(main)

        // header defaults: today, tomorrow, the user's default branch and warehouse
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.time
        assertEquals(sdf.format(Calendar.getInstance().time), order.field(R.id.document_date).text)
        assertEquals(sdf.format(tomorrow), order.field(R.id.delivery_date).text)
        assertEquals("Kuala Lumpur HQ", order.field(R.id.branch).text)
        assertEquals("Main Warehouse", order.findViewById<MaterialDropdown>(R.id.warehouse).text)

        // customer search overlay, Sync, pick
        order.field(R.id.customer_code).focus()
        frames()
        shadowOf(order).clickMenuItem(R.id.action_button)
        waitUntil("the sync") { ShadowToast.getTextOfLatestToast() == "Synced" }
        order.onBackPressed()
        frames()
        pickCustomer(order, "C001")
        assertEquals("Kedai Runcit Ahmad", order.field(R.id.customer_name_delivery_to).text)
        assertEquals("C001", order.selectedCustomer!!.code)

        // batch line in cartons (UOM rate 24) with both discount percentages, a flat discount and 6% tax
        addBatchLine(order, "ITM001", "B2401") { item ->
            item.findViewById<MaterialDropdown>(R.id.unit_of_measurement).choose("CTN")
            item.edit(R.id.quantity).text = "2"
            item.edit(R.id.discount_1).text = "10"
            item.edit(R.id.discount_amount).text = "2"
            item.edit(R.id.discount_2).text = "5"
        }
        // 57.60 gross; 5.76 + 2 + 5% of 49.84 = 10.25 off; 47.35 + 2.84 tax
        val water = order.document.stockItems.single()
        assertEquals(listOf("B2401", "CTN", "28.80", "48", "10.25", "47.35", "2.84", "50.19"),
            listOf(water.batch, water.uom.code, water.unitPrice, water.baseQuantity, water.totalDiscountAmount, water.beforeTaxAmount, water.totalTaxAmount, water.totalAmount))

        // the stock list: prices of the customer's group (RETAIL) per base UOM, each row's balance
        val (stockList, dialog) = openBalanceDialog(order, "ITM006")
        val row = stockList.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows().first { it.findViewById<TextView>(R.id.code).text == "ITM001" }
        assertEquals("1.20/BTL", row.findViewById<TextView>(R.id.unit_price).text.toString())
        assertEquals("Available Balance: 680 EA", row.findViewById<TextView>(R.id.balance_title).text.toString())

        // a quantity instead of a batch: so_allocate_item.php splits it over batches, earliest first
        dialog.findViewById<MaterialEditText>(R.id.quantity)!!.text = "70"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the allocation") { order.document.stockItems.size == 3 }
        assertEquals(listOf("B2406" to "60", "B2407" to "10"), order.document.stockItems.drop(1).map { it.batch to it.quantity })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allocated 70 PKT of ITM006"))

        // edit a line (tap), delete a line (long-press → YES)
        val lines = stockTab(order).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        lines.rows()[0].findViewById<View>(R.id.card_view).performClick()
        finishStockItem(order) { it.edit(R.id.quantity).text = "1" } // discounts kept: 28.80 - 6.08 + 1.36
        assertEquals("24.08", order.document.stockItems[0].totalAmount)
        lines.rows()[2].findViewById<View>(R.id.card_view).performLongClick()
        val tab = stockTab(order)
        frames()
        ((tab.childFragmentManager.findFragmentByTag("Dialog Generic") as DialogFragment).dialog as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        frames()

        // totals bar: base quantity, tax, discount, amount
        assertEquals(2, order.document.stockItems.size)
        val totals = listOf(R.id.total_item, R.id.total_tax, R.id.total_discount, R.id.total_amount).map { order.total(it) }
        assertEquals(listOf("84.00", "1.36", "6.08", "90.08"), totals) // 24 + 60 units; 24.08 + 60 × 1.10
        assertEquals(Activity.RESULT_CANCELED, shadowOf(order).resultCode)

        // allocated lines of a taxable item (ITM002, 6 %) carry their tax: 36 and 14 × 5.50, and the totals bar with them
        allocateLines(order, "ITM002", "50")
        assertEquals(listOf(listOf("198.00", "11.88", "209.88"), listOf("77.00", "4.62", "81.62")),
            order.document.stockItems.drop(2).map { listOf(it.beforeTaxAmount, it.totalTaxAmount, it.totalAmount) })
        assertEquals(listOf("134.00", "17.86", "6.08", "381.58"), listOf(R.id.total_item, R.id.total_tax, R.id.total_discount, R.id.total_amount).map { order.total(it) })
        // an allocated line priced again in the unit picked on it: the customer's RETAIL 5.50 a PCS
        lines.rows()[2].findViewById<View>(R.id.card_view).performClick()
        finishStockItem(order) {
            it.findViewById<MaterialDropdown>(R.id.unit_of_measurement).choose("PCS")
            assertEquals("5.50", it.edit(R.id.unit_price).text)
        }
    }

    @Test
    fun stockListSyncKeepsTheSearchAndFailedRequestsEndTheLoading() {
        val order = newOrder(openMain())
        pickCustomer(order, "C001")
        stockTab(order).requireView().findViewById<View>(R.id.check_in_button).performClick()
        frames()
        val view = (order.supportFragmentManager.findFragmentById(R.id.fragment_container) as FragmentStockItemList).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        val overlay = view.findViewById<View>(R.id.progress_frame)
        waitUntil("the stock list") { list.adapter!!.itemCount == 6 }
        view.findViewById<MaterialEditText>(R.id.search).text = "chips"
        waitUntil("the search") { list.adapter!!.itemCount == 1 }
        shadowOf(order).clickMenuItem(R.id.action_button)
        waitUntil("the sync") { overlay.visibility == View.GONE && list.adapter!!.itemCount == 1 }
        waitUntil("the balance") { list.rows().single().findViewById<TextView>(R.id.balance_title).text != "Loading Balance" }
        assertEquals("ITM003", list.rows().single().findViewById<TextView>(R.id.code).text.toString())

        // an item whose balance is not loaded yet, tapped while the server is away; then a Sync
        ReflectionHelpers.getField<List<StockItem>>(list.adapter, "datasetCopy")[0].stockBalanceList = null
        StandIn.away {
            list.rows().single().performClick()
            waitUntil("the failed balance to end the loading") { overlay.visibility == View.GONE }
            shadowOf(order).clickMenuItem(R.id.action_button)
            waitUntil("the failed sync to end the loading") { overlay.visibility == View.GONE }
        }
    }

    @Test
    fun orderSurvivesRecreationWithTheSaveQuestionStockListOrSearchOpen() {
        val opened = newOrder(openMain())
        // the customer search lost its callback with the old screen: back to the order
        opened.field(R.id.customer_code).focus()
        frames()
        assertTrue(opened.supportFragmentManager.findFragmentById(R.id.fragment_container) is FragmentSearch<*>)
        val order = opened.recreated()
        assertNull(order.supportFragmentManager.findFragmentById(R.id.fragment_container))
        pickCustomer(order, "C001")
        allocateLines(order, "ITM002", "12")
        order.actionButton.performClick()
        frames()
        assertTrue(order.supportFragmentManager.findFragmentByTag("Dialog Save Document") != null)

        // the question lost its Draft/Upload actions with the old screen; the header page is the one the screen fills
        val again = order.recreated()
        assertNull(again.supportFragmentManager.findFragmentByTag("Dialog Save Document"))
        pickCustomer(again, "C002")
        assertEquals("C002", again.field(R.id.customer_code).text)

        // the stock list and its balance dialog lost the customer they were priced for: back to the order
        openBalanceDialog(again, "ITM001")
        val third = again.recreated()
        assertNull(third.supportFragmentManager.findFragmentById(R.id.fragment_container))
        pickCustomer(third, "C001")
        allocateLines(third, "ITM002", "12")
        assertEquals(listOf("ITM002"), third.document.stockItems.map { it.code }.distinct())
    }
}
