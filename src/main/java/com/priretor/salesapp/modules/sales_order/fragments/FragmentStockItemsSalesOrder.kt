/*
 * Shows and edits the stock item lines of the sales order held by the parent activity, keeping the
 * document's item list and the adapter's rows in step. onCreateView binds the views, takes the
 * document from ActivityDocumentSalesOrder, loads its items into the adapter and asks the activity
 * to recompute totals. Add, edit and delete change the document list and the adapter at the same
 * position, then call calculateTotals again. The calculateTotal methods each sum one field over
 * every item and return it rounded to two places. onCreateView must run before the other public
 * methods, since they use its lateinit fields.
 */
package com.priretor.salesapp.modules.sales_order.fragments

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
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.sales_order.adapters.SelectedStockItemRecyclerViewAdapterSalesOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.math.BigDecimal
import java.math.RoundingMode

class FragmentStockItemsSalesOrder : BaseFragment() {
    companion object {
        const val TAG = "Stock Item(s)"
    }

    private lateinit var document: Document
    private lateinit var parentActivity: ActivityDocumentSalesOrder
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapterSalesOrder

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)
        newItemButton = view.findViewById(R.id.check_in_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)

        // The cast throws if the fragment is hosted by any other activity, so this fragment only
        // works inside the sales order screen.
        parentActivity = activity as ActivityDocumentSalesOrder
        document = parentActivity.document

        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapterSalesOrder(this)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter
        // When the document has no items, the empty-state frame is shown instead of a blank list.
        recyclerViewAdapter.addItems(document.stockItems)

        if (recyclerViewAdapter.itemCount == 0) {
            setNoItem(true)
        }

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }
        // The add button is only offered for draft documents; setPreview reapplies the same rule
        // later.
        newItemButton.visibility = if (document.isDraft) View.VISIBLE else View.GONE
        parentActivity.calculateTotals()
        return view
    }

    fun populateDocument() {

        // The document is read again because the activity may now hold a different one; the
        // adapter is cleared first so rows are not doubled.
        document = parentActivity.document
        recyclerViewAdapter.clearList()
        recyclerViewAdapter.addItems(document.stockItems)

        setNoItem(recyclerViewAdapter.itemCount == 0)
    }

    fun setPreview() {
        newItemButton.visibility = if (document.isDraft) View.VISIBLE else View.GONE
        recyclerViewAdapter.setPreview()
    }

    fun setNoItem(noItem: Boolean) {
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)

        // Starting the delayed transition on the frame's parent makes the visibility change below
        // animate as a 100 ms slide from the bottom.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun calculateTotalItem(): String {
        var totalItem = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            // Summing in BigDecimal and rounding only at the end, HALF_UP to two places, turns
            // quantities 1.25 and 2.125 into 3.375 and then "3.38".
            totalItem += BigDecimal(stockItem.baseQuantity)
        }
        return totalItem.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun calculateTotalAmount(): String {
        var totalAmount = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            totalAmount += BigDecimal(stockItem.totalAmount)
        }
        return totalAmount.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun calculateTotalDiscount(): String {
        var totalDiscount = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            totalDiscount += BigDecimal(stockItem.totalDiscountAmount)
        }
        return totalDiscount.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun calculateTotalTaxAmount(): String {
        var totalTaxAmount = BigDecimal.ZERO
        for (stockItem in document.stockItems) {
            totalTaxAmount += BigDecimal(stockItem.totalTaxAmount)
        }
        return totalTaxAmount.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun addStockItem(stockItem: StockItem, isAutoAllocate: Boolean) {
        // The duplicate check runs before the item is added, otherwise it would always find the
        // new item itself. A duplicate is still added; only a warning follows.
        val duplicates = document.stockItems.firstOrNull { it.code == stockItem.code }
        recyclerViewAdapter.addItem(stockItem)
        document.stockItems.add(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()

        // Auto-allocated items may share a code without warning the user.
        if (duplicates != null && !isAutoAllocate) {
            val dialog = DialogGeneric(
                "Warning",
                "Multiple entries of [${stockItem.code}] detected",
                "OK"
            )
            dialog.show(fm, "Dialog Generic")
        }
    }

    fun editStockItem(stockItem: StockItem, position: Int) {
        // The position must index the same item in both the document list and the adapter; an
        // out-of-range position throws here.
        document.stockItems[position] = stockItem
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        document.stockItems.removeAt(position)
        recyclerViewAdapter.deleteItem(position)
        // Removing the last item brings back the empty-state frame.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }
}
