/*
 * Shows the sales and return orders not yet uploaded from the local SQLite store in a two-column
 * grid, grouped under one header per document type, with a search box that filters the adapter.
 * onCreateView binds the views and attaches an empty adapter. onResume and refreshList both clear
 * the adapter, show loading and call populateList. populateList reads the rows, groups them by
 * type and flattens them into header and item entries. It then adds these to the adapter, toggles
 * the empty-state frame and calls its callback to hide loading. documentList is handed to the
 * adapter but never filled here, because entries arrive through addItem.
 */
package com.priretor.salesapp.modules.draft.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.draft.adapters.DocumentRecyclerViewAdapter
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.DocumentDataItem
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

class FragmentDocumentList : BaseFragment() {
    private lateinit var filterRangeText: TextView
    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var fab: ExtendedFloatingActionButton

    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapter
    private lateinit var documentList: ArrayList<DocumentDataItem>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search_listing, null)
        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.check_in_button)
        // The listener only fires on later edits, so the adapter it uses is assigned below before
        // it is ever read.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }
        documentList = ArrayList()
        recyclerViewAdapter = DocumentRecyclerViewAdapter(this, documentList)
        val gridLayoutManager = GridLayoutManager(ctx, 2)
        // With two spans, a header followed by three items lays out as one full-width row, then a
        // row of two items, then a row with one item.
        gridLayoutManager.spanSizeLookup = object :  GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Headers (type 0) span the full row, items (type 1) take one column
                return when (recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapter.TYPE_HEADER -> 2
                    DocumentRecyclerViewAdapter.TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = recyclerViewAdapter
        // The shared listing layout carries a check-in button and a calendar filter, and this
        // screen hides both.
        fab.visibility = View.GONE
        calendarButton.visibility = View.GONE
        return view
    }

    /**
     * Slides the empty-state frame in from the bottom over 100 ms. beginDelayedTransition must run
     * before the visibility change, or the change is not animated.
     */
    fun setNoItem(noItem: Boolean) {
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100 // Set the duration of the transition
        slide.addTarget(noItemFrame) // Optional: Specify the target view
        val rootView: ViewGroup = noItemFrame.parent as ViewGroup
        TransitionManager.beginDelayedTransition(rootView, slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Flattens the ordered map into a header followed by its documents, keeping insertion order.
     * For example, {A: [d1, d2], B: [d3]} becomes [Header A, d1, d2, Header B, d3]. Map keys are
     * unique, so each header is added once.
     */
    private fun convertListToData(documentTypeMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()
        for (documentType in documentTypeMap) {
            val documentHeader = DocumentDataItem.DocumentHeader(documentType.key)
            if (!dataList.contains(documentHeader)) {
                dataList.add(documentHeader)
            }
            for (document in documentType.value) {
                var documentItem = DocumentDataItem.DocumentItem(document)
                dataList.add(documentItem)
            }
        }
        return dataList
    }

    override fun onResume() {
        super.onResume()
        // Clearing first stops a resume from appending a second copy of every row.
        recyclerViewAdapter.clearList()
        activity.loading(true)
        populateList {
            activity.loading(false)
        }
    }

    /**
     * Runs the same clear, load and hide sequence as onResume, for callers that need a reload
     * without a lifecycle change.
     */
    fun refreshList() {
        recyclerViewAdapter.clearList()
        activity.loading(true)
        populateList {
            activity.loading(false)
        }
    }

    private fun populateList(callback: () -> Unit) {
        // UNION ALL keeps duplicates and needs both tables to yield the same column count in
        // compatible order. The literal document_type column tells each row's source apart.
        val query = "select sales_order.*, 'SALES_ORDER' as 'document_type' from sales_order where upload = 0 " +
                "union all select return_order.*, 'RETURN_ORDER' as 'document_type' from return_order where upload = 0"
        val rows = handlerSQLite.getDataWithQuery(query)
        val documentTypeMap = LinkedHashMap<String, ArrayList<Document>>()
        for (datum in rows) {
            datum["document_type"] = datum["document_type"]!!
            // Records which item table belongs to the row before the row goes to
            // populateFromSQLite.
            datum["item_table_name"] = if (datum["document_type"] == "SALES_ORDER") "sales_order_item" else "return_order_item"
            val document = Document().populateFromSQLite(handlerSQLite, datum)
            // Because the map is a LinkedHashMap, the first type seen in the query result becomes
            // the first header.
            if (!documentTypeMap.containsKey(document.documentType.camelCaseValue)) {
                documentTypeMap[document.documentType.camelCaseValue] = ArrayList<Document>()
            }
            documentTypeMap[document.documentType.camelCaseValue]!!.add(document)
        }
        for (document in convertListToData(documentTypeMap)) {
            recyclerViewAdapter.addItem(document)
        }
        // The empty state is judged on the adapter's count after all entries are added.
        setNoItem(recyclerViewAdapter.itemCount == 0)
        // Runs only after the list is filled, so the loading indicator stays up until then.
        callback()
    }
}
