package com.priretor.salesapp.handlers

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.priretor.salesapp.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

/**
 * Handle alert toast and snackbar
 */
class HandlerAlert(var ctx: Context, var activity: Activity) {
    fun setToast(textToDisplay: String) {
        val toast = Toast.makeText(ctx, textToDisplay, Toast.LENGTH_SHORT)
        toast.show()
    }

    fun setSnackBar(
        parentView: View,
        textToDisplay: String,
        duration: Int = Snackbar.LENGTH_SHORT,
        anchorView: View? = null,
        action: Pair<String, View.OnClickListener?>? = null
    ): Snackbar {
        val snackBar = Snackbar.make(parentView, textToDisplay, duration)
        snackBar.anchorView = anchorView

        // An action turns the snackbar indefinite, which overrides the duration passed in. The
        // action text uses the error colour.
        if (action != null) {
            snackBar.duration = Snackbar.LENGTH_INDEFINITE
            snackBar.setActionTextColor(ctx.getColor(R.color.error))
            snackBar.setAction(action.first, action.second)
        }

        snackBar.show()
        // Returned so the caller can dismiss it, since an action snackbar stays until dismissed.
        return snackBar
    }

    /**
     * Shows an alert with [title], [message] and one OK button that runs [listener]. Callers may
     * be off the UI thread, so the dialog is built and shown on the main looper.
     */
    fun setAlertDialog(title: String, message: String?, listener: DialogInterface.OnClickListener) {
        Handler(Looper.getMainLooper()).post {
            MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .show()
        }
    }
}
