package com.priretor.salesapp.print

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.openMain
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import com.priretor.salesapp.waitUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.UUID

/** Runs the main looper with the clock moving (layout frames, postDelayed) until [condition] holds. */
fun settle(what: String, condition: () -> Boolean) =
    waitUntil(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition() }

/** Picks a drawer item as the user does (the app switches 350 ms after the drawer closes). */
fun ActivityMain.openDrawerItem(id: Int) {
    findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(id, 0)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
}

/** Opens [number] from its drawer list (searched, then its card tapped), and starts the preview the list asks for. */
fun <T : Activity> ActivityMain.openDocument(drawerId: Int, number: String, cls: Class<T>): T {
    openDrawerItem(drawerId)
    val listView = supportFragmentManager.fragments.last().requireView()
    settle("the list") { listView.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount > 0 }
    listView.findViewById<MaterialEditText>(R.id.search).text = number
    var card: View? = null
    settle("$number in the list") {
        card = listView.findViewById<RecyclerView>(R.id.recycler_view).children
            .firstOrNull { it.findViewById<TextView?>(R.id.document_number)?.text == number }
        card != null
    }
    card!!.findViewById<View>(R.id.card_view).performClick()
    var next: Intent? = null
    settle("the document preview") { next = shadowOf(this).nextStartedActivity; next?.component?.className == cls.name }
    return Robolectric.buildActivity(cls, next).setup().get().also { settle("the pages' first layout") { true } }
}

