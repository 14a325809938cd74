/*
 * Exercises the View Stock Balance list and its item screen. `openBalances` picks the drawer item,
 * finds the fragment by tag and waits for six loaded rows. `waitForRows` reduces the laid-out rows
 * to "code name balance" strings, `openItem` taps a row and builds ActivityStockItemBalance from
 * the intent it started, and `batches` reads that screen's "batch quantity" rows. The tests cover
 * searching, syncing, batch and total display, a sync whose reply is held back by stopping the
 * python child processes, and failed requests inside `StandIn.away`.
 */
package com.priretor.salesapp.balance

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.modules.view_balance.activities.ActivityStockItemBalance
import com.priretor.salesapp.modules.view_balance.fragments.FragmentViewBalance
import com.priretor.salesapp.print.openDrawerItem
import com.priretor.salesapp.openMain
import com.priretor.salesapp.print.settle
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.views.MaterialEditText
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * The text of the TextView with id [id] inside this view, as a String.
 */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Opens the drawer's View Balance and waits until every item shows its balance. */
fun ActivityMain.openBalances(): FragmentViewBalance {
    openDrawerItem(R.id.view_balance)
    // The tag must match the one the fragment was added under; the cast throws if another fragment
    // holds it.
    val fragment = supportFragmentManager.findFragmentByTag("View Stock Balance") as FragmentViewBalance
    // Six is the full, unfiltered row count the tests expect from the served inventory.
    fragment.waitForRows(6)
    return fragment
}

/** The rows on screen as "code name balance", once [count] rows show their balances. */
fun FragmentViewBalance.waitForRows(count: Int): List<String> {
    // Only laid-out children are read, so rows that are off screen would never count.
    val list = requireView().findViewById<RecyclerView>(R.id.recycler_view)
    var rows = listOf<String>()
    // `rows` is reassigned on every try, so the list returned is the one from the poll that met
    // the condition.
    settle("$count rows with balances") {
        // Rows whose balance view is still hidden have not loaded their balance and are left out.
        rows = list.children.filter { it.findViewById<View>(R.id.balance).visibility == View.VISIBLE }
            .map { "${it.text(R.id.code)} ${it.text(R.id.name)} ${it.text(R.id.balance)}" }.toList()
        // Both counts must match. For example, while a "chips" search is still being applied, the
        // adapter holds 6 items and waiting for 1 keeps polling. A doubled list of 12 would also
        // never satisfy `count` 6.
        list.adapter!!.itemCount == count && rows.size == count
    }
    return rows
}

/**
 * The fragment's search field; setting its text drives the list filter.
 */
val FragmentViewBalance.search: MaterialEditText get() = requireView().findViewById(R.id.search)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough to lay out every row
class StockBalanceTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    private fun ActivityMain.openItem(balances: FragmentViewBalance, code: String): ActivityStockItemBalance {
        // `first` throws when no laid-out row shows [code].
        balances.requireView().findViewById<RecyclerView>(R.id.recycler_view).children.first { it.text(R.id.code) == code }.performClick()
        val next = shadowOf(this).nextStartedActivity
        assertEquals(ActivityStockItemBalance::class.java.name, next.component!!.className)
        // `setup()` takes the activity through create, start and resume with the tapped row's
        // intent.
        return Robolectric.buildActivity(ActivityStockItemBalance::class.java, next).setup().get()
    }

    // Each batch row becomes "batch quantity", for example "B2401 200 EA".
    private fun ActivityStockItemBalance.batches() = findViewById<RecyclerView>(R.id.recycler_view).children
        .map { "${it.text(R.id.batch)} ${it.text(R.id.quantity)}" }.toList()

    @Test
    fun listsItemsWithBalancesSearchesSyncsAndOpensBatches() {
        val main = openMain()
        val balances = main.openBalances()
        assertEquals("ITM001 Mineral Water 500ml 680", balances.waitForRows(6)[0])

        balances.search.text = "chips"
        assertEquals(listOf("ITM003 Potato Chips 150g 100"), balances.waitForRows(1))
        // Clearing the search has to bring back all six rows.
        balances.search.text = ""
        balances.waitForRows(6)

        // toolbar Sync reloads inventory.php without doubling the rows
        shadowOf(main).clickMenuItem(R.id.action_button)
        assertEquals(6, balances.waitForRows(6).size)

        val item = main.openItem(balances, "ITM001")
        // The stock code is read from the content root, which holds the item screen's whole
        // layout.
        assertEquals("ITM001", item.findViewById<View>(android.R.id.content).text(R.id.stock_code))
        assertEquals("9556001000011", item.findViewById<TextView>(R.id.qr_code).text.toString())
        assertEquals(listOf("B2401 200 EA", "B2402 480 EA"), item.batches())
        // The total is the sum of the batch rows: 200 + 480 = 680 EA.
        assertEquals("680 EA", item.findViewById<TextView>(R.id.total_quantity).text.toString())
        // With batches present, the empty-list text stays gone.
        assertEquals(View.GONE, item.findViewById<View>(R.id.no_item_text).visibility)
    }

    @Test
    fun itemWithoutBatchShowsDashAndItsTotal() {
        val main = openMain()
        val balances = main.openBalances()
        val soap = main.openItem(balances, "ITM004")
        // An item with no batch shows "-" in the batch column and its whole quantity on one row.
        assertEquals(listOf("- 300 EA"), soap.batches())
        assertEquals("300 EA", soap.findViewById<TextView>(R.id.total_quantity).text.toString())
    }

    /** Holds ("STOP") or lets go ("CONT") the stand-in, as a slow network holds a reply back. */
    private fun standIn(signal: String) = ProcessHandle.current().children().toList()
        .filter { it.info().command().orElse("").contains("python") }
        .forEach { ProcessBuilder("kill", "-$signal", "${it.pid()}").start().waitFor() }

    @Test
    fun syncKeepsTheSearchAndShowsEachItemOnce() {
        val main = openMain()
        val balances = main.openBalances()
        balances.search.text = "chips"
        balances.waitForRows(1)
        shadowOf(main).clickMenuItem(R.id.action_button)
        // After the sync, the "chips" search is still applied to the reloaded list.
        assertEquals(listOf("ITM003 Potato Chips 150g 100"), balances.waitForRows(1))

        // the search emptied while the sync's reply is still on its way
        standIn("STOP")
        shadowOf(main).clickMenuItem(R.id.action_button)
        balances.search.text = ""
        // Real time passes and the looper runs, so the cleared search is applied while the reply
        // is still held.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // SIGCONT lets the held reply arrive after the search was cleared; the list must then show
        // all six items, once each.
        standIn("CONT")
        assertEquals(6, balances.waitForRows(6).size)
    }

    @Test
    fun failedRequestsTakeTheLoadingOverlayAway() {
        val main = openMain()
        val balances = main.openBalances()
        val overlay = main.findViewById<View>(R.id.progress_frame)
        // an item whose balance is not loaded yet, tapped while the server is away; then a Sync
        ReflectionHelpers.getField<List<StockItem>>(balances.recyclerViewAdapter, "datasetCopy")[0].stockBalanceList = null
        // The block's requests fail. Each failure has to hide the main activity's loading overlay,
        // or the `settle` calls below time out.
        StandIn.away {
            balances.requireView().findViewById<RecyclerView>(R.id.recycler_view).children.first { it.text(R.id.code) == "ITM001" }.performClick()
            settle("the failed balance to end the loading") { overlay.visibility == View.GONE }
            shadowOf(main).clickMenuItem(R.id.action_button)
            settle("the failed sync to end the loading") { overlay.visibility == View.GONE }
        }
    }
}
