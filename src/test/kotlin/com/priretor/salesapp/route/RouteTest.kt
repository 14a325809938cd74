/*
 * Robolectric tests of the route screen. Each test opens the main activity, opens the route from
 * the drawer and waits until the rows' customer codes equal, in order, the codes that routeOf
 * reads from the seed file for that day. pickDate drives the Material date picker by laying out
 * its dialog and clicking the month-grid cell whose adapter item is the day's UTC midnight.
 * StandIn is started once before the class's tests and stopped after them. The last test runs its
 * steps inside StandIn.away and expects an error toast.
 */
package com.priretor.salesapp.route

import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.inZone
import com.priretor.salesapp.customer.openFromDrawer
import com.priretor.salesapp.customer.rows
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.openMain
import com.priretor.salesapp.dashboard.text
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.waitUntil
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RouteTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /** The seed's customers of Harbour Trading visited on that date's weekday. */
    private fun routeOf(date: LocalDate): List<String> {
        // The path is resolved against the test's working directory. A customer matches when its
        // route_days array text contains the upper-case weekday name, for example WEDNESDAY. The
        // result keeps seed order, which matters because the row comparisons are order-sensitive.
        val customers = JSONObject(File("stubs/api/seed.json").readText()).getJSONArray("customers")
        return (0 until customers.length()).map { customers.getJSONObject(it) }
            .filter { it.getString("company") == "Harbour Trading" && it.getJSONArray("route_days").toString().contains(date.dayOfWeek.name) }
            .map { it.getString("code") }
    }

    /**
     * Collects the receiver and then every descendant of the given type, depth-first.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /** Opens the date card's picker, taps [day] in its month grid and confirms. */
    private fun pickDate(main: ActivityMain, day: LocalDate) {
        main.findViewById<View>(R.id.date_card_view).performClick()
        // The picker is a child fragment tagged calendar inside the fragment tagged Route. Waiting
        // for its view ensures the dialog exists before it is read.
        waitUntil("the date picker") { main.supportFragmentManager.findFragmentByTag("Route")!!.childFragmentManager.findFragmentByTag("calendar")?.view != null }
        val picker = main.supportFragmentManager.findFragmentByTag("Route")!!.childFragmentManager.findFragmentByTag("calendar") as MaterialDatePicker<*>
        val decor = picker.requireDialog().window!!.decorView
        // The dialog is measured and laid out at a fixed 1080×1920. Without this, the grids have
        // no child views, and the performItemClick below would get no cell.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        // Grid items are compared with the day's UTC midnight in epoch milliseconds. For example,
        // 2 January 1970 is 86400000.
        val millis = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        // Several month grids can be present, so the first one holding that day is used.
        val grid = decor.all(GridView::class.java).first { g -> (0 until g.count).any { g.adapter.getItem(it) == millis } }
        val position = (0 until grid.count).first { grid.adapter.getItem(it) == millis }
        grid.performItemClick(grid.getChildAt(position), position, grid.adapter.getItemId(position))
        decor.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
    }

    @Test
    fun routeShowsTheDaysCustomersPickedDateReloadsAndTapOpensCustomer() {
        val main = openMain()
        main.openFromDrawer(R.id.route)
        val today = LocalDate.now()
        waitUntil("today's route") { main.rows("Route").map { it.text(R.id.code) } == routeOf(today) }

        // A user picks another day of this month on which the credit-blocked C003 is visited.
        val picked = (1..today.lengthOfMonth()).map { today.withDayOfMonth(it) }
            .first { it != today && (it.dayOfWeek == DayOfWeek.WEDNESDAY || it.dayOfWeek == DayOfWeek.SATURDAY) }
        pickDate(main, picked)

        // The date field shows the picked day as dd/MM/yyyy.
        assertEquals(picked.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), main.findViewById<TextView>(R.id.date).text.toString())
        waitUntil("the picked day's route") { main.rows("Route").map { it.text(R.id.code) } == routeOf(picked) }
        val blocked = main.rows("Route").single { it.text(R.id.code) == "C003" }
        // The credit-blocked customer's card is coloured error_200.
        assertEquals(ContextCompat.getColor(main, R.color.error_200), blocked.findViewById<MaterialCardView>(R.id.card_view).cardBackgroundColor.defaultColor)

        blocked.findViewById<View>(R.id.card_view).performClick()
        // The tap is expected to have started ActivityCustomer, carrying the tapped Customer in
        // the customer extra.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ActivityCustomer::class.java.name, next.component!!.className)
        assertEquals("C003", (next.getSerializableExtra("customer") as Customer).code)
    }

    @Test
    fun pickedDayIsTheDayShownAndLoadedWestOfUtc() = inZone("America/New_York") {
        val main = openMain()
        main.openFromDrawer(R.id.route)
        val today = LocalDate.now()
        waitUntil("today's route") { main.rows("Route").map { it.text(R.id.code) } == routeOf(today) }
        // not a Monday: Sunday's route (the day before) is the same
        val picked = (1..today.lengthOfMonth()).map { today.withDayOfMonth(it) }.first { it != today && it.dayOfWeek != DayOfWeek.MONDAY }
        pickDate(main, picked)
        // The shown weekday and date must both be the picked day, not the day before.
        assertEquals(picked.format(DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy", Locale.ENGLISH)),
            main.findViewById<TextView>(R.id.day_of_week).text.toString() + " " + main.findViewById<TextView>(R.id.date).text)
        waitUntil("the picked day's route") { main.rows("Route").map { it.text(R.id.code) } == routeOf(picked) }
    }

    @Test
    fun routeRequestThatFailsShowsTheErrorAndEndsLoading() {
        val main = openMain()
        StandIn.away {
            main.openFromDrawer(R.id.route)
            waitUntil("the error") { ShadowToast.getTextOfLatestToast() == "Unexpected Error" }
            // After the failed request, the progress overlay must be hidden.
            assertEquals(View.GONE, main.findViewById<View>(R.id.progress_frame).visibility)
        }
    }
}
