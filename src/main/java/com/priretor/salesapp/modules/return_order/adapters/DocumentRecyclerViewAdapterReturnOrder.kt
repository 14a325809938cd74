/*
 * Shows return-order documents in a two-column grid, with each group led by a customer header that
 * spans both columns, and filters that list by text. The constructor's dataset stays whole, while
 * datasetCopy holds what is shown. getItemCount, getItemViewType and onBindViewHolder all read
 * datasetCopy, and the filter's publishResults replaces it. Taps, long-press menu choices and the
 * empty-state flag go to the host fragment, which is treated as either
 * FragmentDocumentListReturnOrder or FragmentCustomerDocument. onCreateViewHolder caches the
 * context that the long-press popups later use.
 */
package com.priretor.salesapp.modules.return_order.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomerDocument
import com.priretor.salesapp.modules.return_order.fragments.FragmentDocumentListReturnOrder
import com.priretor.salesapp.profiles.DocumentDataItem
import com.google.android.material.card.MaterialCardView

class DocumentRecyclerViewAdapterReturnOrder(private var fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>) :
    BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    companion object {
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_document_item
        const val TYPE_HEADER: Int = 0
        const val TYPE_ITEM: Int = 1
    }

    /**
     * Starts as the same list object as dataset, not a copy, so until a filter publishes results
     * both names refer to one list.
     */
    private var datasetCopy: ArrayList<DocumentDataItem> = dataset
    /**
     * Assigned in onCreateViewHolder, so the popup in onBindViewHolder can rely on it because
     * RecyclerView creates a holder before binding it.
     */
    private lateinit var ctx: Context
    private var activity: BaseActivity? = null

    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val draftText: TextView = view.findViewById(R.id.draft_text)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        // The cast throws ClassCastException when the inflating context is not a BaseActivity.
        activity = ctx as BaseActivity
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false))
            TYPE_ITEM -> ViewHolder(LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false))
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // This cast holds because getItemViewType chose the holder type from this same
                // element's subtype.
                val item = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = item.customerName
            }
            is ViewHolder -> {
                val item = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
                holder.documentNumber.text = item.number
                holder.documentDate.text = item.date
                // INVISIBLE rather than GONE keeps the label's space, so draft and non-draft cards
                // keep the same layout.
                holder.draftText.visibility = if (item.isDraft) View.VISIBLE else View.INVISIBLE
                holder.cardView.setOnClickListener {
                    // A host that is neither of these two fragments gets no action on tap.
                    if (fragment is FragmentDocumentListReturnOrder) {
                        (fragment as FragmentDocumentListReturnOrder).openDocument(item)
                    } else if (fragment is FragmentCustomerDocument) {
                        (fragment as FragmentCustomerDocument).openDocument(DocumentType.RETURN_ORDER, item)
                    }
                }
                holder.cardView.setOnLongClickListener {
                    PopupMenu(ctx, holder.cardView).run {
                        menuInflater.inflate(R.menu.document_item_menu, menu)
                        // Delete is offered only for drafts, and the !! throws if the menu
                        // resource lacks that item.
                        menu.findItem(R.id.delete)!!.setVisible(item.isDraft)
                        setOnMenuItemClickListener {
                            when (it.itemId) {
                                // Only duplicate is handled here, by either host fragment.
                                R.id.duplicate -> if (fragment is FragmentDocumentListReturnOrder) (fragment as FragmentDocumentListReturnOrder).openDocument(item, true)
                                    else (fragment as FragmentCustomerDocument).openDocument(DocumentType.RETURN_ORDER, item, true)
                            }
                            // Returning true marks every menu click as handled, including items
                            // with no branch above.
                            true
                        }
                        show()
                    }

                    // Returning true consumes the long press, so the card's click listener does
                    // not also fire.
                    true
                }
            }
        }
    }

    override fun getItemCount() = datasetCopy.size

    override fun getItemViewType(position: Int): Int {
        // The when needs no else branch, which makes these two the only subtypes the compiler
        // accepts for DocumentDataItem.
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()
                val isSearch = search.isNotEmpty()
                // An empty search shows the full dataset itself
                val filter = when (isSearch) {
                    true -> ArrayList<DocumentDataItem>()
                    false -> dataset
                }

                if (isSearch) {
                    dataset.run {
                        for (row in this) {
                            // Headers match on customer name and items match on document number,
                            // both as a case-insensitive substring; for example, "b1" matches
                            // number B17.
                            val isMatch = when (row) {
                                is DocumentDataItem.DocumentHeader -> row.customerName.lowercase().contains(search.lowercase())
                                is DocumentDataItem.DocumentItem -> row.document.number.lowercase().contains(search.lowercase())
                            }

                            // Example: for dataset [Header Bob, B1, B2] and search "b2", only B2
                            // matches, so Header Bob is added and then B2, giving [Header Bob,
                            // B2].
                            if (isMatch) {
                                // Add the header if children is filtered
                                if (row is DocumentDataItem.DocumentItem && row !in filter) {
                                    // Only checks that the dataset has some header. Without any
                                    // header, the matched item is added with no header.
                                    val header = dataset.find { h -> h is DocumentDataItem.DocumentHeader }

                                    header?.run {
                                        val isDuplicate =
                                            filter.find { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.nameDeliveryTo }
                                        if (isDuplicate == null) {
                                            filter.add(
                                                dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.nameDeliveryTo }
                                            )
                                        }
                                    }

                                    filter.add(row)
                                } else if (row is DocumentDataItem.DocumentHeader) {
                                    filter.add(row)
                                    // A matching header brings in all of that customer's items in
                                    // dataset order, even items whose numbers do not match.
                                    filter.addAll(dataset.filter { it is DocumentDataItem.DocumentItem && it.document.customer.nameDeliveryTo == row.customerName })
                                }
                            }
                        }
                    }
                }

                val filterResults = FilterResults()
                filterResults.values = filter
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // For an empty search this puts dataset itself back as the shown list.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                // itemCount already reads the new datasetCopy, so the empty-state flag matches the
                // filtered result. Any host other than the list fragment is cast to
                // FragmentCustomerDocument.
                if (fragment is FragmentDocumentListReturnOrder) (fragment as FragmentDocumentListReturnOrder).setNoItem(itemCount == 0)
                else (fragment as FragmentCustomerDocument).setNoItem(itemCount == 0)
                // The whole list object was replaced, so every row is redrawn.
                notifyDataSetChanged()
            }
        }
    }

    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val manager = GridLayoutManager(ctx, 2)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (getItemViewType(position)) {
                    // A header takes both columns and so fills its own row. Items take one column
                    // each, two per row.
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }

        return manager
    }
}
