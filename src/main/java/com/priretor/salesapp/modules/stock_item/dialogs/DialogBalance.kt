/*
 * Shows a stock-balance picker as a dropdown, plus an optional typed quantity, and reports the
 * result through one of two callbacks. onCreateDialog builds the view and fills a label-to-balance
 * map whose keys become the dropdown entries. onStart then replaces the positive button's click
 * handler so that Confirm only closes the dialog once the input is valid. Typing a quantity
 * disables the dropdown and routes Confirm to quantityCallback. Picking an entry disables the
 * quantity field and routes Confirm to callback with the mapped balance.
 */
package com.priretor.salesapp.modules.stock_item.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.priretor.salesapp.R
import com.priretor.salesapp.profiles.StockBalance
import com.priretor.salesapp.views.MaterialDropdown
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogBalance(
    private val balanceList: ArrayList<StockBalance>,
    private val callback: (StockBalance) -> Unit,
    private val quantityCallback: ((String) -> Unit)
) : DialogFragment() {
    // The fragment manager rebuilds the dialog through this one after recreation; onCreateDialog then closes it.
    constructor() : this(ArrayList(), {}, {})

    private lateinit var hostActivity: Activity
    private lateinit var ctx: Context

    private lateinit var stockBalanceDropdown: MaterialDropdown
    private lateinit var quantityLayout: LinearLayout
    private lateinit var quantityText: MaterialEditText

    /**
     * Set by the quantity text watcher; it alone decides which callback Confirm uses in onStart.
     */
    private var isQuantity = false

    /**
     * Keys are the exact dropdown labels and are used again in onStart to look the balance back
     * up. Insertion order follows balanceList. Two balances with the same batch and quantity give
     * the same label, so the later one replaces the earlier.
     */
    private var stockBalanceMap = LinkedHashMap<String, StockBalance>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A copy rebuilt after recreation has lost what it was given, so it closes instead of showing.
        if (savedInstanceState != null) dismiss()
        ctx = requireContext()
        hostActivity = requireActivity()

        val view = hostActivity.layoutInflater.inflate(R.layout.dialog_stock_balance, null)

        val dialogBuilder = MaterialAlertDialogBuilder(ctx, R.style.ThemeOverlay_App_AlertDialog).apply {
            this.setTitle("Stock Balance")
        }
        stockBalanceDropdown = view.findViewById(R.id.stock_balance)
        quantityLayout = view.findViewById(R.id.quantity_layout)
        quantityText = view.findViewById(R.id.quantity)

        // Clearing the text re-enables the dropdown and sends Confirm back to the dropdown path.
        quantityText.doOnTextChange { text, start, before, count ->
            stockBalanceDropdown.setEnable(text.toString().isEmpty())
            isQuantity = text.toString().isNotEmpty()
        }

        balanceList.forEach {
            // For example, a balance with an empty batch and quantity 5 gets the label "Batch
            // [----------] | Qty [5 EA]".
            val batch = if (it.batch.isEmpty()) "----------" else it.batch
            stockBalanceMap["Batch [${batch}] | Qty [${it.quantity} EA]"] = it
        }

        if (balanceList.isNotEmpty()) {
            // The quantity field is shown only when at least one balance has a non-blank batch.
            val any = balanceList.find { it.batch.isNotBlank() }
            quantityLayout.visibility = if (any == null) View.GONE else View.VISIBLE
        } else {
            quantityLayout.visibility = View.GONE
            // A placeholder entry mapped to an empty StockBalance keeps the dropdown selectable;
            // confirming it passes that empty balance to callback.
            stockBalanceMap["No Stock Balance"] = StockBalance()
        }
        stockBalanceDropdown.setDropdownList(ArrayList(stockBalanceMap.keys))
        stockBalanceDropdown.setOnItemClickListener { parent, view, position, id ->
            quantityText.setEnable(false)
        }

        // The listener is left null here because onStart sets its own, which does not close the
        // dialog automatically.
        dialogBuilder.setPositiveButton("Confirm", null)
        dialogBuilder.setNegativeButton("Cancel") { dialog, which -> dialog.dismiss() }

        dialogBuilder.setView(view)

        return dialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()
        // The buttons only exist once the dialog is shown, which is why the handler is attached
        // here rather than in onCreateDialog.
        val dialog = super.getDialog() as AlertDialog
        //Ensure Outside Touch does not dismiss the dialog
        dialog.setCanceledOnTouchOutside(false)

        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        //Override to avoid closing dialog when no quantity or stock balance is entered.
        button.setOnClickListener {

            if (isQuantity) {
                if (!quantityText.text.isBlank()) {
                    dialog.dismiss()
                    // The callback receives the raw text, unparsed.
                    quantityCallback(quantityText.text)
                } else {
                    quantityText.setError("Please enter a quantity")
                }
            } else {
                if (stockBalanceDropdown.text.isNotEmpty()) {
                    dialog.dismiss()
                    // Looks up the balance by the label currently shown in the dropdown.
                    val stockBalance = stockBalanceMap[stockBalanceDropdown.text]!!
                    callback(stockBalance)
                } else {
                    stockBalanceDropdown.setError("Please select a stock balance")
                }
            }
        }
    }

    companion object {
        const val TAG: String = "Dialog Balance"
    }
}
