/*
 * Checks the printer settings reached from a sales order's menu as the "Dialog Printer" dialog and
 * from the drawer's Settings fragment, with Printer registering a bonded Bluetooth device. shown()
 * reads what a MaterialDropdown displays and its list, and choose() from the print tests picks a
 * value as a user does. Choices must land in shared preferences under "printer", "paper_size",
 * "document_printing" and "return_document_printing" as soon as they are picked, and both screens
 * must show them again. Without permission, Settings asks for it, then sends the user to the app's
 * system settings and next asks to enable Bluetooth before listing printers. The dialog and its
 * picks must also survive a recreated activity.
 */
package com.priretor.salesapp.print

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.priretor.salesapp.R
import com.priretor.salesapp.openMain
import com.priretor.salesapp.salesorder.recreated
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.fragments.FragmentSettings
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.views.MaterialDropdown
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What a MaterialDropdown shows, and the choices its list offers. */
fun View.shown(dropdownId: Int): Pair<String, List<String>> {
    // The visible text and the list both live in the inner AutoCompleteTextView, not on the
    // MaterialDropdown itself.
    val field = findViewById<MaterialDropdown>(dropdownId).findViewById<AutoCompleteTextView>(R.id.auto_complete_text_view)
    // A dropdown with no adapter gives an empty list instead of throwing, so a field that has
    // never been filled reads as its text paired with [].
    return field.text.toString() to (0 until (field.adapter?.count ?: 0)).map { field.adapter.getItem(it).toString() }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PrinterSettingsTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    /**
     * A getter, so each read uses the current test's application and the preferences file named by
     * R.string.shared_preference.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().let { it.getSharedPreferences(it.getString(R.string.shared_preference), 0) }

    @Test
    fun choicesAreSavedAndShownAgainInTheDialogAndTheSettingsScreen() {
        // Only the side effects are needed: Printer's init grants BLUETOOTH_CONNECT and adds a
        // bonded device named "PT-210", so the object is not kept.
        Printer("PT-210")
        val main = openMain()
        val order = main.openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
        shadowOf(order).clickMenuItem(R.id.printer_setting_button)
        order.dialogTagged("Dialog Printer").apply {
            val view = window!!.decorView
            // Before any pick the field is empty, and its list holds exactly the one bonded
            // device.
            assertEquals("" to listOf("PT-210"), view.shown(R.id.printer_selection))
            view.choose(R.id.printer_selection, "PT-210")
            view.choose(R.id.printer_paper_size, "80MM")
            view.choose(R.id.sales_document_printing, "YES")
            view.choose(R.id.return_document_printing, "NO")
            getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // each pick is already saved
        }
        // Read after the dialog was dismissed with its negative button, so these values can only
        // come from saving each pick as it was made; the "" default makes an unsaved key fail.
        assertEquals(listOf("PT-210", "80MM", "YES", "NO"),
            listOf("printer", "paper_size", "document_printing", "return_document_printing").map { prefs.getString(it, "") })

        shadowOf(order).clickMenuItem(R.id.printer_setting_button)
        order.dialogTagged("Dialog Printer").window!!.decorView.apply {
            assertEquals("PT-210", shown(R.id.printer_selection).first)
            // The paper-size list is fixed to the two sizes in this order, with the saved one
            // shown.
            assertEquals("80MM" to listOf("58MM", "80MM"), shown(R.id.printer_paper_size))
            assertEquals("YES" to listOf("YES", "NO"), shown(R.id.sales_document_printing))
            assertEquals("NO", shown(R.id.return_document_printing).first)
        }

        // the drawer's Settings shows the same choices and saves its own
        main.openDrawerItem(R.id.settings)
        // The cast throws if nothing is shown under the "Settings" tag, so a failed drawer switch
        // surfaces here.
        val settings = (main.supportFragmentManager.findFragmentByTag("Settings") as FragmentSettings).requireView()
        assertEquals(listOf("PT-210", "80MM", "YES", "NO"),
            listOf(R.id.printer_selection, R.id.printer_paper_size, R.id.sales_document_printing, R.id.return_document_printing).map { settings.shown(it).first })
        settings.choose(R.id.printer_paper_size, "58MM")
        settings.choose(R.id.return_document_printing, "YES")
        // Both keys change right after the picks, with no OK button on this screen.
        assertEquals("58MM" to "YES", prefs.getString("paper_size", "") to prefs.getString("return_document_printing", ""))
    }

    @Test
    fun settingsAskForPermissionThenBluetoothBeforeListingPrinters() {
        val main = openMain()
        // Printer is built before the denial on the next line, because its init grants
        // BLUETOOTH_CONNECT; reversed, the permission would stay granted.
        val printer = Printer("PT-210", enabled = false)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        main.openDrawerItem(R.id.settings)
        val settings = (main.supportFragmentManager.findFragmentByTag("Settings") as FragmentSettings).requireView()
        // With the permission denied, no device is offered even though one is bonded.
        assertEquals(emptyList<String>(), settings.shown(R.id.printer_selection).second)

        // refused: the app explains and offers the app's system settings
        val request = shadowOf(main).lastRequestedPermission
        // Request code 10 is also what the print path in the print tests expects for the same
        // permission.
        assertEquals(10, request.requestCode)
        main.onRequestPermissionsResult(10, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = main.dialogTagged("Dialog Generic")
        assertEquals("Please allow Bluetooth permission to connect to the printer.", dialog.findViewById<TextView>(R.id.message)!!.text)
        // The positive button of the explanation is expected to open the app's system settings for
        // a result, which the next line waits for.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val appSettings = main.startedForResult(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        // allowed there, back in the app with Bluetooth off: the app asks to turn it on, then lists the bonded printer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The settings screen returns RESULT_CANCELED, so the app has to check the permission
        // again instead of relying on the result code.
        shadowOf(main).receiveResult(appSettings.intent, Activity.RESULT_CANCELED, null)
        val enable = main.startedForResult(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // Bluetooth is turned on in the adapter before RESULT_OK arrives, so the listing that
        // follows the result sees it enabled.
        shadowOf(printer.adapter).setEnabled(true)
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("PT-210"), settings.shown(R.id.printer_selection).second)
    }

    @Test
    fun printerSettingsStayOpenWhenTheScreenIsRecreated() {
        Printer("PT-210")
        val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
        // Saved before the dialog opens, so the paper size shown after recreation comes from
        // prefs, while the printer stays unpicked.
        order.writeToPreference("paper_size", "80MM")
        shadowOf(order).clickMenuItem(R.id.printer_setting_button)
        order.dialogTagged("Dialog Printer")
        // recreated() hands back a new activity instance, so the dialog is looked up again by tag
        // in that instance.
        order.recreated().dialogTagged("Dialog Printer").window!!.decorView.apply {
            assertEquals("" to listOf("PT-210"), shown(R.id.printer_selection))
            assertEquals("80MM", shown(R.id.printer_paper_size).first)
        }
    }
}
