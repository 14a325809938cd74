/*
 * Lists StockItem rows with code, scan code, name and total stock balance, and passes a tapped
 * item to callback. dataset holds every loaded item, while datasetCopy holds the rows on screen.
 * The filter searches dataset and publishes its matches into datasetCopy, which drives both the
 * item count and binding. A row whose balance list is still null shows a spinner and asks
 * FragmentViewBalance, on an IO coroutine, to fetch the balance; the reply stores the list on the
 * item and redraws that row on the UI thread. clearList and addStockItems change both lists
 * together.
 */
package com.priretor.salesapp.modules.view_balance.adapters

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
import com.priretor.salesapp.modules.view_balance.fragments.FragmentViewBalance
import com.priretor.salesapp.profiles.StockItem
import com.google.android.material.progressindicator.CircularProgressIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StockBalanceItemRecyclerViewAdapter(
    private val fragment: BaseFragment,
    private var dataset: ArrayList<StockItem> = ArrayList(),
    private val callback: (StockItem) -> Unit
) : BaseRecyclerViewAdapter<StockItem>(dataset) {

    internal lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * This is a separate list from dataset, so replacing or changing the shown rows leaves the
     * full set of loaded items intact.
     */
    private var datasetCopy: ArrayList<StockItem> = ArrayList(dataset)

    companion object {
        private val VIEW_ID = R.layout.list_stock_balance_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // The cast requires a BaseActivity host; bindViewHolder later uses activity to post the
        // row refresh to the UI thread.
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        viewHolder.bindViewHolder(position)
    }

    override fun getItemCount(): Int {
        // Only the shown rows are counted, so while a search is active this is the number of
        // matches, not the number of loaded items.
        return datasetCopy.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                // An empty search shows a fresh copy of every loaded item, not a shared reference
                // to dataset.
                val list = if (search.isEmpty()) {
                    ArrayList(dataset)
                } else {
                    val filteredList = ArrayList<StockItem>()
                    dataset.forEach {
                        // This is a case-insensitive substring match on code, scan code or name;
                        // for example, the search "ab" keeps an item whose code is "XAB1" even
                        // when its name lacks "ab".
                        val matches = it.code.contains(search, true) ||
                                it.scanCode.contains(search, true) ||
                                it.name.contains(search, true)
                        if (matches) {
                            filteredList.add(it)
                        }
                    }
                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = list
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The matches become the shown rows, the fragment is told whether none remain, and
                // then the list is redrawn; the fragment must be a FragmentViewBalance.
                datasetCopy = results?.values as ArrayList<StockItem>
                (fragment as FragmentViewBalance).setNoItem(itemCount == 0)
                notifyDataSetChanged()
            }
        }
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val codeText: TextView = view.findViewById(R.id.code)
        val qrText: TextView = view.findViewById(R.id.qr)
        val nameText: TextView = view.findViewById(R.id.name)
        val balanceText: TextView = view.findViewById(R.id.balance)
        val uomText: TextView = view.findViewById(R.id.uom)
        val balanceProgress: CircularProgressIndicator = view.findViewById(R.id.balance_progress)
    }

    private fun ViewHolder.bindViewHolder(position: Int) {
        let {
            val stockItem = datasetCopy[position]
            codeText.text = stockItem.code
            qrText.text = stockItem.scanCode
            nameText.text = stockItem.name

            itemView.setOnClickListener {
                callback(stockItem)
            }

            // Each quantity is converted with toInt before it is added; for example, quantities 2,
            // 3 and 5 give a total of 10.
            var totalBalance = 0
            val primaryColor = ContextCompat.getColor(ctx, R.color.primary)
            val blackColor = ContextCompat.getColor(ctx, R.color.black)
            val errorColor = ContextCompat.getColor(ctx, R.color.error)
            val balanceList = stockItem.stockBalanceList

            // A null list means the balance has not been fetched yet, while an empty list means it
            // was fetched and has no entries.
            if (balanceList != null) {
                balanceText.visibility = View.VISIBLE
                uomText.visibility = View.VISIBLE
                balanceProgress.visibility = View.GONE

                with(balanceText) {
                    balanceList.forEach { totalBalance += it.quantity.toInt() }
                    text = totalBalance.toString()
                }

                // An item with no balance entries shows a total of 0 in the error color on its
                // name, balance and unit; otherwise the balance and unit use the primary color.
                if (balanceList.isEmpty()) {
                    nameText.setTextColor(errorColor)
                    balanceText.setTextColor(errorColor)
                    uomText.setTextColor(errorColor)
                } else {
                    nameText.setTextColor(blackColor)
                    balanceText.setTextColor(primaryColor)
                    uomText.setTextColor(primaryColor)
                }
            } else {
                balanceText.visibility = View.GONE
                uomText.visibility = View.GONE
                balanceProgress.visibility = View.VISIBLE

                // Balance not loaded yet: fetch it in the background, then refresh this row
                fragment.lifecycleScope.launch(Dispatchers.IO) {
                    (fragment as FragmentViewBalance).retrieveStockBalance(stockItem) {
                        stockItem.stockBalanceList = it
                        // The fetch reply can arrive off the main thread, so the redraw is posted
                        // to the UI thread, using the position captured when this row was bound.
                        activity.runOnUiThread {
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        }
    }

    /**
     * The shown list is emptied with dataset, so a Sync does not show the old rows beside the new.
     */
    override fun clearList() {
        datasetCopy = ArrayList()
        super.clearList()
    }

    fun addStockItems(list: ArrayList<StockItem>) {
        // Appended to the shown list as well as passed to addItems; the fragment then filters the
        // shown list again by the search text.
        datasetCopy.addAll(list)
        addItems(list)
    }

}
