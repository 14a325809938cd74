/*
 * Lists the stock items of the return-order document held by the hosting
 * ActivityDocumentReturnOrder and keeps the list, an empty-state frame and the activity's totals
 * in step. The adapter is built over the same document.stockItems list that the calculateTotal
 * methods sum. Add, edit and delete go through the adapter and then call
 * parentActivity.calculateTotals(). onCreateView must run before any other method, since it sets
 * every lateinit field. The new-item button is shown only while the document is a draft.
 */
package com.priretor.salesapp.modules.return_order.fragments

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
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.return_order.adapters.SelectedStockItemRecyclerViewAdapterReturnOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.math.BigDecimal
import java.math.RoundingMode

class FragmentStockItemsReturnOrder: BaseFragment() {

    companion object {
        const val TAG = "Stock Item(s)"
    }

    private lateinit var parentActivity: ActivityDocumentReturnOrder
    private lateinit var newItemButton: ExtendedFloatingActionButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: SelectedStockItemRecyclerViewAdapterReturnOrder
    private lateinit var noItemFrame: FrameLayout
    private lateinit var document: Document


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View {
        val view = inflater.inflate(R.layout.fragment_stock_items, null)
        newItemButton = view.findViewById(R.id.check_in_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        // The cast throws if the fragment is hosted by any other activity; the document is read
        // once here and reused by every later call.
        parentActivity = activity as ActivityDocumentReturnOrder
        document = parentActivity.document

        val stockItems = document.stockItems
        recyclerViewAdapter = SelectedStockItemRecyclerViewAdapterReturnOrder(this, stockItems)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // The empty-state frame is shown only when the document starts empty; otherwise it keeps
        // the layout's own visibility.
        if(recyclerViewAdapter.itemCount == 0) {
            setNoItem(true)
        }

        newItemButton.setOnClickListener {
            parentActivity.newDocument()
        }

        newItemButton.visibility = if(document.isDraft) View.VISIBLE else View.GONE

        // Totals are requested only after the adapter is in place, so they reflect the document's
        // current items.
        parentActivity.calculateTotals()
        return view
    }

    /**
     * Re-reads isDraft, so the button is hidden once the document stops being a draft, and tells
     * the adapter to switch to preview.
     */
    fun setPreview() {
        newItemButton.visibility = if(document.isDraft) View.VISIBLE else View.GONE
        recyclerViewAdapter.setPreview()
    }

    fun setNoItem(noItem: Boolean) {
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        // The delayed transition must start before the visibility change so that the change slides
        // from the bottom over 100 ms within the frame's parent.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if(noItem) View.VISIBLE else View.GONE
    }

    /**
     * Each value becomes a BigDecimal and the sum is rounded once at the end to two places, half
     * up, so 1.5 and 2.25 give "3.75" and an empty list gives "0.00".
     */
    fun calculateTotalItem(): String {
        var totalItem = BigDecimal.ZERO
        document.stockItems.forEach {
            totalItem = totalItem.add(BigDecimal(it.baseQuantity))
        }
        return totalItem.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun calculateTotalAmount(): String {
        var totalAmount = BigDecimal.ZERO
        document.stockItems.forEach {
            totalAmount = totalAmount.add(BigDecimal(it.totalAmount))
        }
        return totalAmount.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun calculateTotalDiscount(): String {
        var totalDiscount = BigDecimal.ZERO
        document.stockItems.forEach {
            totalDiscount = totalDiscount.add(BigDecimal(it.totalDiscountAmount))
        }
        return totalDiscount.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun calculateTotalTaxAmount(): String {
        var totalTaxAmount = BigDecimal.ZERO
        document.stockItems.forEach {
            totalTaxAmount = totalTaxAmount.add(BigDecimal(it.totalTaxAmount))
        }
        return totalTaxAmount.setScale(2, RoundingMode.HALF_UP).toString()
    }

    fun addStockItem(stockItem: StockItem) {
        // The lookup runs before the item is added, so it finds only earlier entries with the same
        // code; the item is still added and the dialog only warns.
        val duplicates = document.stockItems.firstOrNull {it.code == stockItem.code}

        recyclerViewAdapter.addItem(stockItem)
        setNoItem(false)
        parentActivity.calculateTotals()

        if(duplicates != null) {
            DialogGeneric("Warning", "Multiple entries of [${stockItem.code}] detected", "OK").show(fm, "Dialog Generic")
        }
    }

    fun editStockItem(stockItem: StockItem, position: Int) {
        recyclerViewAdapter.editItem(stockItem, position)
        parentActivity.calculateTotals()
    }

    fun deleteStockItem(position: Int) {
        recyclerViewAdapter.deleteItem(position)
        // Shows the empty-state frame if this removed the last item and hides it otherwise.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        parentActivity.calculateTotals()
    }

}
