/*
 * Shows a document number as text and as a QR code in a Material alert dialog with a single Close
 * button. onCreateDialog inflates the layout and binds the two views into lateinit fields.
 * onStart, which runs once the dialog exists, fills them from the constructor argument. Encoding
 * therefore happens again each time the fragment restarts, and a failure shows a toast and closes
 * the dialog.
 */
package com.priretor.salesapp.main.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerAlert
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.journeyapps.barcodescanner.BarcodeEncoder

class DialogQRCode(private val documentNo: String) : DialogFragment() {
    // The fragment manager rebuilds the dialog through this one after recreation; onCreateDialog then closes it.
    constructor() : this("")

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var qrCodeImage: ImageView
    private lateinit var documentNumberText: TextView

    /**
     * Only builds the dialog and binds the views; onStart reads these fields, so they must be set
     * here first.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A copy rebuilt after recreation has lost what it was given, so it closes instead of showing.
        if (savedInstanceState != null) dismiss()
        ctx = requireContext()
        activity = requireActivity()
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_qr_code, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)

        documentNumberText = view.findViewById(R.id.document_number)
        qrCodeImage = view.findViewById(R.id.qr_code)

        // Close only dismisses; the dialog returns no result to anyone.
        dialogBuilder.setPositiveButton("Close") { dialog, _ ->
            dialog.dismiss()
        }

        dialogBuilder.setView(view)
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        // An outside touch no longer closes the dialog; Close and back still do.
        dialog.setCanceledOnTouchOutside(false)
        documentNumberText.text = documentNo

        val writer = MultiFormatWriter()

        try {
            val matrix: BitMatrix =
                writer.encode(documentNo, BarcodeFormat.QR_CODE, 400, 400)
            val encoder = BarcodeEncoder()
            val bitmap: Bitmap = encoder.createBitmap(matrix)
            qrCodeImage.setImageBitmap(bitmap)
        } catch (e: Exception) {
            HandlerAlert(ctx, activity).setToast("QR Code Generation Error")
            e.printStackTrace()
            dialog.dismiss()
        }
    }

    companion object {
        const val TAG = "Dialog QR Code"
    }

}
