/*
 * Shows customers in a RecyclerView and narrows the list by a typed query. The list passed in is
 * never changed. getFilter builds a matching subset off the UI thread, and publishResults swaps it
 * into datasetCopy, which getItemCount and bindViewHolder read. publishResults then tells the
 * hosting fragment whether the result is empty. Tapping a card either hands the customer to a
 * search fragment's callback or opens the customer screen.
 */
package com.priretor.salesapp.modules.customer.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.main.fragments.FragmentSearch
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomer
import com.priretor.salesapp.modules.route.fragments.FragmentRoute
import com.priretor.salesapp.profiles.Customer
import com.google.android.material.card.MaterialCardView

class CustomerRecyclerViewAdapter(private val fragment: BaseFragment, private val dataset: ArrayList<Customer>):
    BaseRecyclerViewAdapter<Customer>(dataset) {
    companion object {
        private val VIEW_ID = R.layout.list_customer
    }

    /**
     * Both are set in onCreateViewHolder from the parent's context, and the cast there throws if
     * the list is not hosted in a BaseActivity. bindViewHolder uses ctx, which works because
     * RecyclerView always creates a holder before it binds one.
     */
    private lateinit var activity: BaseActivity
    private lateinit var ctx: Context
    /**
     * Holds the rows currently shown. It starts as the same list object as dataset, so an
     * unfiltered adapter shows every customer. Filtering replaces this reference and never edits
     * dataset.
     */
    private var datasetCopy: ArrayList<Customer> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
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
                // An empty query returns dataset itself, not a copy, which restores the full list.
                // Otherwise rows are tested in order, so matches keep their original order.
                val filtered = if (search.isEmpty()) dataset else {
                    val resultList = ArrayList<Customer>()

                    // Match on delivery name or customer code, case-insensitively
                    for (row in dataset) {
                        // For the query "ab", a customer with code "AB12" matches because both
                        // sides are lowercased, even if the delivery name has no "ab". A row that
                        // matches on both fields is still added only once.
                        if (row.nameDeliveryTo.lowercase().contains(search.lowercase())
                            || row.code.lowercase().contains(search.lowercase())
                        ) {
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
                // This must come before setNoItem below, because itemCount reads datasetCopy. In
                // the other order the fragment would be told whether the previous list was empty.
                datasetCopy = results?.values as ArrayList<Customer>

                // Only these three fragment types are told whether the result is empty. Any other
                // host just sees the list redraw.
                when {
                    fragment is FragmentCustomer -> {
                        fragment.setNoItem(itemCount == 0)
                    }

                    fragment is FragmentSearch<*> -> {
                        fragment.setNoItem(itemCount == 0)
                    }

                    fragment is FragmentRoute -> {
                        fragment.setNoItem(itemCount == 0)
                    }
                }

                // The whole list is redrawn, because the new subset can differ from the old one at
                // any position.
                notifyDataSetChanged()
            }
        }
    }

    private fun bindViewHolder(holder: ViewHolder, position: Int) {
        val customer = datasetCopy[position]

        holder.codeText.text = customer.code
        holder.nameText.text = customer.nameDeliveryTo
        holder.contactText.text = customer.telephone
        holder.addressText.text = customer.addressDeliveryTo

        // Both branches set the color and the visibility because a recycled holder keeps whatever
        // the previous row left there. Without this, a blocked customer bound earlier would tint a
        // later unblocked one.
        if (customer.creditBlocked) {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.error_200))
            holder.statusText.visibility = View.VISIBLE
        } else {
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.white))
            holder.statusText.visibility = View.GONE
        }

        holder.cardView.setOnClickListener {
            // A search fragment receives the tapped customer through its callback. Every other
            // host opens ActivityCustomer with the customer under the "customer" extra key.
            when (fragment) {
                is FragmentSearch<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    (fragment as FragmentSearch<Customer>).callback(customer)
                }

                else -> {
                    val intent = Intent(ctx, ActivityCustomer::class.java)
                    intent.putExtra("customer", customer)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Each child view is looked up once per inflated row, so binding only assigns text, colors and
     * visibility.
     */
    class ViewHolder(view: View): BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val statusText: TextView = view.findViewById(R.id.status)
        val codeText: TextView = view.findViewById(R.id.code)
        val nameText: TextView = view.findViewById(R.id.name)
        val contactText: TextView = view.findViewById(R.id.contact)
        val addressText: TextView = view.findViewById(R.id.address)
    }
}
