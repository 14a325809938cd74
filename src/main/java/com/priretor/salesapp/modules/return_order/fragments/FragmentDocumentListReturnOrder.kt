/*
 * Shows return-order documents in a two-column grid, grouped under customer headers and filtered
 * by a date range and a search box. On each resume the adapter is cleared and populateList runs.
 * populateList turns the stored dd/MM/yyyy range into yyyy-MM-dd, fetches documents through the
 * activity, groups them by delivery name, flattens the groups into header and item entries with
 * convertListToData, and appends them to the adapter. Confirming the date picker replaces the
 * range and repeats the same clear-then-populate steps. openDocument fetches one document's
 * details and opens the return-order screen with them.
 */
package com.priretor.salesapp.modules.return_order.fragments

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
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.return_order.adapters.DocumentRecyclerViewAdapterReturnOrder
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.DocumentDataItem
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/**
 * documentType sets the button label and is the only extra sent when a new document is started.
 */
class FragmentDocumentListReturnOrder(private val documentType: DocumentType) : BaseFragment() {
    // The fragment manager rebuilds the fragment through this one after recreation; the main screen lists only return orders here.
    constructor() : this(DocumentType.RETURN_ORDER)
    private lateinit var filterRangeText: TextView
    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: DocumentRecyclerViewAdapterReturnOrder
    private lateinit var documentList: ArrayList<DocumentDataItem>
    private lateinit var fab: ExtendedFloatingActionButton

