/*
 * Asks whether a document should be saved as a draft or uploaded, using a Material alert dialog
 * with Draft, Upload and Cancel buttons. The caller supplies the Draft and Upload click listeners,
 * plus a callback for when the dialog goes away. onCreateDialog wires the buttons and onStart
 * blocks closing by an outside touch. onDismiss forwards every dismissal to the caller, whichever
 * button or path caused it.
 */
package com.priretor.salesapp.main.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.priretor.salesapp.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogSaveDocument(
    private val saveDocumentOnClickListener: DialogInterface.OnClickListener,
    private val uploadDocumentCallback: DialogInterface.OnClickListener,
    private val onDismiss: () -> Unit): DialogFragment() {
    // The fragment manager rebuilds the dialog through this one after recreation; onCreateDialog then closes it.
    constructor() : this(DialogInterface.OnClickListener { _, _ -> }, DialogInterface.OnClickListener { _, _ -> }, {})

    private lateinit var ctx: Context
    private lateinit var activity: Activity
    private lateinit var contentText: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A copy rebuilt after recreation has lost what it was given, so it closes instead of showing.
        if (savedInstanceState != null) dismiss()
        ctx = requireContext()
        activity = requireActivity()
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_generic, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)
        dialogBuilder.setTitle("Save Document")
        contentText = view.findViewById(R.id.message)
        contentText.text = "Are you sure you want to save document as draft / upload document?"

        // The caller's listeners go straight to the builder, so they receive the dialog and button
        // id, and the dialog still closes after they return.
        dialogBuilder.setNegativeButton("Draft", saveDocumentOnClickListener)
        dialogBuilder.setPositiveButton("Upload", uploadDocumentCallback)
        // Cancel runs no caller code apart from the onDismiss callback.
        dialogBuilder.setNeutralButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        dialogBuilder.setView(view)
        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog as AlertDialog
        dialog.setCanceledOnTouchOutside(false)

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // With no arguments this resolves to the constructor's lambda, not this override. It runs
        // on every dismissal, including the one after recreation, where the lambda is the empty
        // default.
        onDismiss()
    }

    companion object {
        const val TAG = "Dialog Save Document"
    }

}
