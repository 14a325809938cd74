/*
 * Shows sales order documents in a RecyclerView as a two-column grid, where each customer header
 * fills a whole row and each document card takes one column. The adapter reads from datasetCopy,
 * which starts as the full dataset and is later replaced by the search filter's result.
 * getItemViewType picks a layout from the item's subclass, and onBindViewHolder casts the row by
 * holder type. Taps and the duplicate action go to whichever of the two host fragment types was
 * passed in. The search keeps a matching customer together with all of its documents, or a
 * matching document number together with its customer header.
 */
package com.priretor.salesapp.modules.sales_order.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.PopupMenu
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.GridLayoutManager

import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomerDocument
import com.priretor.salesapp.modules.sales_order.fragments.FragmentDocumentListSalesOrder
import com.priretor.salesapp.profiles.DocumentDataItem
import com.google.android.material.card.MaterialCardView

import java.util.ArrayList

class DocumentRecyclerViewAdapterSalesOrder(
    private var fragment: BaseFragment,
    private val dataset: ArrayList<DocumentDataItem>
) : BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {
    /**
     * This starts as the same list reference as dataset. publishResults replaces it, and every
     * bind, count and view-type lookup reads it, so the untouched dataset stays the filter's
     * source.
     */
    private var datasetCopy = dataset
    /**
     * Set in onCreateViewHolder and used later by the long-press popup, so binding relies on at
     * least one view holder having been created.
     */
    private lateinit var ctx: Context
    private var activity: BaseActivity? = null

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1

        @LayoutRes
        private val HEADER_VIEW_ID = R.layout.list_document_header

        @LayoutRes
        private val ITEM_VIEW_ID = R.layout.list_document_item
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerViewAdapter.ViewHolder {
        // The cast to BaseActivity throws ClassCastException if the RecyclerView sits in any other
        // kind of context.
        ctx = parent.context
        activity = ctx as BaseActivity

        // Only 0 and 1 come from getItemViewType; any other value throws.
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(ctx)
                    .inflate(HEADER_VIEW_ID, parent, false)
                HeaderViewHolder(view)
            }

            TYPE_ITEM -> {
                val view = LayoutInflater.from(ctx)
                    .inflate(ITEM_VIEW_ID, parent, false)
                ViewHolder(view)
            }

            else -> throw ClassCastException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // This cast is sound only because getItemViewType read the same datasetCopy
                // position and reported a header.
                val item = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = item.customerName
            }

            is ViewHolder -> {
                val item = datasetCopy[position] as DocumentDataItem.DocumentItem
                val document = item.document
                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date
                // INVISIBLE keeps the label's space in the layout, unlike GONE.
                holder.draftText.visibility = if (document.isDraft) View.VISIBLE else View.INVISIBLE

                // The host fragment decides how a document opens; with any other fragment type the
                // tap does nothing.
                holder.cardView.setOnClickListener {
                    when (fragment) {
                        is FragmentDocumentListSalesOrder -> {
                            (fragment as FragmentDocumentListSalesOrder).openDocument(document)
                        }

                        is FragmentCustomerDocument -> {
                            (fragment as FragmentCustomerDocument).openDocument(
                                DocumentType.SALES_ORDER, document
                            )
                        }
                    }
                }
                holder.cardView.setOnLongClickListener {
                    val popup = PopupMenu(ctx, holder.cardView)
                    popup.menuInflater.inflate(R.menu.document_item_menu, popup.menu)

                    // The !! throws if the menu resource has no delete item. Delete is shown only
                    // for drafts.
                    val delete = popup.menu.findItem(R.id.delete)!!
                    delete.isVisible = document.isDraft

                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            // Duplicate passes true as the extra argument, trying the list
                            // fragment first and falling back to the customer fragment.
                            R.id.duplicate -> (fragment as? FragmentDocumentListSalesOrder)?.openDocument(document, true)
                                ?: (fragment as? FragmentCustomerDocument)?.openDocument(DocumentType.SALES_ORDER, document, true)
                        }
                        // Returning true marks every menu selection as handled.
                        true
                    }

                    popup.show()
                    // Returning true consumes the long press.
                    true
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = datasetCopy[position]

        return when (item) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val search = constraint.toString()

                // An empty search shows the full dataset list itself rather than a copy.
                val filtered = if (search.isEmpty()) {
                    dataset
                } else {
                    val filteredList = ArrayList<DocumentDataItem>()

                    for (item in dataset) {
                        when (item) {
                            is DocumentDataItem.DocumentHeader -> {
                                // This is a case-insensitive substring match. For example, "ac"
                                // matches header "ACME", and then every document whose customer
                                // nameDeliveryTo equals "ACME" is appended in dataset order.
                                if (item.customerName.lowercase().contains(search.lowercase())) {
                                    filteredList.add(item)
                                    // Include all documents of the matching customer
                                    filteredList.addAll(dataset.filter { it is DocumentDataItem.DocumentItem && it.document.customer.nameDeliveryTo == item.customerName })
                                }
                            }

                            is DocumentDataItem.DocumentItem -> {
                                // The `!in` check skips documents already added through their
                                // customer header, so a document whose name and number both match
                                // is listed once.
                                if (item.document.number.lowercase()
                                        .contains(search.lowercase()) && item !in filteredList
                                ) {
                                    // Add the header if it doesn't exist
                                    val header = dataset.find { it is DocumentDataItem.DocumentHeader }
                                    // The header is added once per customer, just before that
                                    // customer's first matching document. For example, "12"
                                    // matching documents 1012 and 1120 of one customer yields that
                                    // header, then 1012, then 1120. The null check only confirms
                                    // that some header exists, and first throws
                                    // NoSuchElementException if no header carries this customer
                                    // name.
                                    if (header != null && filteredList.none { it is DocumentDataItem.DocumentHeader && it.customerName == item.document.customer.nameDeliveryTo }) {
                                        filteredList.add(dataset.first { it is DocumentDataItem.DocumentHeader && it.customerName == item.document.customer.nameDeliveryTo })
                                    }
                                    filteredList.add(item)
                                }
                            }
                        }
                    }

                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filtered

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The displayed list is swapped first, so itemCount already reflects the filter
                // when the host fragment is told whether to show its empty state.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as? FragmentDocumentListSalesOrder)?.setNoItem(itemCount == 0)
                    ?: (fragment as? FragmentCustomerDocument)?.setNoItem(itemCount == 0)
                // The whole list is redrawn because the filtered list may differ anywhere from the
                // old one.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The grid has 2 spans: headers take both spans to fill their row, and documents take one, so
     * cards sit two per row under their customer.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (getItemViewType(position)) {
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        return layoutManager
    }
}
