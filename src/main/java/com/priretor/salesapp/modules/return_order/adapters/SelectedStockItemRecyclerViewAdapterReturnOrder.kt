/*
 * Shows the stock items picked for a return-order document as cards in a RecyclerView, and lets
 * the user filter them by name. The adapter draws from datasetCopy, which starts as the same list
 * object as dataset, and publishResults swaps it for each filter result. onCreateViewHolder stores
 * the context and host activity, and binding then reads them, so the host must be an
 * ActivityDocumentReturnOrder. A tap opens the item through the activity's launcher. A long press
 * asks for confirmation and then has the fragment delete the item.
 */
package com.priretor.salesapp.modules.return_order.adapters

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
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.return_order.fragments.FragmentStockItemsReturnOrder
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.card.MaterialCardView

import java.util.Locale

class SelectedStockItemRecyclerViewAdapterReturnOrder (
    private var fragment: FragmentStockItemsReturnOrder,
    private var dataset: ArrayList<StockItem>
) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    // Use a dataset copy for when filter is used and avoid modifying
    // the base list
    private var datasetCopy = dataset
    /**
     * Set in onCreateViewHolder, which RecyclerView always calls before binding, so bindViewHolder
     * and dpToPx can rely on it.
     */
    private lateinit var ctx: Context
    /**
     * Holds the same object as ctx, cast to BaseActivity; bindViewHolder casts it again to
     * ActivityDocumentReturnOrder to read the document and launcher.
     */
    private lateinit var activity: BaseActivity

    companion object {
        private val VIEW_ID = R.layout.list_selected_stock_item
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val batchText: TextView = view.findViewById(R.id.batch)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val quantityText: TextView = view.findViewById(R.id.quantity)
        val totalAmountText: TextView = view.findViewById(R.id.total_amount)
    }

    // Inflates the component view to fill the recycler view
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.ctx = parent.context
        // The cast throws ClassCastException if the parent's context is not a BaseActivity.
        this.activity = this.ctx as BaseActivity
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val listItem = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(listItem)
    }

    // Binds the stock item to the component view through its view holder
    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    // The number of items to display
    override fun getItemCount(): Int {
        // Counts the filtered list, not dataset, so positions during binding index into
        // datasetCopy.
        return this.datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                // An empty search gives dataset itself; the filter never adds to or removes from
                // dataset, and only publishResults (UI thread) assigns datasetCopy.
                val filtered = if (search.isEmpty()) {
                    this@SelectedStockItemRecyclerViewAdapterReturnOrder.dataset
                }
                else {
                    val resultList: ArrayList<StockItem>  = arrayListOf()
                    for (row in this@SelectedStockItemRecyclerViewAdapterReturnOrder.dataset) {
                        // Both sides are lowercased with Locale.ROOT, so the match ignores case: a
                        // search of "SO" matches a name like "Soap", and the search text may
                        // appear anywhere in the name.
                        if (row.name.lowercase(Locale.ROOT).contains(search.lowercase(Locale.ROOT))) {
                            resultList.add(row)
                        }
                    }
                    resultList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs on the UI thread, so replacing the displayed list here does not race with
                // binding.
                this@SelectedStockItemRecyclerViewAdapterReturnOrder.datasetCopy = results?.values as ArrayList<StockItem>
                // The fragment is told whether the filtered list is empty, using the newly
                // assigned list's size.
                this@SelectedStockItemRecyclerViewAdapterReturnOrder.fragment.setNoItem(
                    this@SelectedStockItemRecyclerViewAdapterReturnOrder.itemCount == 0
                )
                this@SelectedStockItemRecyclerViewAdapterReturnOrder.notifyDataSetChanged()
            }
        }
    }

    // Binds the stock item data to the component view through its view holder
    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = this.datasetCopy[position]
        // Draft state sets the first card's top margin and is also passed to the stock item
        // screen.
        val isDraft = (activity as ActivityDocumentReturnOrder).document.isDraft

        // Margins are given in dp and converted to pixels. At density 2, the first card of a draft
        // gets 200px on top, other cards get 20px, and the last card gets 40px below it.
        holder.cardView.layoutParams = (holder.cardView.layoutParams as RecyclerView.LayoutParams).apply {
            setMargins(
                dpToPx(20),
                if (position == 0 && isDraft) dpToPx(100) else dpToPx(10),
                dpToPx(20),
                if (position == itemCount - 1) dpToPx(20) else dpToPx(10)
            )
        }

        holder.codeText.text = stockItem.code
        holder.nameText.text = stockItem.name
        holder.batchText.text = stockItem.batch
        // Joins the unit price and the unit-of-measure code with a slash, as in price/code.
        holder.unitPriceText.text = "${stockItem.unitPrice}/${stockItem.uom.code}"
        holder.quantityText.text = stockItem.quantity
        holder.totalAmountText.text = stockItem.totalAmount

        holder.cardView.setOnClickListener {
            val intent = Intent(this.ctx, ActivityStockItem::class.java)
            intent.putExtra("stockItem", stockItem)
            intent.putExtra("documentType", ((activity as ActivityDocumentReturnOrder).documentType))
            intent.putExtra("position", position)
            // The stock item, document type, adapter position and draft flag travel as extras; the
            // result returns through the activity's launcher.
            intent.putExtra("isDraft", (activity as ActivityDocumentReturnOrder).document.isDraft)
            (activity as ActivityDocumentReturnOrder).activityLauncher.launch(intent)
        }

        holder.cardView.setOnLongClickListener {
            DialogGeneric(
                "Warning",
                "${stockItem.code}\nAre you sure you want to delete this stock item?",
                "YES",
                { dialog, _ ->
                    this@SelectedStockItemRecyclerViewAdapterReturnOrder.fragment.deleteStockItem(position)
                    // The dialog is dismissed only after the fragment has been asked to delete the
                    // item at this position.
                    dialog.dismiss()
                },
                "NO"
            ).show(this@SelectedStockItemRecyclerViewAdapterReturnOrder.fragment.fm, "Dialog Generic")
            // Returning true consumes the long press, so the tap listener does not also fire.
            true
        }
    }

    private fun dpToPx(value: Int) : Int {
        // applyDimension returns a float, and toInt drops the fraction, so 10dp at density 1.5
        // becomes 15px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), ctx.resources.displayMetrics).toInt()
    }

    fun setPreview() {
        // Rebinds only the first card, whose top margin is the one that depends on the document's
        // draft state.
        notifyItemChanged(0)
    }
}
