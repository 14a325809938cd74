/*
 * Robolectric tests of the dashboard on the main screen. The cards and the bar, line and pie
 * charts built in dashboard_layout are checked against one another, and the dashboard is also
 * checked when started offline, with an empty seed, and with a reply that carries an unknown card
 * type. View.text reads a TextView's text by id and is also used by the customer list tests.
 * StandIn runs once around the class, and the last two tests run inside StandIn.withSeed and
 * StandIn.replacedBy blocks.
 */
package com.priretor.salesapp.dashboard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.PieData
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.openMain
import com.priretor.salesapp.views.BarChart
import com.priretor.salesapp.views.BaseLineChart
import com.priretor.salesapp.views.BasePieChart
import com.priretor.salesapp.views.CustomBarChart
import com.priretor.salesapp.views.DashboardCard
import com.priretor.salesapp.views.LineChart
import com.priretor.salesapp.views.PieChart
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONArray

/**
 * If the id is absent, findViewById returns null and reading its text fails.
 */
fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun dashboardBuildsChartsAndCardsFromStoredOrders() {
        val main = openMain()
        val layout = main.findViewById<LinearLayout>(R.id.dashboard_layout)
        // Six children means the three DashboardCards whose titles are asserted below, plus
        // exactly one bar, one line and one pie chart, as each single() call requires.
        waitUntil("the dashboard cards") { layout.childCount == 6 }
        val cards = layout.children.filterIsInstance<DashboardCard>().toList()
        assertEquals(listOf("Sales This Month", "Returns This Month", "Open Drafts"), cards.map { it.text(R.id.title) })
        assertEquals("1", cards[2].text(R.id.data))

        val bar = layout.children.filterIsInstance<BarChart>().single().findViewById<CustomBarChart>(R.id.chart).data as BarData
        assertEquals(listOf("Sales", "Returns"), bar.dataSets.map { it.label })
        // This month's bars are the month's card figures.
        assertEquals(cards[0].text(R.id.data).toFloat(), bar.dataSets[0].values.last().y, 0.001f)
        assertEquals(cards[1].text(R.id.data).toFloat(), bar.dataSets[1].values.last().y, 0.001f)

        val line = layout.children.filterIsInstance<LineChart>().single().findViewById<BaseLineChart>(R.id.chart).data as LineData
        // The line's points, summed as doubles, must add up to the month's sales card within 0.01
        // to allow for float rounding. The pie's slices are held to the same total.
        assertEquals(cards[0].text(R.id.data).toFloat(), line.dataSets[0].values.sumOf { it.y.toDouble() }.toFloat(), 0.01f)
        val pie = layout.children.filterIsInstance<PieChart>().single().findViewById<BasePieChart>(R.id.chart).data as PieData
        assertEquals(cards[0].text(R.id.data).toFloat(), pie.dataSet.values.sumOf { it.y.toDouble() }.toFloat(), 0.01f)
    }

    @Test
    fun offlineDashboardShowsNoInternetConnection() {
        val main = openMain(offline = true)
        // Offline, the no-item frame shows its message and no dashboard views are added.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_item_frame).visibility)
        assertEquals("No Internet Connection", main.findViewById<View>(android.R.id.content).text(R.id.no_item_text))
        assertEquals(0, main.findViewById<LinearLayout>(R.id.dashboard_layout).childCount)
    }

    @Test
    fun chartWithoutDataShowsNoDataState() {
        // A stand-in on the same port whose company has no orders yet.
        StandIn.withSeed({ seed -> listOf("sales_orders", "return_orders", "drafts").forEach { seed.put(it, JSONArray()) } }) {
            val layout = openMain().findViewById<LinearLayout>(R.id.dashboard_layout)
            waitUntil("the dashboard cards") { layout.childCount == 6 }
            val pie = layout.children.filterIsInstance<PieChart>().single()
            assertEquals(View.VISIBLE, pie.findViewById<View>(R.id.no_data).visibility)
            // With no orders the pie hides its chart and shows its no-data view, and the first
            // card reads "0.00".
            assertEquals(View.GONE, pie.findViewById<View>(R.id.chart).visibility)
            assert(pie.text(R.id.title).startsWith("Sales by Category"))
            assertEquals("0.00", layout.children.filterIsInstance<DashboardCard>().first().text(R.id.data))
        }
    }

    @Test
    fun unknownCardTypeStopsTheCardsButClearsLoading() {
        // A stand-in on the same port whose dashboard reply ends in a card type this app does not know.
        val patch = "import sys; sys.path.insert(0, 'stubs/api'); sys.argv = ['server.py', '--port', '${StandIn.port}']; import server; " +
            "d = server.ep_dashboard; server.ROUTES['sales/dashboard.php'] = " +
            "(lambda q, s: {'response': d(q, s)['response'] + [{'type': 'GAUGE', 'title': 'New'}]}, True); server.main()"
        StandIn.replacedBy("-c", patch) {
            val main = openMain()
            val layout = main.findViewById<LinearLayout>(R.id.dashboard_layout)
            // There are still six children, so the GAUGE entry adds no view, yet the progress
            // frame must be hidden afterwards.
            waitUntil("the dashboard cards") { layout.childCount == 6 }
            waitUntil("loading to clear") { main.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        }
    }
}
