/*
 * Shows a bottom sheet that lists draft-order documents and returns the one the user picks. The
 * constructor's callback receives the chosen Document, and the sheet then closes itself.
 * onCreateDialog does all the setup in one pass: it inflates the layout, schedules the list
 * fragment into fragment_container, and pins the sheet expanded and non-draggable. It also wires
 * the cancel button, the hidden state and the back press to dismiss(). onStart re-applies the
 * expanded state each time the fragment starts.
 */
package com.priretor.salesapp.modules.sales_order.modal

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.modules.draft_order.fragments.FragmentDocumentListDraftOrder
import com.priretor.salesapp.profiles.Document
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class ModalDraft(private val callback: (Document) -> Unit): BottomSheetDialogFragment() {

    private lateinit var bottomSheet: BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<FrameLayout>
    private lateinit var onBackPressedCallback: OnBackPressedCallback

    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    private lateinit var cancelButton: MaterialButton

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bottomSheet = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        ctx = requireContext()
        activity = requireActivity() as BaseActivity
        val contentView = layoutInflater.inflate(R.layout.modal_draft, null, false)

        // The list fragment only ever gets this wrapper, so a pick forwards the Document to the
        // caller first and then closes the sheet.
        val callbackDismiss: (Document) -> Unit = { document ->
            callback(document)
            dismiss()
        }
        // commit() only schedules the transaction, so the list fragment is attached after this
        // method finishes, once setContentView has put fragment_container into the dialog.
        childFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, FragmentDocumentListDraftOrder(callbackDismiss), tag)
            addToBackStack(null)
            commit()
        }

        cancelButton = contentView.findViewById(R.id.cancel_button)

        bottomSheet.setContentView(contentView)
        // Back and outside taps no longer close the sheet through the dialog itself, so closing
        // goes through the dismiss() calls wired below.
        bottomSheet.setCancelable(false)
        bottomSheet.setCanceledOnTouchOutside(false)

        behavior = bottomSheet.behavior
        behavior.isDraggable = false
        behavior.isHideable = false
        behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
        // This is a cap in raw pixels, not dp; for example, a 2400 px tall display gives a maximum
        // sheet height of 2350 px.
        behavior.maxHeight = ctx.resources.displayMetrics.heightPixels - 50
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // isHideable is false, so reaching this state is not expected; if it does happen,
                // the fragment is dismissed instead of leaving an invisible dialog.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        cancelButton.setOnClickListener {
            dismiss()
        }

        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the sheet while it is expanded. In any other state, the callback
                // disables itself before re-dispatching, so the press reaches the next handler
                // instead of returning here.
                if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    dismiss()
                } else {
                    isEnabled = false
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        // Registered with this fragment as lifecycle owner, so the callback only applies while the
        // fragment is started and is dropped when it is destroyed.
        activity.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        return bottomSheet
    }

    override fun onStart() {
        super.onStart()
        // Restores the expanded state whenever the dialog becomes visible again.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    companion object {
        const val TAG = "Modal Draft"
    }

}
