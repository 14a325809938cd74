/*
 * Shows each StockBalance of a batch list as one row with its batch and its quantity followed by
 * EA. onCreateViewHolder inflates each row and keeps the parent's context, cast to BaseActivity.
 * The bindViewHolder extension then fills the row from dataset at that position. The filter
 * ignores the search text and republishes dataset as it is, so filtering only redraws the list.
 */
package com.priretor.salesapp.modules.view_balance.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.profiles.StockBalance

class StockBalanceBatchItemRecyclerViewAdapter(
    private var dataset: ArrayList<StockBalance> = ArrayList()
) : BaseRecyclerViewAdapter<StockBalance>(dataset) {

    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity

    companion object {
        private val VIEW_ID = R.layout.list_stock_balance_batch_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // The cast requires the list to be hosted in a BaseActivity; any other context throws
        // ClassCastException here.
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        viewHolder.bindViewHolder(position)
    }

    override fun getItemCount(): Int {
        // The count comes from the same dataset that bindViewHolder indexes, so every bound
        // position is within range.
        return dataset.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // No filtering is applied; the full dataset is always published
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                filterResults.values = dataset
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                dataset = results?.values as ArrayList<StockBalance>
                notifyDataSetChanged()
            }
        }
    }

    private fun ViewHolder.bindViewHolder(position: Int) {
        let {
            val stockBalance = dataset[position]
            // A batch with no characters shows as a dash instead of a blank cell.
            batchText.text = stockBalance.batch.ifEmpty { "-" }
            // The quantity is printed with its own toString and followed by EA, so a quantity of 5
            // shows as "5 EA".
            quantityText.text = "${stockBalance.quantity} EA"
        }
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val batchText: TextView = view.findViewById(R.id.batch)
        val quantityText: TextView = view.findViewById(R.id.quantity)
    }

}
