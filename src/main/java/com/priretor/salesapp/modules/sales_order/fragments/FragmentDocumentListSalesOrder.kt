/*
 * Shows sales order documents for a date range as a two-column grid grouped under customer
 * headers, with a text filter, a range picker and a button that starts a new document.
 * onCreateView binds the views, builds the adapter and sets the default range from the start of
 * this month to today. onResume and the picker's confirm handler both clear the adapter and call
 * populateList. populateList fetches orders through the hosting BaseActivity, groups them by
 * delivery name, flattens them with convertListToData, adds them to the adapter and shows or hides
 * the empty panel. The adapter receives this fragment when it is built, and openDocument and
 * setNoItem are public.
 */
package com.priretor.salesapp.modules.sales_order.fragments

import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.util.Pair
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.activities.BaseActivity
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.sales_order.adapters.DocumentRecyclerViewAdapterSalesOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.DocumentDataItem
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * documentType sets the floating button's label and is the only extra sent when starting a new
 * document.
 */
class FragmentDocumentListSalesOrder(private val documentType: DocumentType) : BaseFragment() {
    // The fragment manager rebuilds the fragment through this one after recreation; the main screen lists only sales orders here.
    constructor() : this(DocumentType.SALES_ORDER)
    private lateinit var filterRangeText: TextView
    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var fab: ExtendedFloatingActionButton
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapterSalesOrder

    /**
     * Range bounds are kept as dd/MM/yyyy text formatted by dateSdf, and populateList converts
     * them back to yyyy-MM-dd for the query.
     */
    private lateinit var startDate: String
    private lateinit var endDate: String
    private lateinit var dateSdf: SimpleDateFormat

    /**
     * An empty list is given to the adapter when it is built, and later rows go through the
     * adapter's addItem and clearList.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated with no parent, so layout parameters from the container are not
        // applied to its root.
        val fragmentView = inflater.inflate(R.layout.fragment_search_listing, null)

        filterRangeText = fragmentView.findViewById(R.id.filter_range)
        searchText = fragmentView.findViewById(R.id.search)
        calendarButton = fragmentView.findViewById(R.id.calendar_button)
        recyclerView = fragmentView.findViewById(R.id.recycler_view)
        noItemFrame = fragmentView.findViewById(R.id.no_item_frame)
        noItemText = fragmentView.findViewById(R.id.no_item_text)
        fab = fragmentView.findViewById(R.id.check_in_button)

        // The adapter is assigned a few lines below, which works because this lambda only reads it
        // when the text changes, after onCreateView has finished.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        documentList = arrayListOf()
        recyclerViewAdapter = DocumentRecyclerViewAdapterSalesOrder(this, documentList)
        // There are two columns, where a header takes a full row (span 2) and each document takes
        // one cell, so documents sit in pairs under their customer's header.
        recyclerView.layoutManager = GridLayoutManager(ctx, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (recyclerViewAdapter.getItemViewType(position)) {
                        DocumentRecyclerViewAdapterSalesOrder.TYPE_HEADER -> 2
                        DocumentRecyclerViewAdapterSalesOrder.TYPE_ITEM -> 1
                        else -> -1
                    }
                }
            }
        }
        recyclerView.adapter = recyclerViewAdapter

        fab.visibility = View.VISIBLE
        fab.text = "New ${documentType.camelCaseValue}"
        fab.setOnClickListener {
            // Unlike openDocument, no document or customer extra is passed here.
            startActivity(Intent(ctx, ActivityDocumentSalesOrder::class.java).apply {
                putExtra("documentType", documentType)
            })
        }

        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // The default range runs from the first day of the current month to today, e.g. on the
        // 17th it covers days 1 to 17, and both ends come from the picker's UTC millisecond
        // helpers.
        startDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.thisMonthInUtcMilliseconds()))
        endDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.todayInUtcMilliseconds()))

        calendarButton.setOnClickListener {
            // Days after today cannot be selected.
            val constraintsBuilderRange = CalendarConstraints.Builder()
                .setValidator(DateValidatorPointBackward.now())
                .build()

            val datePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select Date Range")
                    .setSelection(
                        Pair(
                            MaterialDatePicker.thisMonthInUtcMilliseconds(),
                            MaterialDatePicker.todayInUtcMilliseconds()
                        )
                    )
                    .setTheme(R.style.ThemeOverlay_App_Calendar)
                    .setCalendarConstraints(constraintsBuilderRange)
                    .build()

            // dateRange holds the picked start and end as UTC milliseconds, and each end goes
            // through handlerDateTime before being formatted.
            datePicker.addOnPositiveButtonClickListener { dateRange ->
                val startDateObj = handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(dateRange.first))
                val endDateObj = handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(dateRange.second))

                startDate = dateSdf.format(startDateObj)
                endDate = dateSdf.format(endDateObj)

                filterRangeText.text = "[ $startDate - $endDate ]"
                filterRangeText.visibility = View.VISIBLE

                // The rows are cleared first so the new range does not append to the old results,
                // and loading stays on until populateList's callback runs.
                recyclerViewAdapter.clearList()

                (activity as BaseActivity).loading(true)
                populateList {
                    (activity as BaseActivity).loading(false)
                }
            }

            datePicker.show(fm, "calendar")
        }
        calendarButton.visibility = View.VISIBLE

        return fragmentView
    }

    fun setNoItem(noItem: Boolean, message: String = "") {
        // An empty message falls back to "No Item".
        noItemText.text = message.ifEmpty { "No Item" }

        // The slide is registered on the frame's parent before the visibility change below, so
        // showing or hiding the panel animates from the bottom over 100 ms.
        Slide(Gravity.BOTTOM).apply {
            duration = 100
            addTarget(noItemFrame)
            TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, this)
        }
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Flattens the map into one header followed by that customer's documents, in map order, e.g.
     * {A:[d1,d2], B:[d3]} gives [Header A, d1, d2, Header B, d3]. An empty map yields an empty
     * list, and a customer with an empty list still gets a header.
     */
    private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()

