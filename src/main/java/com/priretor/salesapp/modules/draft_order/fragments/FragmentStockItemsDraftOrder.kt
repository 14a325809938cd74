package com.priretor.salesapp.modules.draft_order.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.priretor.salesapp.R
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.draft_order.adapters.SelectedStockItemRecyclerViewAdapterDraftOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Fragment to handle [StockItem]s.
 * Handles insertion, editing and deletion of stock.
 */
class FragmentStockItemsDraftOrder : BaseFragment() {
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapterDraftOrder
    private lateinit var noItemFrame: FrameLayout

    private lateinit var document: Document

    private lateinit var parentActivity: ActivityDocumentDraftOrder

    companion object {
        const val TAG = "Stock Item(s)"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_stock_items, null)

        newItemButton = root.findViewById(R.id.check_in_button)
        recyclerView = root.findViewById(R.id.recycler_view)
        noItemFrame = root.findViewById(R.id.no_item_frame)

        // The host activity must be ActivityDocumentDraftOrder; any other host fails this cast,
        // and the document is read from it.
        parentActivity = activity as ActivityDocumentDraftOrder
        document = parentActivity.document

        val stockItems = document.stockItems

        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapterDraftOrder(this, stockItems)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // Displays empty list message if there are no items
        if (recyclerViewAdapter.itemCount == 0) {
            // The empty message is only turned on here; adding and deleting items switch it later.
            setNoItem(true)
        }

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }

        newItemButton.visibility = if (document.isDraft) View.VISIBLE else View.GONE
        // Totals are recalculated as soon as the list is built, before any add, edit or delete.
        parentActivity.calculateTotals()

        return root
    }

    fun setPreview() {
        // Re-applies the draft check from onCreateView so the add button hides once the document
        // stops being a draft.
        newItemButton.visibility = if (document.isDraft) {
            View.VISIBLE
        } else {
            View.GONE
        }

        recyclerViewAdapter.setPreview()
    }


    /**
     * Changes display on empty list.
     *
     * @param noItem Set true to show empty list message
     */
    fun setNoItem(noItem: Boolean) {
        // The transition has to begin before the visibility change below, or the change is applied
        // without the 100 ms slide. Only noItemFrame is animated, and its parent must be a
        // ViewGroup.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, Slide(Gravity.BOTTOM).apply {
            duration = 100
            addTarget(noItemFrame)
        })

        noItemFrame.visibility = if (noItem) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }


    /**
     * Return sum of total items in document based on quantity.
     */
    fun calculateTotalItem(): String {
        var total = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            total += BigDecimal(stockItem.quantity)
        }

        // Rounding is applied once to the sum, not per item, and always gives two decimals: 3
        // becomes "3.00", 3.005 becomes "3.01", and an empty list gives "0.00".
        return total.setScale(2, RoundingMode.HALF_UP).toString()
    }


    /**
     * Return sum of total amount in document based on total amount in stock items.
     */
    fun calculateTotalAmount(): String {
        var total = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            total += BigDecimal(stockItem.totalAmount)
        }

        // Same two-decimal HALF_UP rounding of the whole sum; no items gives "0.00".
        return total.setScale(2, RoundingMode.HALF_UP).toString()
    }


    /**
     * Return sum of total discount in document based on total discount in stock items.
     */
    fun calculateTotalDiscount(): String {
        var total = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            total += BigDecimal(stockItem.totalDiscountAmount)
        }

        return total.setScale(2, RoundingMode.HALF_UP).toString()
    }


    /**
     * Return sum of total tax amount in document based on total tax amount in stock items.
     */
    fun calculateTotalTaxAmount(): String {
        var total = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            total += BigDecimal(stockItem.totalTaxAmount)
        }

        return total.setScale(2, RoundingMode.HALF_UP).toString()
    }


    /**
     * Add item to adapter and recalculate totals.
     *
     * @param stockItem Item to be added.
     */
    fun addStockItem(stockItem: StockItem) {
        // Scan for items added more than once
        val duplicates = document.stockItems.find { it.code == stockItem.code }

        // A duplicate code is still added; the warning only informs, after the item is in the list
        // and totals are recalculated.
        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()

        if (duplicates != null) {
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK")
                .show(fm, "Dialog Generic")
        }
    }


    /**
     * Edits selected item in recycler view.
     *
     * @param stockItem Item to be updated.
     * @param position Position item in list to be updated.
     */
    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }


    /**
     * Removes selected item in recycler view.
     *
     * @param position Position item in list to be removed.
     */
    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)
        // Removing the last item brings the empty message back.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }
}
