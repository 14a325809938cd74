/*
 * Shows stock items in a list that can be filtered by text. The full list lives in dataset, which
 * is also handed to the base adapter, and the rows currently shown live in datasetCopy. Rows bind
 * from datasetCopy, and the filter rebuilds datasetCopy from dataset and then tells the owning
 * fragment whether anything is left to show. When an item's balance list is still null, binding
 * shows a loading state and asks the fragment to fetch the balances on an IO coroutine, then
 * redraws that row on the UI thread. The fragment is cast to FragmentStockItemList and the parent
 * context to BaseActivity, so both must be those types.
 */
package com.priretor.salesapp.modules.stock_item.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.stock_item.fragments.FragmentStockItemList
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.progressindicator.CircularProgressIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StockItemRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<StockItem> = arrayListOf(), private val callback: ((stockItem: StockItem) -> Unit)) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    companion object {
        private val VIEW_ID = R.layout.list_stock_item
    }

    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Starts as a separate copy, so adding to it leaves dataset unchanged; addStockItems therefore
     * has to update both lists.
     */
    private var datasetCopy: ArrayList<StockItem> = ArrayList(dataset)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Binding reads ctx and activity, which are set here on the first view holder created; the
        // cast fails if the parent's context is not a BaseActivity.
        ctx = parent.context
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount(): Int {
        // Counts the filtered list, not dataset, so positions line up with datasetCopy in
        // bindViewHolder.
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // An empty constraint restores a copy of the whole list; otherwise matching
                // ignores case across code, scan code and name, so "ab" keeps an item whose code
                // is "XAB1".
                val filteredList: ArrayList<StockItem> = if (charString.isEmpty()) {
                    ArrayList(dataset)
                } else {
                    val filteredList = arrayListOf<StockItem>()
                    for (stockItem in dataset) {
                        if (stockItem.code.contains(charString, true) || stockItem.scanCode.contains(charString, true) || stockItem.name.contains(charString, true))
                            filteredList.add(stockItem)
                    }

                    filteredList
                }

                return FilterResults().apply { values = filteredList }
            }

            override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // Replaces the shown rows with the filter result and reports an empty result to
                // the fragment before the list is redrawn.
                datasetCopy = results?.values as ArrayList<StockItem>
                (fragment as FragmentStockItemList).setNoItem(itemCount == 0)

                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val stockItem = datasetCopy[position]

        holder.apply {
            codeText.text = stockItem.code
            qrText.text = stockItem.scanCode
            nameText.text = stockItem.name

            // Stays empty when a price is set, but it is only read by the toast listener, which is
            // attached only when no price is set.
            var pricingErrorText = String()
            val isPricingSet = if (stockItem.unitPrice.isEmpty()) {
                pricingErrorText = "No Pricing"

                unitPriceText.setTextColor(ContextCompat.getColor(ctx, R.color.error))
                unitPriceText.text = pricingErrorText

                false
            } else {
                unitPriceText.setTextColor(ContextCompat.getColor(ctx, R.color.primary))
                unitPriceText.text = "${stockItem.unitPrice}/${stockItem.uom.code}"

                true
            }

            // Items without a price can still be picked in the return order activity; anywhere
            // else, clicking one shows the "No Pricing" toast instead of calling the callback.
            if (isPricingSet || activity is ActivityDocumentReturnOrder)
                itemView.setOnClickListener { callback.invoke(stockItem) }
            else
                itemView.setOnClickListener { activity.handlerAlert.setToast(pricingErrorText)}

            // A null list means the balances have not been loaded yet, while an empty list means
            // they were loaded and none exist.
            stockItem.stockBalanceList.run {
                if (this != null) {
                    balanceProgress.visibility = View.GONE

                    if (this.isNotEmpty()) {
                        balanceTitle.setTextColor(ContextCompat.getColor(ctx, R.color.primary))
                        // Each quantity is converted with toInt before the values are summed.
                        balanceTitle.text = "Available Balance: ${this.sumOf { it.quantity.toInt() }} EA"
                        nameText.setTextColor(ContextCompat.getColor(ctx, R.color.black))
                    } else {
                        balanceTitle.setTextColor(ContextCompat.getColor(ctx, R.color.error))
                        balanceTitle.text = "No Stock Balance"
                        nameText.setTextColor(ContextCompat.getColor(ctx, R.color.error))
                    }
                } else {
                    balanceProgress.visibility = View.VISIBLE

                    balanceTitle.setTextColor(ContextCompat.getColor(ctx, R.color.primary))
                    balanceTitle.text = "Loading Balance"
                    // The callback stores the result on the item, so the next bind of this item
                    // takes the loaded branch and does not fetch again; the row is redrawn on the
                    // UI thread using the position captured at bind time.
                    fragment.lifecycleScope.launch(Dispatchers.IO) { (fragment as FragmentStockItemList).retrieveStockBalance(stockItem) { stockBalanceList ->
                        stockItem.stockBalanceList = stockBalanceList
                        activity.runOnUiThread { notifyItemChanged(position) }
                    } }
                }
            }
        }

    }

    /**
     * Emptying the displayed list together with the base list means a sync replaces the items
     * instead of showing them twice.
     */
    override fun clearList() {
        // The displayed list is emptied along with the base list, so a sync replaces the items
        // instead of showing them twice.
        datasetCopy = ArrayList()
        super.clearList()
    }

    /**
     * Appends to both the shown list and the full list so the two stay in step.
     */
    fun addStockItems(list: ArrayList<StockItem>) {
        datasetCopy.addAll(list)
        addItems(list)
    }

    /**
     * Looks up each row view once so that binding only sets text, colour and visibility.
     */
    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val codeText: TextView = view.findViewById(R.id.code)
        val qrText: TextView = view.findViewById(R.id.qr)
        val nameText: TextView = view.findViewById(R.id.name)
        val unitPriceText: TextView = view.findViewById(R.id.unit_price)
        val balanceTitle: TextView = view.findViewById(R.id.balance_title)
        val balanceProgress: CircularProgressIndicator = view.findViewById(R.id.balance_progress)
    }
}