/** The dialog fragment shown under [tag], once it is on screen. */
fun FragmentActivity.dialogTagged(tag: String): AlertDialog {
    var dialog: AlertDialog? = null
    settle("dialog $tag") { dialog = (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog as? AlertDialog; dialog?.isShowing == true }
    return dialog!!
}

/** The latest activity started for a result with [action], once started (dialog button clicks run on the next loop). */
fun Activity.startedForResult(action: String): ShadowActivity.IntentForResult {
    var found: ShadowActivity.IntentForResult? = null
    settle("an activity for $action") {
        found = generateSequence { shadowOf(this).nextStartedActivityForResult }.lastOrNull { it.intent.action == action } ?: found
        found != null
    }
    return found!!
}

/** Opens a MaterialDropdown's list and taps [value] in it, as a user does. */
fun View.choose(dropdownId: Int, value: String) {
    val field = findViewById<MaterialDropdown>(dropdownId).findViewById<AutoCompleteTextView>(R.id.auto_complete_text_view)
    field.showDropDown()
    val position = (0 until field.adapter.count).first { field.adapter.getItem(it) == value }
    val list = ReflectionHelpers.getField<ListPopupWindow>(field, "mPopup").listView!!
    list.performItemClick(list.getChildAt(position), position, field.adapter.getItemId(position))
    assertEquals(value, field.text.toString())
}

val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

/** Robolectric's Bluetooth as the printer: a bonded device [name], and what its RFCOMM socket receives. */
class Printer(name: String = "PT-210", enabled: Boolean = true, address: String = "00:11:22:33:44:55") {
    val adapter: BluetoothAdapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    private val received = ByteArrayOutputStream()

    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(enabled)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        // Robolectric shares one socket that names no device: this printer's own socket names it, as a real one does
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val socket = device.createRfcommSocketToServiceRecord(SPP)
        ReflectionHelpers.setField(socket, "mDevice", device)
        val sink: InputStream = shadowOf(socket).outputStreamSink
        Thread {
            val buf = ByteArray(4096)
            try {
                while (true) { val n = sink.read(buf); if (n < 0) break; synchronized(received) { received.write(buf, 0, n) } }
            } catch (_: IOException) {}
        }.apply { isDaemon = true }.start()
    }

    /** The receipts printed so far, each up to its paper cut, as ESC/POS text (one char per byte). */
    fun receipts(): List<String> = synchronized(received) { String(received.toByteArray(), Charsets.ISO_8859_1) }
        .split(PAPER_CUT).dropLast(1)

    companion object { const val PAPER_CUT = "\u0000\u001dV\u0001\u0000" }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // tall enough to lay out every row of the lists
class PrintTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    private fun Activity.printed(printer: Printer, count: Int) =
        settle("receipt $count") { printer.receipts().size == count && findViewById<View>(R.id.progress_frame).visibility == View.GONE }

    private fun AlertDialog.view(): View = window!!.decorView

    /** The order menu's printer settings: each choice picked, then OK. */
    private fun FragmentActivity.printerSettings(vararg choices: Pair<Int, String>) {
        shadowOf(this).clickMenuItem(R.id.printer_setting_button)
        dialogTagged("Dialog Printer").apply {
            choices.forEach { (id, value) -> view().choose(id, value) }
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
    }

    @Test
    fun printsCompanyCopyOn58mmAndCustomerCopyOn80mm() {
        val printer = Printer()
        val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)

        // No printer saved yet: the first print opens the printer settings to pick one.
        shadowOf(order).clickMenuItem(R.id.print_button)
        order.dialogTagged("Dialog Printer").apply {
            view().choose(R.id.printer_selection, "PT-210")
            view().choose(R.id.printer_paper_size, "58MM")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        assertEquals(0, printer.receipts().size)
        shadowOf(order).clickMenuItem(R.id.print_button)
        order.printed(printer, 1)
        val company = printer.receipts()[0]
        // company name and registration number come from general_profile.php, through the prefs
        for (text in listOf("Harbour Trading\n", "201901000123 (1300001-A)", "\nSO-000001", ": C001", "Kedai Runcit Ahmad",
                "COMPANY COPY", "RM 103.96", order.getString(R.string.divider_58) + "\n", "Prod. Code   U.Price   QTY  UNIT",
                "ITM001         28.80     2   CTN", "Discount Amount : 0.00"))
            assertTrue(text, company.contains(text))

        order.printerSettings(R.id.printer_paper_size to "80MM")
        shadowOf(order).clickMenuItem(R.id.print_customer_button)
        order.printed(printer, 2)
        val customer = printer.receipts()[1]
        for (text in listOf("Harbour Trading\n", "\nSO-000001", "CUSTOMER COPY", "All goods above received", order.getString(R.string.divider_80) + "\n",
                "Product Code             U.Price     QTY    UNIT", "ITM001                     28.80       2     CTN",
                "Disc1: 0.00%      Disc2: 0.00%    Disc Amt: 0.00"))
            assertTrue(text, customer.contains(text))
        assertFalse(customer.contains("COMPANY COPY"))
    }

    @Test
    fun afterChoosingAnotherPrinterTheNextPrintConnectsToIt() {
        val first = Printer("MTP-II")
        val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
        order.writeToPreference("printer", "MTP-II")
        shadowOf(order).clickMenuItem(R.id.print_button)
        order.printed(first, 1)

        val second = Printer("XP-P323B", address = "00:11:22:33:44:66")
        order.printerSettings(R.id.printer_selection to "XP-P323B")
        shadowOf(order).clickMenuItem(R.id.print_button)
        order.printed(second, 1)
        shadowOf(order).clickMenuItem(R.id.print_button) // the same printer again: its socket is reused
        order.printed(second, 2)
        assertEquals(1, first.receipts().size)
    }

    @Test
    fun returnOrderCopyCarriesSignaturesAndTheDocumentQrCode() {
        val printer = Printer()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.getString(R.string.shared_preference), 0).edit().putString("printer", "PT-210").apply()
        val order = openMain().openDocument(R.id.return_order, "RO-000001", ActivityDocumentReturnOrder::class.java)
        shadowOf(order).clickMenuItem(R.id.print_button)
        order.printed(printer, 1)
        val receipt = printer.receipts()[0]
        for (text in listOf("Return Order", "\nRO-000001", "Batch", "Damaged", "Issued By", "Goods Taken By", "(Warehouse)", "COMPANY COPY"))
            assertTrue(text, receipt.contains(text))
        // GS v 0 raster of the QR code; no paper size saved means 80 mm: 300 dots wide (38 bytes), 200 high
        val at = receipt.indexOf("\u001dv0\u0000")
        val bytes = receipt.substring(at + 4).toByteArray(Charsets.ISO_8859_1)
        val width = (bytes[0].toInt() and 0xff) * 8
        val height = bytes[2].toInt() and 0xff
        assertEquals(304 to 200, width to height)
        val pixels = IntArray(width * height) { i ->
            val bit = (bytes[4 + (i / width) * (width / 8) + (i % width) / 8].toInt() shr (7 - i % 8)) and 1
            if (bit == 1) 0xff000000.toInt() else -1
        }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels))))
        assertEquals("RO-000001", decoded.text)
    }

    @Test
    fun printAsksForBluetoothPermissionThenToTurnBluetoothOn() {
        val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
        // no permission: request code 10; refusing it shows the app's explanation
        shadowOf(order).clickMenuItem(R.id.print_customer_button)
        val request = shadowOf(order).lastRequestedPermission
        assertEquals(10, request.requestCode)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        order.onRequestPermissionsResult(10, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val permission = order.dialogTagged("Dialog Generic")
        assertEquals("Please allow Bluetooth permission to connect to the printer.", permission.view().findViewById<TextView>(R.id.message).text)
        permission.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // meanwhile the print went on without a device and ended in the app's error toast
        settle("the print to end") { order.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        assertTrue(ShadowToast.showedToast("Bluetooth Error") && ShadowToast.showedToast("Printing Error - Open Bluetooth Error"))

        // permission given, Bluetooth off: the app asks to turn it on; declining shows the app's reminder
        Printer(enabled = false)
        shadowOf(order).clickMenuItem(R.id.print_customer_button)
        val enable = order.startedForResult(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        shadowOf(order).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        settle("the reminder") { (order.supportFragmentManager.findFragmentByTag("Dialog Generic") as? DialogFragment)?.dialog?.isShowing == true }
        assertEquals("Please turn on Bluetooth to connect to the printer.",
            order.dialogTagged("Dialog Generic").view().findViewById<TextView>(R.id.message).text)
    }

    @Test
    fun fractionalQuantityPrintsAsEntered() {
        // A stand-in on the same port whose SO-000001 has 0.1 CTN of ITM001.
        StandIn.withSeed({ seed -> seed.getJSONArray("sales_orders").getJSONObject(0).getJSONArray("lines").getJSONArray(0).put(2, "0.1") }) {
            val printer = Printer()
            val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
            order.writeToPreference("printer", "PT-210")
            shadowOf(order).clickMenuItem(R.id.print_button)
            order.printed(printer, 1)
            shadowOf(order).clickMenuItem(R.id.print_customer_button)
            order.printed(printer, 2)
            // company and customer copies: the quantity column holds 0.1, not the double's long binary value
            printer.receipts().forEach { assertTrue(it, Regex("ITM001 .* 0\\.1 +CTN").containsMatchIn(it)) }
        }
    }
}
