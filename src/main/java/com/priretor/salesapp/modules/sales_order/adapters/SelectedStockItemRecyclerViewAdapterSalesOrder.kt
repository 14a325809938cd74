/*
 * Shows the stock items picked for a sales order as a list of cards, with a name filter, a tap
 * that opens the item and a long press that asks to delete it. The full list stays in dataset, and
 * datasetCopy holds the rows on screen. The filter builds a new row list from the full one, and
 * publishResults swaps it in, tells the fragment whether it is empty and redraws. Binding reads
 * datasetCopy by position and takes the draft flag, document type and launcher from the hosting
 * ActivityDocumentSalesOrder.
 */
package com.priretor.salesapp.modules.sales_order.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.sales_order.fragments.FragmentStockItemsSalesOrder
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.card.MaterialCardView


class SelectedStockItemRecyclerViewAdapterSalesOrder(
    private val fragment: FragmentStockItemsSalesOrder,
    private var dataset: ArrayList<StockItem> = ArrayList(),
) : BaseRecyclerViewAdapter<StockItem>(
    dataset = dataset
) {
    /**
     * Starts as the very same list object as dataset, so every item is shown until a filter result
     * is published.
     */
    private var datasetCopy = dataset

    private lateinit var ctx: Context
    /**
     * Cast from the inflating context; binding casts it again to ActivityDocumentSalesOrder for
     * the draft flag, document type and result launcher.
     */
    private lateinit var activity: BaseActivity

    /**
     * Looks up the card and its text views once per inflated row, so binding needs no view
     * lookups.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view){
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val batchText: TextView = view.findViewById(R.id.batch)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Set here because bindViewHolder and dpToPx rely on it, and a holder is always
        // created before it is bound.
        ctx = parent.context
        activity = ctx as BaseActivity
        val inflatedView = LayoutInflater.from(ctx).inflate(
            VIEW_ID,
            parent,
            false
        )
        return ViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        val viewHolder: ViewHolder = holder as ViewHolder
        viewHolder.bindViewHolder(position)
    }

    /**
     * Counts the filtered rows, not the full list, so each position used in binding indexes
     * datasetCopy.
     */
    override fun getItemCount(): Int = datasetCopy.count()

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                // An empty search returns the full list itself, not a copy. Otherwise the match is
                // a case-insensitive substring test on the name, so "ola" keeps "Cola".
                val filtered = if (search.isEmpty())
                    dataset
                else
                    dataset.filterTo(ArrayList()) { stockItem ->
                        stockItem.name.lowercase().contains(search.lowercase())
                    }
                val filterResult = FilterResults()
                filterResult.values = filtered
                return filterResult
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                datasetCopy = filterResults?.values as ArrayList<StockItem>
                // itemCount already reads the newly assigned datasetCopy, so the fragment's empty
                // state matches the result just applied.
                fragment.setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    private fun ViewHolder.bindViewHolder(position: Int) {
        val stockItem = datasetCopy[position]

        val isDraft = (activity as ActivityDocumentSalesOrder).document.isDraft

        // Margins are set on every bind because a recycled card still carries the margins of the
        // row it showed last. The sides get 20dp. The first row of a draft gets 100dp on top and
        // the last row 20dp below, with 10dp otherwise. So a draft with one item gets 100dp above
        // and 20dp below.
        val layoutParams = cardView.layoutParams as RecyclerView.LayoutParams
        layoutParams.setMargins(
            dpToPx(20),
            if (position == 0 && isDraft) dpToPx(100) else dpToPx(10),
            dpToPx(20),
            if (position == itemCount - 1) dpToPx(20) else dpToPx(10)
        )
        cardView.layoutParams = layoutParams

        codeText.text = stockItem.code
        nameText.text = stockItem.name
        batchText.text = stockItem.batch
        // Joins price and unit code, e.g. "12.50" and "PCS" give "12.50/PCS".
        unitPriceText.text = "${stockItem.unitPrice}/${stockItem.uom.code}"
        quantityText.text = stockItem.quantity
        totalAmountText.text = stockItem.totalAmount
        cardView.setOnClickListener {
            // Passes the item, its position in the shown list and the current draft state, and the
            // result comes back through the activity's activityLauncher.
            val intent = Intent(ctx, ActivityStockItem::class.java).apply {
                putExtra("stockItem", stockItem)
                putExtra("documentType", (activity as ActivityDocumentSalesOrder).documentType)
                putExtra("position", position)
                putExtra("isDraft", (activity as ActivityDocumentSalesOrder).document.isDraft)
            }
            (activity as ActivityDocumentSalesOrder).activityLauncher.launch(intent)
        }
        cardView.setOnLongClickListener {
            DialogGeneric(
                title = "Warning",
                contentString = "${stockItem.code}\nAre you sure you want to delete this stock item?",
                positiveButtonText = "YES",
                positiveOnClickListener = { dialog, _ ->
                    fragment.deleteStockItem(position = position)
                    dialog.dismiss()
                },
                negativeButtonText = "NO"
            ).show(
                fragment.fm,
                "Dialog Generic"
            )
            // Returning true consumes the long press, so the tap handler does not also fire.
            true
        }
    }

    /**
     * Scales by the screen density and truncates, e.g. 20dp at density 1.5 gives 30px.
     */
    private fun dpToPx(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            ctx.resources.displayMetrics
        ).toInt()
    }

    fun setPreview(){
        // Rebinds only row 0, the one row whose top margin depends on the draft flag.
        notifyItemChanged(0)
    }

    companion object {
        private val VIEW_ID  = R.layout.list_selected_stock_item
    }
}
