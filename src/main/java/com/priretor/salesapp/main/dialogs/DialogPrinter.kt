/*
 * Lets the user pick printer settings from four dropdowns: a paired Bluetooth device, the paper
 * size, and whether sales and return documents are printed. onCreateDialog binds the views first,
 * and then each init method fills its dropdowns' choices, shows the value stored under its
 * preference key and writes the new text back whenever an item is picked. Every read and write
 * goes through the hosting activity cast to BaseActivity, so the dialog has to be shown from one
 * or the cast throws.
 */
package com.priretor.salesapp.main.dialogs

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.views.MaterialDropdown
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The adapter is read only for its bonded devices, once, when the dialog is created.
 */
class DialogPrinter(
    private val bluetoothAdapter: BluetoothAdapter
) : DialogFragment() {
    // The fragment manager rebuilds the dialog through this one after recreation.
    constructor() : this(BluetoothAdapter.getDefaultAdapter())
    private lateinit var ctx: Context

    private lateinit var activity: Activity

    private lateinit var printerSelectionDropdown: MaterialDropdown

    private lateinit var printerPaperSizeDropdown: MaterialDropdown

    private lateinit var salesDocumentPrintingDropdown: MaterialDropdown
    private lateinit var returnDocumentPrintingDropdown: MaterialDropdown

    companion object {
        const val TAG = "Dialog Printer"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        ctx = requireContext()
        activity = requireActivity()
        val view = activity.layoutInflater.inflate(R.layout.dialog_printer, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)
        dialogBuilder.setTitle("Printer Settings")

        //views initialization
        printerSelectionDropdown = view.findViewById(R.id.printer_selection)
        printerPaperSizeDropdown = view.findViewById(R.id.printer_paper_size)
        salesDocumentPrintingDropdown = view.findViewById(R.id.sales_document_printing)
        returnDocumentPrintingDropdown = view.findViewById(R.id.return_document_printing)

        //bluetooth printer
        initBluetoothDropdown()
        initPaperSizeDropdown()
        initDocumentPrintingDropdown()

        dialogBuilder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
        }

        // Like OK, CANCEL only dismisses, so choices already written on selection stay saved.
        dialogBuilder.setNegativeButton("CANCEL") { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setView(view)

        val dialog = dialogBuilder.create()
        return dialog
    }

    override fun onStart() {
        super.onStart()
        val dialog = getDialog() as AlertDialog
        // Outside touches no longer close the dialog, but the back key still can.
        dialog.setCanceledOnTouchOutside(false)
    }

    //initialize the bluetooth printer dropdown with the paired devices
    private fun initBluetoothDropdown() {
        // Only devices that are already paired are offered, and no discovery is started here.
        val pairedDeviceSet = bluetoothAdapter.bondedDevices
        val pairedDeviceList = pairedDeviceSet.map { bluetoothDevice ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (bluetoothDevice.alias == null) bluetoothDevice.name else bluetoothDevice.alias!!
            } else {
                bluetoothDevice.name
            }
        } as ArrayList<String>
        printerSelectionDropdown.setDropdownList(pairedDeviceList)
        printerSelectionDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference(
                "printer", printerSelectionDropdown.text
            )
        }
        // The stored name is shown as it is and is not checked against the paired list.
        printerSelectionDropdown.setText((activity as BaseActivity).getFromPreference("printer"))
    }

    private fun initPaperSizeDropdown() {
        // Labels are saved word for word, so this preference holds "58MM" or "80MM".
        printerPaperSizeDropdown.setDropdownList(arrayListOf("58MM", "80MM"))
        printerPaperSizeDropdown.setText((activity as BaseActivity).getFromPreference("paper_size"))
        printerPaperSizeDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference(
                "paper_size",
                printerPaperSizeDropdown.text
            )
        }
    }

    private fun initDocumentPrintingDropdown() {
        salesDocumentPrintingDropdown.setDropdownList(arrayListOf("YES", "NO"))
        // Sales documents use the key "document_printing" and returns use
        // "return_document_printing". Once an item is picked, each holds "YES" or "NO".
        salesDocumentPrintingDropdown.setText((activity as BaseActivity).getFromPreference("document_printing"))
        salesDocumentPrintingDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference(
                "document_printing",
                salesDocumentPrintingDropdown.text
            )
        }
        returnDocumentPrintingDropdown.setDropdownList(arrayListOf("YES", "NO"))
        returnDocumentPrintingDropdown.setText((activity as BaseActivity).getFromPreference("return_document_printing"))
        returnDocumentPrintingDropdown.setOnItemClickListener { _, _, _, _ ->
            (activity as BaseActivity).writeToPreference(
                "return_document_printing",
                returnDocumentPrintingDropdown.text
            )
        }
    }
}
