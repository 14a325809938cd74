/*
 * Shows draft-order documents grouped under customer headers in a two-column grid, where headers
 * fill a whole row and documents take one column each. The adapter keeps the full list in dataset
 * but shows datasetCopy, which the filter swaps out; item count, view types and binding all read
 * datasetCopy. Tapping a document card passes it to whichever of two fragment types hosts the
 * adapter. A long press offers deletion, after which that fragment reloads its list. The grid
 * needs getLayoutManager so that span sizes follow the view types.
 */
package com.priretor.salesapp.modules.draft_order.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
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
import com.priretor.salesapp.modules.draft_order.fragments.FragmentDocumentListDraftOrder
import com.priretor.salesapp.profiles.DocumentDataItem
import com.google.android.material.card.MaterialCardView

/**
 * The fragment must be a FragmentDocumentListDraftOrder or a FragmentCustomerDocument for taps,
 * deletes and the empty-state flag to do anything; any other fragment gets no reaction.
 */
class DocumentRecyclerViewAdapterDraftOrder(var fragment: BaseFragment, private val dataset: ArrayList<DocumentDataItem>) :
    BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1

        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_document_item
    }

    /**
     * Set only in onCreateViewHolder, which runs before any binding, so the click and long-click
     * handlers can rely on it.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the same list object as dataset, so everything is shown until a filter result
     * replaces it.
     */
    private var datasetCopy: ArrayList<DocumentDataItem> = dataset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        ctx = parent.context
        // The parent's context must be a BaseActivity, or this cast throws ClassCastException.
        activity = ctx as BaseActivity
        val view = when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(ctx).inflate(HEADER_VIEW_ID, parent, false))
            TYPE_ITEM -> ViewHolder(LayoutInflater.from(ctx).inflate(ITEM_VIEW_ID, parent, false))
            else -> throw ClassCastException("Unknown viewType $viewType")
        }
        return view
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // This cast holds because getItemViewType picked the holder type from the same
                // position.
                val item = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = item.customerName
            }
            is ViewHolder -> {
                val item = (datasetCopy[position] as DocumentDataItem.DocumentItem).document
                holder.documentNumber.text = item.number
                holder.documentDate.text = item.date
                // INVISIBLE rather than GONE keeps the label's space, so cards keep the same
                // layout whether or not they are drafts.
                holder.draftText.visibility = if (item.isDraft) View.VISIBLE else View.INVISIBLE
                holder.cardView.setOnClickListener {
                    if (fragment is FragmentDocumentListDraftOrder) {
                        (fragment as FragmentDocumentListDraftOrder).run {
                            // With a populateCallback set, a tap fills the draft through
                            // populateDraft instead of opening the document.
                            if (populateCallback != null) populateDraft(item)
                            else openDocument(item)
                        }
                    } else if (fragment is FragmentCustomerDocument) (fragment as FragmentCustomerDocument).openDocument(DocumentType.DRAFT_ORDER, item)
                }
                holder.cardView.setOnLongClickListener {
                    val popup = PopupMenu(ctx, holder.cardView)
                    popup.menuInflater.inflate(R.menu.document_item_menu, popup.menu)
                    // The shared document menu offers duplication, which is hidden here; the !!
                    // throws if the menu has no duplicate item.
                    popup.menu.findItem(R.id.duplicate)!!.apply {
                        isVisible = false
                    }
                    popup.setOnMenuItemClickListener { menuItem: MenuItem ->
                        if (menuItem.itemId == R.id.delete) {
                            // Once the draft is deleted, the host fragment reloads its list so the
                            // removed card disappears.
                            activity.deleteDraft(item.id) {
                                if (fragment is FragmentDocumentListDraftOrder) {
                                    (fragment as FragmentDocumentListDraftOrder).retrieveList()
                                } else if (fragment is FragmentCustomerDocument) {
                                    (fragment as FragmentCustomerDocument).retrieveList()
                                }
                            }
                        }
                        // Returning true marks every menu click as handled, including items other
                        // than delete.
                        true
                    }
                    popup.show()
                    // Consuming the long press keeps the ordinary click listener from also firing.
                    true
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val customerNameText: TextView = view.findViewById(R.id.customer_name)
    }

    class ViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        val cardView: MaterialCardView = view.findViewById(R.id.card_view)
        val draftText: TextView = view.findViewById(R.id.draft_text)
        val documentNumber: TextView = view.findViewById(R.id.document_number)
        val documentDate: TextView = view.findViewById(R.id.document_date)
    }

    override fun getItemViewType(position: Int): Int {
        val item = datasetCopy[position]
        // The when has no else branch, so these two subtypes are the only possible rows.
        return when (item) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val search = constraint.toString()
                val resultList: ArrayList<DocumentDataItem>
                // An empty search returns the full dataset object itself, not a copy.
                if (search.isEmpty()) {
                    resultList = dataset
                } else {
                    resultList = ArrayList()
                    for (row in dataset) {
                        // Matching is a case-insensitive substring test, so the search "ab"
                        // matches the header "ABC Store" and the document number "XAB-12".
                        if(when (row) {
                                is DocumentDataItem.DocumentHeader -> row.customerName.lowercase().contains(search.lowercase())
                                is DocumentDataItem.DocumentItem -> row.document.number.lowercase().contains(search.lowercase())
                            }
                        ) {
                            // The !in check skips a document that a matching header already added.
                            if (row is DocumentDataItem.DocumentItem && row !in resultList) {
                                // A matching document brings its customer header along, unless that header is already in the results
                                if (dataset.find { it is DocumentDataItem.DocumentHeader} != null
                                    && resultList.find { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.nameDeliveryTo } == null) {
                                    resultList.add(dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.customer.nameDeliveryTo })
                                }
                                resultList.add(row)
                            } else if (row is DocumentDataItem.DocumentHeader) {
                                // A matching header brings all documents of that customer along
                                resultList.add(row)
                                // Documents belong to a header when customer.nameDeliveryTo equals
                                // the header's customerName exactly, so both names must be spelled
                                // the same for grouping to work.
                                val items = dataset.filterIsInstance<DocumentDataItem.DocumentItem>().filter { it.document.customer.nameDeliveryTo == row.customerName }
                                resultList.addAll(items)
                            }
                        }
                    }
                }
                var filterResults = FilterResults()
                filterResults.values = resultList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The displayed list is replaced as a whole, and the host fragment's empty-state
                // view is set from whether the filtered list has any rows.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as? FragmentDocumentListDraftOrder)?.setNoItem(itemCount == 0)
                    ?: (fragment as? FragmentCustomerDocument)?.setNoItem(itemCount == 0)
                // The whole list has changed, so the entire view is refreshed rather than single
                // items.
                notifyDataSetChanged()
            }

        }
    }

    /**
     * The grid has two spans, so a header takes a full row and each document half of one. For
     * example, header, doc, doc, doc lays out as the header on its own row, then two documents
     * side by side, then one document alone.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        return GridLayoutManager(ctx, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (getItemViewType(position)) {
                        TYPE_HEADER -> 2
                        TYPE_ITEM -> 1
                        else -> -1
                    }
                }
            }
        }
    }
}
