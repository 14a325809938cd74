/*
 * Shows sales and return order documents as a two-column grid of cards under full-width header
 * rows, and lets the user open, duplicate or delete them. getItemViewType tells onCreateViewHolder
 * which layout to inflate for each entry. onBindViewHolder then fills the row and wires tap and
 * long-press actions, which either start the document activity or delete a draft's rows from
 * SQLite. getFilter builds a reduced list from the full dataset and swaps it into datasetCopy, and
 * every bind, count and type lookup reads from that list. onCreateViewHolder must run before any
 * click handler fires, since it sets the ctx and activity those handlers use.
 */
package com.priretor.salesapp.modules.draft.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.handlers.HandlerAlert
import com.priretor.salesapp.handlers.HandlerSQLite
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.dialogs.DialogGeneric
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.fragments.FragmentCustomerDocument
import com.priretor.salesapp.modules.draft.fragments.FragmentDocumentList
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.profiles.DocumentDataItem
import com.google.android.material.card.MaterialCardView

/**
 * The fragment decides what a tap does and which list reloads after a delete; only
 * FragmentCustomerDocument and FragmentDocumentList get that behaviour, and a tap from any other
 * fragment does nothing.
 */
class DocumentRecyclerViewAdapter(
    private var fragment: BaseFragment,
    private val dataset: ArrayList<DocumentDataItem>,
) :
    BaseRecyclerViewAdapter<DocumentDataItem>(dataset) {

    /**
     * Assigned in onCreateViewHolder from the parent view, so reading it before the first holder
     * is created throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var activity: BaseActivity
    /**
     * Starts as the very same list object as dataset, so until a filter result is published the
     * adapter shows the full dataset.
     */
    private var datasetCopy: ArrayList<DocumentDataItem> = dataset

    class HeaderViewHolder(view: View) : BaseRecyclerViewAdapter.ViewHolder(view) {
        /**
         * For header rows the customerName field carries the group label that the filter compares
         * with a document type's camelCaseValue.
         */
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
        // Requires the hosting context to be a BaseActivity; any other context fails this cast
        // with ClassCastException.
        activity = ctx as BaseActivity

        // getItemViewType returns only TYPE_HEADER or TYPE_ITEM, one per DocumentDataItem subtype.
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
            else -> {
                throw ClassCastException("Unknown viewType $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // The cast holds because getItemViewType chose the header holder for this same
                // position in datasetCopy.
                val currentItem = datasetCopy[position] as DocumentDataItem.DocumentHeader
                holder.customerNameText.text = currentItem.customerName
            }
            is ViewHolder -> {
                val currentItem = datasetCopy[position] as DocumentDataItem.DocumentItem
                val document = currentItem.document

                holder.documentNumber.text = document.number
                holder.documentDate.text = document.date
                // INVISIBLE keeps the label's space reserved, so draft and non-draft cards lay out
                // the same.
                holder.draftText.visibility =
                    if (document.isDraft) View.VISIBLE else View.INVISIBLE

                val tableName: String
                val itemTableName: String
                val activityClass: Class<*>
                // Any type other than SALES_ORDER is handled as a return order, with the return
                // tables and activity.
                if (document.documentType == DocumentType.SALES_ORDER) {
                    tableName = "sales_order"
                    itemTableName = "sales_order_item"
                    activityClass = ActivityDocumentSalesOrder::class.java
                } else {
                    tableName = "return_order"
                    itemTableName = "return_order_item"
                    activityClass = ActivityDocumentReturnOrder::class.java
                }

                // FragmentCustomerDocument opens the document itself, while FragmentDocumentList
                // starts the activity with the document, its type and its customer as extras.
                holder.cardView.setOnClickListener {
                    if (fragment is FragmentCustomerDocument) {
                        (fragment as FragmentCustomerDocument).viewDocument(
                            document,
                            activityClass
                        )
                    } else if (fragment is FragmentDocumentList) {
                        val intent = Intent(ctx, activityClass)
                        intent.putExtra("document", document)
                        intent.putExtra("documentType", document.documentType)
                        intent.putExtra("customer", document.customer)
                        activity.startActivity(intent)
                    }
                }

                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                holder.cardView.setOnLongClickListener {
                    val popupMenu = PopupMenu(ctx, holder.cardView)
                    popupMenu.menuInflater.inflate(R.menu.document_item_menu, popupMenu.menu)

                    // Only drafts can be deleted
                    val deleteItem = popupMenu.menu.findItem(R.id.delete)
                    deleteItem.isVisible = document.isDraft
                    popupMenu.setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.delete -> {
                                // The delete runs only inside this listener, which the dialog
                                // calls from its YES button; opening the dialog alone removes
                                // nothing.
                                val onClickListener =
                                    DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                                        dialog.dismiss()
                                        activity.loading(true)
                                        // The header row is removed by its number first, then its
                                        // item rows by document_number, from the table pair chosen
                                        // for this document's type.
                                        HandlerSQLite(ctx).deleteData(
                                            arrayOf(document.number),
                                            "number = ?",
                                            tableName
                                        )
                                        HandlerSQLite(ctx).deleteData(
                                            arrayOf(document.number),
                                            "document_number = ?",
                                            itemTableName
                                        )
                                        // The reload tries FragmentDocumentList first and falls
                                        // back to FragmentCustomerDocument through the elvis
                                        // operator.
                                        HandlerAlert(ctx, activity).setToast("Document Successfully Deleted")
                                        (fragment as? FragmentDocumentList)?.refreshList()
                                            ?: (fragment as? FragmentCustomerDocument)?.retrieveList()
                                    }
                                DialogGeneric(
                                    "WARNING",
                                    "Are you sure you want to delete this document?",
                                    "YES",
                                    onClickListener,
                                    "No",
                                ).show(fragment.fm, "Dialog Generic")
                            }
                            // Sends the same extras as a tap plus duplicate set to true, from
                            // either fragment.
                            R.id.duplicate -> {
                                val intent = Intent(ctx, activityClass)
                                intent.putExtra("document", document)
                                intent.putExtra("documentType", document.documentType)
                                intent.putExtra("customer", document.customer)
                                intent.putExtra("duplicate", true)
                                activity.startActivity(intent)
                            }
                        }
                        // Every menu item is reported as handled, including ids with no branch
                        // above.
                        true
                    }
                    popupMenu.show()
                    true
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return datasetCopy.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (datasetCopy[position]) {
            is DocumentDataItem.DocumentHeader -> TYPE_HEADER
            is DocumentDataItem.DocumentItem -> TYPE_ITEM
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null constraint turns into the text "null" here, so it is matched as a query
                // rather than treated as empty.
                val query = constraint.toString()
                val resultList: ArrayList<DocumentDataItem> = if (query.isEmpty()) {
                    // An empty query returns the dataset object itself, so datasetCopy points at
                    // the full list again.
                    dataset
                } else {
                    val tempList = ArrayList<DocumentDataItem>()
                    for (row in dataset) {
                        // Matching is a case-insensitive substring test; for example, query "so-1"
                        // matches number "SO-12" and also "XSO-100".
                        val matches = when (row) {
                            is DocumentDataItem.DocumentHeader -> row.customerName.lowercase()
                            is DocumentDataItem.DocumentItem -> row.document.number.lowercase()
                        }.contains(query.lowercase())

                        // Matched items keep their type header; matched headers keep all their items
                        if (matches) {
                            // The membership check skips an item that an earlier matching header
                            // has already added.
                            if (row is DocumentDataItem.DocumentItem && row !in tempList) {
                                val headerExists =
                                    dataset.any { it is DocumentDataItem.DocumentHeader }
                                if (headerExists) {
                                    // Headers are matched to items by comparing the header's
                                    // text with the document type's camelCaseValue, as the list
                                    // groups them. The header is added only once, just before
                                    // the first matching item of that type.
                                    if (tempList.none { it is DocumentDataItem.DocumentHeader && it.customerName == row.document.documentType.camelCaseValue }) {
                                        tempList.add(dataset.first {
                                            it is DocumentDataItem.DocumentHeader && it.customerName == row.document.documentType.camelCaseValue
                                        })
                                    }
                                }
                                tempList.add(row)
                            } else if (row is DocumentDataItem.DocumentHeader) {
                                // The header goes in before the items it pulls in, so the filtered
                                // list keeps the header-then-items order.
                                tempList.add(row)
                                // A header that matches brings in every item of that type from
                                // the full dataset, whether or not the item's number matches.
                                tempList.addAll(dataset.filter {
                                    it is DocumentDataItem.DocumentItem && it.document.documentType.camelCaseValue == row.customerName
                                })
                            }
                        }
                    }
                    // The result is built only from dataset, never from the current datasetCopy,
                    // so each query starts again from the full list.
                    tempList
                }

                // Only publishResults, on the UI thread, assigns the filtered list to the adapter.
                return FilterResults().apply {
                    values = resultList
                }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The unchecked cast expects the ArrayList that performFiltering placed in values.
                datasetCopy = results?.values as ArrayList<DocumentDataItem>
                (fragment as? FragmentDocumentList)?.setNoItem(itemCount == 0)
                    ?: (fragment as? FragmentCustomerDocument)?.setNoItem(itemCount == 0)
                // The whole list is redrawn because the new list may differ from the old one at
                // any position.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Headers span both columns and items take one each, so every header starts a fresh row. For
     * example, a header followed by three items lays out as a header row, a row of two cards, then
     * a row with one card.
     */
    fun getLayoutManager(ctx: Context): GridLayoutManager {
        val layoutManager = GridLayoutManager(ctx, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the type through this adapter's current datasetCopy, so spans follow the
                // filtered list.
                return when (getItemViewType(position)) {
                    TYPE_HEADER -> 2
                    TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        return layoutManager
    }

    companion object {
        private val HEADER_VIEW_ID = R.layout.list_document_header
        private val ITEM_VIEW_ID = R.layout.list_document_item
        /**
         * These values are what getItemViewType returns and what onCreateViewHolder and
         * getSpanSize switch on.
         */
        const val TYPE_HEADER = 0
        const val TYPE_ITEM = 1
    }
}
