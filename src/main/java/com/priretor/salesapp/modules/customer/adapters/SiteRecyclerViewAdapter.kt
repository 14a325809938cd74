/*
 * Lists sites in a RecyclerView and filters them by name. getFilter computes matches from the
 * unchanged dataset, and publishResults points datasetCopy at them. getItemCount and
 * bindViewHolder then read datasetCopy. Rows respond to taps only when the adapter is hosted by a
 * search fragment, which receives the tapped site through its callback.
 */
package com.priretor.salesapp.modules.customer.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.profiles.Site
import com.google.android.material.card.MaterialCardView

class SiteRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Site>):
    BaseRecyclerViewAdapter<Site>(dataset) {
    companion object {
        private val VIEW_ID = R.layout.list_site
    }

    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Starts as the same list as dataset, and each published filter result replaces this
     * reference. As a result, dataset keeps every site.
     */
    private var datasetCopy: ArrayList<Site> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        // The context is captured here because bindViewHolder has no other source for it. The cast
        // throws if the parent context is not a BaseActivity.
        activity = ctx as BaseActivity
        val view = LayoutInflater.from(ctx).inflate(VIEW_ID, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        bindViewHolder(holder as ViewHolder, position)
    }

    override fun getItemCount() = datasetCopy.count()

    override fun getFilter(): Filter {
        return object: Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                // An empty query hands back dataset itself, which shows every site again. Matching
                // compares the lowercased name and query, so "north" matches a site named "North
                // Depot". Code and address are not searched.
                val filtered = if (search.isEmpty()) dataset else {
                    val resultList = ArrayList<Site>()

                    for (row in dataset) {
                        if (row.name.lowercase().contains(search.lowercase())) {
                            resultList.add(row)
                        }
                    }

                    resultList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered

                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs on the UI thread after filtering. The cast matches the ArrayList that
                // performFiltering stored in values.
                datasetCopy = results?.values as ArrayList<Site>
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val site = datasetCopy[position]

        holder.codeText.text = site.code
        holder.nameText.text = site.name
        holder.addressText.text = site.address

        // The fragment is fixed for the adapter's whole life, so either every row gets a listener
        // or none does. Outside a search fragment, tapping a site does nothing.
        if (fragment is FragmentSearch<*>) {
            holder.cardView.setOnClickListener {
                @Suppress("UNCHECKED_CAST")
                (fragment as FragmentSearch<Site>).callback(site)
            }
        }
    }

    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }
}
