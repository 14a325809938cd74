/*
 * Shows a two-column grid of sales orders fetched for a date range, grouped under one full-width
 * header per delivery-to customer name. onCreateView binds the views, builds the adapter and sets
 * the default range (first day of this month to today), kept as dd/MM/yyyy strings in startDate
 * and endDate. retrieveList clears the adapter and calls populateList, which converts the range to
 * yyyy-MM-dd, fetches orders through the host activity, groups and flattens them into header and
 * item rows, and appends them. onCreateView must run before onResume or retrieveList, because both
 * depend on the lateinit fields it sets. openDocument and populateDraft fetch an order's full
 * details by id before using it.
 */
package com.priretor.salesapp.modules.draft_order.fragments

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
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.draft_order.adapters.DocumentRecyclerViewAdapterDraftOrder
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
 * populateCallback is invoked with a non-null assertion in populateDraft, so it must be set before
 * that method is called.
 */
class FragmentDocumentListDraftOrder(var populateCallback:((Document) -> Unit)? = null)
    : BaseFragment() {

    private lateinit var  searchText: MaterialEditText
    internal lateinit var  filterRangeText: TextView
    private lateinit var   calendarButton: MaterialCardView
    private lateinit var   recyclerView: RecyclerView
    private lateinit var   noItemFrame: FrameLayout
    private lateinit var   noItemText: TextView
    private lateinit var   fab: ExtendedFloatingActionButton

    private lateinit var   documentList: ArrayList<DocumentDataItem>
    private lateinit var   recyclerViewAdapter: DocumentRecyclerViewAdapterDraftOrder
    /**
     * Both dates are dd/MM/yyyy strings; they are only reformatted for the request inside
     * populateList.
     */
    internal lateinit var  startDate: String
    internal lateinit var  endDate: String
    internal lateinit var  dateSdf: SimpleDateFormat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search_listing, null)
        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        fab = view.findViewById(R.id.check_in_button)

        // search function for list.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        // The adapter is built after the search listener is registered; the listener reads
        // recyclerViewAdapter only when text changes, so typing before this line would hit an
        // uninitialised property.
        documentList = arrayListOf()
        recyclerViewAdapter = DocumentRecyclerViewAdapterDraftOrder( this,documentList)
        // A row holds two spans, so a header fills a whole row and items sit two per row.
        recyclerView.layoutManager = GridLayoutManager(ctx,2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
                override fun getSpanSize(position: Int): Int {
                    // headers (type 0) span both columns, items (type 1) take one
                    return when(recyclerViewAdapter.getItemViewType(position)){
                        DocumentRecyclerViewAdapterDraftOrder.TYPE_HEADER -> 2
                        DocumentRecyclerViewAdapterDraftOrder.TYPE_ITEM -> 1
                        else -> -1
                    }
                }

            }
        }
        recyclerView.adapter = recyclerViewAdapter

        fab.visibility = View.GONE

        // start from date select for a month.
        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        startDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.thisMonthInUtcMilliseconds()))
        endDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.todayInUtcMilliseconds()))

        calendarButton.setOnClickListener {
            // DateValidatorPointBackward.now() disables dates after today, so a range cannot end
            // in the future.
            val constraintsBuilderRange = CalendarConstraints.Builder()
                .setValidator(DateValidatorPointBackward.now())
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
                    .setCalendarConstraints(constraintsBuilderRange.build())
                    .build()
            // The selection is a Pair of UTC milliseconds; both ends are reformatted, shown in the
            // range label, and the list is reloaded for the new range.
            dateRangePicker.addOnPositiveButtonClickListener {
                startDate = dateSdf.format(handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(it.first)))
                endDate = dateSdf.format(handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(it.second)))
                filterRangeText.text = "[ ${startDate} - ${endDate} ]"
                filterRangeText.visibility = View.VISIBLE
                retrieveList()
            }
            dateRangePicker.show(fm, "calendar")
        }

        calendarButton.visibility = View.VISIBLE
        return view
    }

    /**
     * An empty message falls back to "No Item"; beginDelayedTransition is started before the
     * visibility change so the 100 ms slide captures it.
     */
    fun setNoItem(noItem:Boolean, message:String=""){
        noItemText.text = message.ifEmpty { "No Item" }
        Slide(Gravity.BOTTOM).apply {
            duration = 100
            addTarget(noItemFrame)
            TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup,this)
        }
        noItemFrame.visibility = if(noItem) View.VISIBLE else View.GONE
    }

    /**
     * The map is a LinkedHashMap, so groups keep the order their first document arrived in:
     * documents A(x), B(y), C(x) become [header x, A, C, header y, B].
     */
    private fun convertListToData(customerMap:LinkedHashMap<String, java.util.ArrayList<Document>>):
            ArrayList<DocumentDataItem>{

        val dataList = arrayListOf<DocumentDataItem>()
        for (document in customerMap){
            val header = DocumentDataItem.DocumentHeader(document.key)
            if(!dataList.contains(header)) dataList.add(header)
            for(item in document.value){
                dataList.add(DocumentDataItem.DocumentItem(item))
            }
        }
        return dataList
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the fragment resumes, so the list is refreshed after returning from
        // another screen.
        retrieveList()
    }

    private fun populateList(callback: () -> Unit) {
        // These locals shadow the fields and hold the yyyy-MM-dd form sent to the request.
        val startDate = handlerDateTime.convertDateFormat(
            startDate, "dd/MM/yyyy", "yyyy-MM-dd")

        val endDate = handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy",
            "yyyy-MM-dd")

        val customerMap = linkedMapOf<String, java.util.ArrayList<Document>>()

        if (handlerApi.isNetworkConnected()) {
            // Documents are grouped by customer.nameDeliveryTo; a new key gets an empty list
            // before the document is added to it.
            activity.retrieveSalesOrderList(startDate,endDate,"",true) {docList->
                for(document in docList){
                    if(!customerMap.containsKey(document.customer.nameDeliveryTo))
                        customerMap[document.customer.nameDeliveryTo] = arrayListOf()
                    customerMap[document.customer.nameDeliveryTo]!!.add(document)
                }
                val dataList = convertListToData(customerMap)
                for(item in dataList){
                    recyclerViewAdapter.addItem(item)
                }
                // The empty panel depends on the adapter's row count, which the rows just appended
                // make up.
                setNoItem(recyclerViewAdapter.itemCount == 0)
                callback()
            }

        } else {
            // No request is made offline, so the loading indicator is cleared here because the
            // callback passed in never runs.
            setNoItem(true, "No Internet Connection")
            activity.loading(false)
        }
    }

    /**
     * Shows loading, fetches the full order by id, and passes the fetched document, its type and
     * its customer as extras; "duplicate" is only added when isDuplicate is true.
     */
    fun openDocument(document:Document, isDuplicate:Boolean=false){
        activity.loading(true)
        activity.retrieveSalesOrderDetails(document.id, true){document ->
            val intent = Intent(ctx, ActivityDocumentDraftOrder::class.java)
            intent.putExtra("document", document)
            intent.putExtra("documentType", document.documentType)
            intent.putExtra("customer", document.customer)

            if(isDuplicate){
                intent.putExtra("duplicate", true)
            }

            // Loading is turned off only after the details arrive and the next activity is
            // started.
            activity.startActivity(intent)
            activity.loading(false)
        }

    }

    /**
     * Fetches the full order by id and hands it to populateCallback rather than opening a new
     * screen.
     */
    fun populateDraft(document: Document){
        activity.retrieveSalesOrderDetails(document.id, true){document ->
            populateCallback!!.invoke(document)
        }

    }

    fun retrieveList(){
        // populateList only appends rows, so the adapter is cleared first to keep rows from the
        // previous range from piling up.
        recyclerViewAdapter.clearList()
        activity.loading(true)
        populateList { activity.loading(false) }
    }

}