        // Iterate through the map entries
        for ((customerName, documentList) in customerMap) {
            // Create a DocumentHeader item with the customer name
            val documentHeader = DocumentDataItem.DocumentHeader(customerName)

            // Add the header to the data list if it doesn't already exist
            if (!dataList.contains(documentHeader)) {
                dataList.add(documentHeader)
            }

            // Iterate through the document list for that customer
            for (document in documentList) {
                // Create a DocumentItem with the document itself
                val documentItem = DocumentDataItem.DocumentItem(document)

                // Add the document item to the data list
                dataList.add(documentItem)
            }
        }

        return dataList
    }

    override fun onResume() {
        super.onResume()

        // This runs every time the screen resumes, including on return from the document screen,
        // so the list is cleared and fetched again each time.
        recyclerViewAdapter.clearList()

        (activity as BaseActivity).loading(true)
        populateList {
            (activity as BaseActivity).loading(false)
        }
    }

    private fun populateList(callback: () -> Unit) {
        // The stored bounds are reordered from day-first to year-first text for the query.
        val queryStartDate = handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd")
        val queryEndDate = handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd")
        // A LinkedHashMap keeps customers in the order in which their first order arrives.
        val customerSet = LinkedHashMap<String, ArrayList<Document>>()

        if(handlerApi.isNetworkConnected()) {
            (activity as BaseActivity).retrieveSalesOrderList(
                queryStartDate,
                queryEndDate,
                ""
            ) { documentList ->

                for (data in documentList) {
                    val customerName = data.customer.nameDeliveryTo
                    // For example, orders arriving for A, B, A give A:[first, third] and
                    // B:[second], with A listed first.
                    if (!customerSet.containsKey(customerName)) // Check if the customer name is not already in the map
                        customerSet[customerName] =
                            ArrayList() // If not present, create a new ArrayList for the customer name
                    customerSet[customerName]!!.add(data) // Add the data to the respective ArrayList for that customer name
                }

                for (data in convertListToData(customerSet)) {
                    recyclerViewAdapter.addItem(data)
                }

                // An empty result shows the panel with the default "No Item" text, and any rows
                // hide it.
                setNoItem(recyclerViewAdapter.itemCount == 0)

                callback()
            }
        } else {
            // When offline the callback is never run, so loading is switched off here directly,
            // and the adapter stays empty because both callers cleared it first.
            setNoItem(true, "No Internet Connection")
            (activity as BaseActivity).loading(false)
        }
    }

    /**
     * The full document is fetched by id before opening, so the next screen gets the fetched copy
     * rather than the list row. The duplicate extra is added only when isDuplicate is true.
     */
    fun openDocument(document: Document, isDuplicate: Boolean = false) {
        (activity as BaseActivity).loading(true)
        (activity as BaseActivity).retrieveSalesOrderDetails(document.id) { updatedDoc ->

            (activity as BaseActivity).startActivity(Intent(ctx, ActivityDocumentSalesOrder::class.java).apply {
                putExtra("document", updatedDoc)
                // The type and customer are taken from the fetched document, not from the one
                // passed in.
                putExtra("documentType", updatedDoc.documentType)
                putExtra("customer", updatedDoc.customer)
                if (isDuplicate) putExtra("duplicate", true)
            })
            (activity as BaseActivity).loading(false)
        }
    }
}
