/*
 * Shows an alert with a title, a message and up to two buttons, all passed to the constructor, in
 * the app's Material alert theme. onCreateDialog inflates the message layout and wires the
 * buttons, and onStart runs once the dialog exists to stop touches outside it from closing it.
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

class DialogGeneric(
    private val title: String,
    private val contentString: String,

    private val positiveButtonText: String,
    private val positiveOnClickListener: DialogInterface.OnClickListener? = null,

    private val negativeButtonText: String? = null,
    private val negativeOnClickListener: DialogInterface.OnClickListener? = null
) : DialogFragment() {
    // The fragment manager rebuilds the dialog through this one after recreation; onCreateDialog then closes it.
    constructor() : this("", "", "")
    /**
     * Set in onCreateDialog, so it can only be read after that has run.
     */
    private lateinit var ctx: Context

    private lateinit var activity: Activity

    private lateinit var contentText: TextView

    companion object {
        const val TAG = "Dialog Generic"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A copy rebuilt after recreation has lost what it was given, so it closes instead of showing.
        if (savedInstanceState != null) dismiss()
        ctx = requireContext()
        activity = requireActivity()
        // No parent is given because setView attaches the inflated layout to the dialog.
        val view = activity.layoutInflater.inflate(R.layout.dialog_generic, null)
        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)

        //views initialization
        dialogBuilder.setTitle(title)
        contentText = view.findViewById(R.id.message)
        contentText.text = contentString

        //handle dialog buttons customisation
        if (positiveOnClickListener != null) {
            dialogBuilder.setPositiveButton(positiveButtonText, positiveOnClickListener)
        } else {
            // Without a listener the button only closes the dialog.
            dialogBuilder.setPositiveButton(positiveButtonText) { dialog, _ ->
                dialog.dismiss()
            }
        }

        // A null or empty label leaves the dialog with the positive button alone.
        if (!negativeButtonText.isNullOrEmpty()) {
            if (negativeOnClickListener != null) {
                dialogBuilder.setNegativeButton(negativeButtonText, negativeOnClickListener)
            } else {
                dialogBuilder.setNegativeButton(negativeButtonText) { dialog, _ ->
                    dialog.dismiss()
                }
            }
        }

        dialogBuilder.setView(view)

        val dialog = dialogBuilder.create()
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The cast holds because MaterialAlertDialogBuilder.create returns an AppCompat
        // AlertDialog.
        val dialog = getDialog() as AlertDialog
        // Only outside touches are blocked; cancelability is left as it is, so the back key can
        // still close the dialog.
        dialog.setCanceledOnTouchOutside(false)
    }
}
