/*
 * Builds the settings screen where the user picks a bonded Bluetooth printer, a paper size and
 * whether sales and return documents are printed, and saves each choice in the activity's
 * preferences under a fixed key. onCreateView finds the four dropdowns, registers two
 * activity-result launchers, then fills each dropdown. The printer list is the only part that can
 * stop early: it needs the Bluetooth permission and an enabled adapter. Either launcher's result
 * handler runs the printer setup again, so the user can retry until Bluetooth is ready or they
 * cancel. Each dropdown shows its saved value on open and writes the visible text back when an
 * item is clicked.
 */
package com.priretor.salesapp.main.fragments

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.priretor.salesapp.R
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.views.MaterialDropdown

/**
 * Settings screen that keeps the printer, paper size and document-printing choices in activity's
 * preferences.
 */
class FragmentSettings : BaseFragment() {

    private lateinit var printerSelectionDropdown: MaterialDropdown
    private lateinit var printerPaperSizeDropdown: MaterialDropdown
    private lateinit var salesDocumentPrintingDropdown: MaterialDropdown
    private lateinit var returnDocumentPrintingDropdown: MaterialDropdown
    /**
     * Launches the system prompt to enable Bluetooth; its result decides whether the printer list
     * is retried.
     */
    private lateinit var bluetoothRequestLauncher: ActivityResultLauncher<Intent>
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Not private, unlike the other fields. Any finished launch rebuilds the printer list,
     * whatever its result code.
     */
    lateinit var permissionRequestLauncher: ActivityResultLauncher<Intent>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{
        val view = inflater.inflate(R.layout.fragment_settings, null)

        printerSelectionDropdown = view.findViewById(R.id.printer_selection)
        printerPaperSizeDropdown = view.findViewById(R.id.printer_paper_size)
        salesDocumentPrintingDropdown = view.findViewById(R.id.sales_document_printing)
        returnDocumentPrintingDropdown = view.findViewById(R.id.return_document_printing)

        //asks user to turn on bluetooth
        bluetoothRequestLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ){
            // Only OK and CANCELED are handled; any other result code leaves the printer list
            // unfilled.
            when(it.resultCode){
                Activity.RESULT_OK->{
                    // Bluetooth is now on, so this pass reaches the bonded-device branch and fills
                    // the list.
                    initBluetoothDropdown()
                }
                Activity.RESULT_CANCELED->{
                    val dialog = DialogGeneric(
                        "Bluetooth",
                        "Please turn on Bluetooth to connect to the printer.",
                        "OK",
                        {
                            // Retrying runs the setup again, which shows the enable prompt again
                            // if Bluetooth is still off.
                            dialog, which ->
                            initBluetoothDropdown()
                            dialog.dismiss()
                        },
                        "CANCEL",
                        {
                            dialog, which->
                            dialog.dismiss()
                            handlerAlert.setToast("Bluetooth is not turned on.")
                        }
                    )
                    dialog.show(fm, "Dialog Generic")
                }
            }
        }

        //re-initializes the printer list after returning from the permission request
        permissionRequestLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ){
            initBluetoothDropdown()
        }

        // The printer dropdown is set up first, but the other two are filled even if it returns
        // early for a missing permission.
        initBluetoothDropdown()
        initPaperSizeDropdown()
        initDocumentPrintingDropdown()

        return view
    }

    /**
     * Needs the permission and an enabled adapter before it lists devices; otherwise it asks for
     * whichever is missing, and a result launcher calls this method again.
     */
    private fun initBluetoothDropdown(){
        val permissions = ArrayList<String>()
        // From Android 12 (API 31), BLUETOOTH_CONNECT is needed to read bonded devices; older
        // versions check BLUETOOTH.
        permissions.add(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){ android.Manifest.permission.BLUETOOTH_CONNECT }
            else { android.Manifest.permission.BLUETOOTH }
        )
        //check bluetooth permissions
        if(!handlerPermission.checkPermissions(permissions)){
            // Requests the permission with PERMISSION_REQUEST_CODE and stops here, so no Bluetooth
            // calls are made without it.
            handlerPermission.grantPermissions(permissions, PERMISSION_REQUEST_CODE)
            return
        }

        //check bluetooth is turned on
        bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        val bluetoothAdapter = bluetoothManager.adapter
        if(bluetoothAdapter != null){
            if(!bluetoothAdapter.isEnabled) {
                val bluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                bluetoothRequestLauncher.launch(bluetoothIntent)
            } else {
                val bluetoothSet = bluetoothAdapter.bondedDevices
                val bluetoothList = ArrayList(bluetoothSet.map{ bluetoothDevice ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        if(bluetoothDevice.alias == null){
                            bluetoothDevice.name
                        } else {
                            bluetoothDevice.alias!!
                        }
                    } else {
                        bluetoothDevice.name
                    }
                })

                printerSelectionDropdown.setDropdownList(bluetoothList)
                // The dropdown's current text is saved under "printer", so the stored value is a
                // display name, not a device address.
                printerSelectionDropdown.setOnItemClickListener { adapterView, view, i, l ->
                    activity.writeToPreference("printer", printerSelectionDropdown.text)
                }
            }
            // Runs whether or not the list was filled, so the saved printer still shows while
            // Bluetooth is off.
            printerSelectionDropdown.setText(activity.getFromPreference("printer"))
        } else {
            handlerAlert.setToast("Bluetooth Error - Bluetooth Not Found")
        }
    }

    private fun initPaperSizeDropdown(){
        printerPaperSizeDropdown.setDropdownList(arrayListOf("58MM", "80MM"))
        // Shows the saved size; the text is not checked against the two options.
        printerPaperSizeDropdown.setText(activity.getFromPreference("paper_size"))
        printerPaperSizeDropdown.setOnItemClickListener { adapterView, view, i, l ->
            activity.writeToPreference("paper_size", printerPaperSizeDropdown.text)
        }
    }

    private fun initDocumentPrintingDropdown(){
        // Sales and return printing use separate keys, "document_printing" and
        // "return_document_printing", so each is set on its own.
        salesDocumentPrintingDropdown.setDropdownList(arrayListOf("YES", "NO"))
        salesDocumentPrintingDropdown.setText(activity.getFromPreference("document_printing"))
        salesDocumentPrintingDropdown.setOnItemClickListener { adapterView, view, i, l ->
            activity.writeToPreference("document_printing", salesDocumentPrintingDropdown.text)
        }

        returnDocumentPrintingDropdown.setDropdownList(arrayListOf("YES", "NO"))
        returnDocumentPrintingDropdown.setText(activity.getFromPreference("return_document_printing"))
        returnDocumentPrintingDropdown.setOnItemClickListener { adapterView, view, i, l ->
            activity.writeToPreference("return_document_printing", returnDocumentPrintingDropdown.text)
        }
    }

    companion object {
        /**
         * Passed with the permission request.
         */
        const val PERMISSION_REQUEST_CODE = 10
        const val TAG = "Settings"
    }
}