    private lateinit var startDate: String
    private lateinit var endDate: String
    private lateinit var dateSdf: SimpleDateFormat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent means the layout root's own layout_ attributes are not
        // applied.
        val view = inflater.inflate(R.layout.fragment_search_listing, null)
        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.check_in_button)

        // The listener reads recyclerViewAdapter only when the text changes, and by then it has
        // been assigned a few lines below.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        // The fragment never adds to this list itself; every entry arrives through the adapter's
        // addItem.
        documentList = ArrayList()

        recyclerViewAdapter = DocumentRecyclerViewAdapterReturnOrder(this, documentList)

        val layoutManager = GridLayoutManager(ctx, 2)
        // Headers (type 0) span the full row, items (type 1) take one column
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (recyclerViewAdapter.getItemViewType(position)) {
                    DocumentRecyclerViewAdapterReturnOrder.TYPE_HEADER -> 2
                    DocumentRecyclerViewAdapterReturnOrder.TYPE_ITEM -> 1
                    else -> -1
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = recyclerViewAdapter

        fab.visibility = View.VISIBLE
        fab.text = "New ${documentType.camelCaseValue}"
        fab.setOnClickListener {
            startActivity(
                Intent(ctx, ActivityDocumentReturnOrder::class.java).apply {
                    // Only the type is passed here, while openDocument also passes the fetched
                    // document and its customer.
                    putExtra("documentType", documentType)
                })
        }

        // The same dd/MM/yyyy pattern is used by populateList to parse these strings back, so the
        // two must stay in step.
        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // The default range runs from the current month's start, as MaterialDatePicker reports it,
        // to today.
        startDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.thisMonthInUtcMilliseconds()))
        endDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.todayInUtcMilliseconds()))
        calendarButton.setOnClickListener {
            // DateValidatorPointBackward.now() disables every day after today, so a range cannot
            // reach into the future.
            val constraintsBuilder = CalendarConstraints.Builder()
                .setValidator(DateValidatorPointBackward.now())
                .build()

            // Each time it opens, the picker preselects the default month-to-today range, not the
            // range last confirmed.
            val dateRangePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Select Date Range")
                    .setSelection(
                        Pair(
                            MaterialDatePicker.thisMonthInUtcMilliseconds(),
                            MaterialDatePicker.todayInUtcMilliseconds()
                        )
                    )
                    .setTheme(R.style.ThemeOverlay_App_Calendar)
                    .setCalendarConstraints(constraintsBuilder)
                    .build()

            dateRangePicker.addOnPositiveButtonClickListener {
                // The range picker hands back a Pair of UTC-day milliseconds, which are turned
                // into Dates before formatting.
                val startTime = handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(it.first!!))
                val endTime = handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(it.second!!))
                startDate = dateSdf.format(startTime)
                endDate = dateSdf.format(endTime)
                filterRangeText.text = "[ $startDate - $endDate ]"
                filterRangeText.visibility = View.VISIBLE
                // addItem appends, so the old entries must be cleared first or the new results
                // would pile onto them.
                recyclerViewAdapter.clearList()

                activity.loading(true)
                populateList {
                    activity.loading(false)
                }
            }
            dateRangePicker.show(fm, "calendar")
        }
        calendarButton.visibility = View.VISIBLE
        return view
    }

    /**
     * An empty message falls back to "No Item", and the frame slides in or out from the bottom
     * over 100 ms.
     */
    fun setNoItem(noItem: Boolean, message: String = "") {
        noItemText.text = message.ifEmpty { "No Item" }
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)

        // The transition has to start before the visibility change so that the change is animated.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * Flattens the groups in map order, e.g. {"A":[d1,d2],"B":[d3]} becomes [Header A, d1, d2,
     * Header B, d3].
     */
    private fun convertListToData(customerMap: LinkedHashMap<String, ArrayList<Document>>): ArrayList<DocumentDataItem> {
        val dataList = ArrayList<DocumentDataItem>()
        for ((customer, documentList) in customerMap) {
            val header = DocumentDataItem.DocumentHeader(customer)
            if (!dataList.contains(header))
                dataList.add(header)
            for (document in documentList) {
                val item = DocumentDataItem.DocumentItem(document)
                dataList.add(item)
            }
        }
        return dataList
    }

    /**
     * Runs on first display and whenever the user comes back from another screen, so documents
     * created or edited there show up on return.
     */
    override fun onResume() {
        super.onResume()
        recyclerViewAdapter.clearList()
        activity.loading(true)
        populateList {
            activity.loading(false)
        }
    }

    /**
     * The caller must switch loading on beforehand; when offline, callback is not called and
     * loading is switched off here instead.
     */
    fun populateList(callback: () -> Unit) {
        val queryStartDate = handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd")
        val queryEndDate = handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd")
        // LinkedHashMap keeps the groups in the order each delivery name first appears in the
        // fetched list.
        val customerMap = LinkedHashMap<String, ArrayList<Document>>()
        if (handlerApi.isNetworkConnected()) {
            activity.retrieveReturnOrderList(
                queryStartDate,
                queryEndDate,
                ""
            ) { docList ->
                for (document in docList) {
                    // Documents for X, Y, X give X:[1st,3rd] and Y:[2nd], so one header covers
                    // each name.
                    if (!customerMap.containsKey(document.customer.nameDeliveryTo))
                        customerMap[document.customer.nameDeliveryTo] = ArrayList()
                    customerMap[document.customer.nameDeliveryTo]!!.add(document)
                }

                for (item in convertListToData(customerMap)) {
                    recyclerViewAdapter.addItem(item)
                }

                // The empty-state frame shows only if the adapter holds no entries after the adds.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                callback()
            }
        } else {
            setNoItem(true, "No Internet Connection")
            activity.loading(false)
        }
    }

    /**
     * Loading stays on until the details arrive, and the extra "duplicate" is added only when
     * isDuplicate is true.
     */
    fun openDocument(document: Document, isDuplicate: Boolean = false) {
        activity.loading(true)
        activity.retrieveReturnOrderDetails(document.id) {
            activity.startActivity(Intent(ctx, ActivityDocumentReturnOrder::class.java).apply {
                putExtra("document", it)
                putExtra("documentType", it.documentType)
                putExtra("customer", it.customer)
                if (isDuplicate)
                    putExtra("duplicate", true)
            })
            activity.loading(false)
        }
    }
}
