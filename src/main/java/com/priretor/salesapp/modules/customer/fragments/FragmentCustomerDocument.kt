/*
 * Lists one customer's documents of a single type (sales, return or draft orders) within a date
 * range, with text filtering and an empty-state banner. onCreateView binds the views and picks an
 * adapter for the type, all sharing documentList. It sets a default range from the start of this
 * month to today and loads the list. retrieveList asks the host activity for the documents and
 * adds each result to the adapter. The open, view and new actions start the matching document
 * activity through ActivityCustomer's activityLauncher, so the host must be an ActivityCustomer.
 */
package com.priretor.salesapp.modules.customer.fragments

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
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.activities.ActivityCustomer
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.draft_order.adapters.DocumentRecyclerViewAdapterDraftOrder
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.return_order.adapters.DocumentRecyclerViewAdapterReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.sales_order.adapters.DocumentRecyclerViewAdapterSalesOrder
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Document
import com.priretor.salesapp.profiles.DocumentDataItem
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * documentType decides which adapter is built, which fetch call runs and which activity
 * newDocument opens.
 */
class FragmentCustomerDocument(
    private val documentType: DocumentType
) : BaseFragment() {
    // The fragment manager rebuilds the fragment through this one after recreation; ViewPagerAdapter then shows
    // the screen's own page instead.
    constructor() : this(DocumentType.SALES_ORDER)

    companion object {
        const val TAG = "Customer Document"
    }

    /**
     * Filled and shown only after a range is picked in the calendar; the default range is never
     * written here.
     */
    lateinit var filterRangeText: TextView
    private lateinit var searchText: MaterialEditText
    private lateinit var calendarButton: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    /**
     * Stays null for any type other than the three handled ones, so the safe calls below then skip
     * filtering, loading and the item count.
     */
    private var recyclerViewAdapter: BaseRecyclerViewAdapter<DocumentDataItem>? = null

    /**
     * Handed to the adapter at construction, so it must exist before the adapter is built.
     */
    private lateinit var documentList: ArrayList<DocumentDataItem>

    /**
     * Pattern dd/MM/yyyy; startDate and endDate hold strings in this format, and retrieveList
     * converts them to yyyy-MM-dd before querying.
     */
    lateinit var dateSdf: SimpleDateFormat
    lateinit var startDate: String
    lateinit var endDate: String

    private lateinit var customer: Customer

    /**
     * Gives the activity for creating a new document of this fragment's type, or null for any
     * other type.
     */
    private fun getClazz(): Class<*>? {
        return when (documentType) {
            DocumentType.SALES_ORDER -> ActivityDocumentSalesOrder::class.java
            DocumentType.RETURN_ORDER -> ActivityDocumentReturnOrder::class.java
            DocumentType.DRAFT_ORDER -> ActivityDocumentDraftOrder::class.java
            else -> null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(
                R.layout.fragment_search_listing,
                null
            )

        filterRangeText = view.findViewById(R.id.filter_range)
        searchText = view.findViewById(R.id.search)
        calendarButton = view.findViewById(R.id.calendar_button)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // Read once when the view is created; the cast throws ClassCastException if the host is
        // not ActivityCustomer.
        customer = (activity as ActivityCustomer).customer

        // Each change re-filters the adapter with the whole current text, not with the changed
        // span.
        searchText.doOnTextChange { text, start, before, count ->
            recyclerViewAdapter?.filterItem(text.toString())
        }

        // initialize arraylist
        documentList = arrayListOf()

        // recycler view adapter for the document type
        recyclerViewAdapter = when (documentType) {
            DocumentType.SALES_ORDER -> {
                val adapter = DocumentRecyclerViewAdapterSalesOrder(this, documentList)
                // Each adapter supplies its own layout manager.
                recyclerView.layoutManager = adapter.getLayoutManager(ctx)
                adapter
            }

            DocumentType.RETURN_ORDER -> {
                val adapter = DocumentRecyclerViewAdapterReturnOrder(this, documentList)
                recyclerView.layoutManager = adapter.getLayoutManager(ctx)
                adapter
            }

            DocumentType.DRAFT_ORDER -> {
                val adapter = DocumentRecyclerViewAdapterDraftOrder(this, documentList)
                recyclerView.layoutManager = adapter.getLayoutManager(ctx)
                adapter
            }

            else -> null
        }

        recyclerView.adapter = recyclerViewAdapter

        // initialize date sdf
        dateSdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // The default range matches the picker's initial selection: from the first day of the
        // current month to today, both from MaterialDatePicker's UTC-midnight values.
        startDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.thisMonthInUtcMilliseconds()))
        endDate = dateSdf.format(handlerDateTime.fromUtcDay(MaterialDatePicker.todayInUtcMilliseconds()))

        // set date range calendar
        calendarButton.setOnClickListener {
            // DateValidatorPointBackward.now() disables days after today, so no range can reach
            // into the future.
            val constraints = CalendarConstraints.Builder()
                .setValidator(DateValidatorPointBackward.now())
                .build()
            val picker = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText("Select Date Range")
                .setSelection(
                    Pair(
                        MaterialDatePicker.thisMonthInUtcMilliseconds(),
                        MaterialDatePicker.todayInUtcMilliseconds()
                    )
                )
                .setTheme(R.style.ThemeOverlay_App_Calendar)
                .setCalendarConstraints(constraints)
                .build()
            // The selection is a Pair of UTC-midnight millis for the first and last day; both are
            // formatted, shown in the label, and the list is fetched again for the new range.
            picker.addOnPositiveButtonClickListener {
                startDate = dateSdf.format(handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(it.first)))
                endDate = dateSdf.format(
                    handlerDateTime.truncateHour(handlerDateTime.fromUtcDay(it.second))
                )
                filterRangeText.text = "[ $startDate - $endDate ]"
                filterRangeText.visibility = View.VISIBLE
                retrieveList()
            }
            picker.show(fm, "calendar")
        }
        calendarButton.visibility = View.VISIBLE

        // The first load uses the default range set above.
        retrieveList()
        return view
    }

    /**
     * Launches the given class with the document as passed, without the detail fetch that
     * openDocument does first.
     */
    fun viewDocument(
        document: Document,
        clazz: Class<*>
    ) {
        val intent = Intent(ctx, clazz)
        intent.putExtra("document", document)
        intent.putExtra("documentType", document.documentType)
        intent.putExtra("customer", document.customer)
        (activity as ActivityCustomer).activityLauncher.launch(intent)
    }

    /**
     * Sends only the customer and this fragment's type; no "document" extra is added, unlike
     * viewDocument and openDocument.
     */
    fun newDocument() {
        val intent = Intent(ctx, getClazz())
        intent.putExtra("customer", customer)
        intent.putExtra("documentType", documentType)
        (activity as ActivityCustomer).activityLauncher.launch(intent)
    }

    /**
     * An empty message falls back to "No Item". The frame slides from the bottom over 100 ms.
     */
    fun setNoItem(
        noItem: Boolean,
        message: String = ""
    ) {
        noItemText.text = message.ifEmpty { "No Item" }
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)

        // The transition has to start before the visibility change below, or the change would not
        // animate.
        TransitionManager.beginDelayedTransition(
            noItemFrame.parent as ViewGroup,
            slide
        )
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    fun retrieveList() {
        // Clears before fetching, so a refetch for a new range replaces the list instead of adding
        // to it.
        recyclerViewAdapter?.clearList()
        activity.loading(true)
        // Only the format changes: day/month/year becomes year-month-day, with the same digits.
        val queryStartDate =
            handlerDateTime.convertDateFormat(startDate, "dd/MM/yyyy", "yyyy-MM-dd")
        val queryEndDate = handlerDateTime.convertDateFormat(endDate, "dd/MM/yyyy", "yyyy-MM-dd")

        // When offline, nothing is fetched; the cleared list is shown as empty with an offline
        // message and loading is turned off.
        if (handlerApi.isNetworkConnected()) {
            when (documentType) {
                DocumentType.SALES_ORDER -> activity.retrieveSalesOrderList(
                    queryStartDate,
                    queryEndDate,
                    customer.code
                ) {
                    // Loading is turned off only inside this callback, so the indicator stays on
                    // while the request is pending.
                    it.forEach { document ->
                        recyclerViewAdapter?.addItem(DocumentDataItem.DocumentItem(document))
                    }
                    // With a null adapter, itemCount == 0 compares null with 0 and is false, so
                    // the empty frame is hidden.
                    setNoItem(recyclerViewAdapter?.itemCount == 0)
                    activity.loading(false)
                }

                DocumentType.RETURN_ORDER -> activity.retrieveReturnOrderList(
                    queryStartDate,
                    queryEndDate,
                    customer.code
                ) {
                    it.forEach { document ->
                        recyclerViewAdapter?.addItem(DocumentDataItem.DocumentItem(document))
                    }
                    setNoItem(recyclerViewAdapter?.itemCount == 0)
                    activity.loading(false)
                }

                // Draft orders use the sales-order fetch with an extra true argument.
                DocumentType.DRAFT_ORDER -> activity.retrieveSalesOrderList(
                    queryStartDate,
                    queryEndDate,
                    customer.code,
                    true
                ) {
                    it.forEach { document ->
                        recyclerViewAdapter?.addItem(DocumentDataItem.DocumentItem(document))
                    }
                    setNoItem(recyclerViewAdapter?.itemCount == 0)
                    activity.loading(false)
                }

                else -> {}
            }
        } else {
            setNoItem(true, "No Internet Connection")
            activity.loading(false)
        }
    }

    /**
     * Reads from local SQLite all unuploaded (upload = 0) sales and return orders of this customer
     * in one UNION ALL query, tags each row with its type, builds a Document per row and adds it
     * to the adapter.
     */
    private fun retrieveDraftList(callback: () -> Unit) {
        // escape quotes so the code stays inside the SQL string literal
        val customerCode = customer.code?.replace("'", "''")
        // UNION ALL needs both selects to return the same number of columns, so sales_order and
        // return_order must match in column count for this query to run.
        val query =
            "select sales_order.*," +
                    " 'SALES_ORDER' as 'document_type'" +
                    " from sales_order" +
                    " where upload = 0" +
                    " and customer_code = '${customerCode}'" +
                    "union all" +
                    " select return_order.*," +
                    " 'RETURN_ORDER' as 'document_type'" +
                    " from return_order" +
                    " where upload = 0" +
                    " and customer_code = '${customerCode}'"
        val result = handlerSQLite.getDataWithQuery(query)
        for (data in result) {
            // The !! throws NullPointerException if a row has no document_type.
            data["document_type"] = data["document_type"]!!
            // Tells populateFromSQLite which item table to read: SALES_ORDER rows use
            // sales_order_item, and any other value uses return_order_item.
            data["item_table_name"] =
                (if (data["document_type"] == "SALES_ORDER") "sales_order_item" else "return_order_item")
            val document =
                Document().populateFromSQLite(handlerSQLite, data)
            recyclerViewAdapter?.addItem(DocumentDataItem.DocumentItem(document))
        }
        // Runs synchronously after all rows are added, and also when the query returns no rows.
        callback()
    }

    /**
     * The documentType parameter shadows the property, so the caller's type, not the fragment's,
     * picks the branch. Full details are fetched by id before the activity starts. The "duplicate"
     * extra is added only when isDuplicate is true.
     */
    fun openDocument(
        documentType: DocumentType,
        document: Document,
        isDuplicate: Boolean = false
    ) {
        // Turned on before the fetch and off in each callback after the launch. A type outside the
        // three handled ones leaves it on.
        activity.loading(true)
        when (documentType) {
            DocumentType.SALES_ORDER -> activity.retrieveSalesOrderDetails(
                document.id
            ) {
                val intent = Intent(ctx, ActivityDocumentSalesOrder::class.java)
                intent.putExtra("document", it)
                intent.putExtra("documentType", it.documentType)
                intent.putExtra("customer", it.customer)
                if (isDuplicate) {
                    intent.putExtra("duplicate", true)
                }
                (activity as ActivityCustomer).activityLauncher.launch(intent)
                activity.loading(false)
            }

            DocumentType.RETURN_ORDER -> activity.retrieveReturnOrderDetails(document.id) {
                val intent = Intent(ctx, ActivityDocumentReturnOrder::class.java)
                intent.putExtra("document", it)
                intent.putExtra("documentType", it.documentType)
                intent.putExtra("customer", it.customer)
                if (isDuplicate) {
                    intent.putExtra("duplicate", true)
                }
                (activity as ActivityCustomer).activityLauncher.launch(intent)
                activity.loading(false)
            }

            // Drafts are fetched through the sales-order detail call with true but opened in the
            // draft-order activity.
            DocumentType.DRAFT_ORDER -> activity.retrieveSalesOrderDetails(
                document.id,
                true
            ) {
                val intent = Intent(ctx, ActivityDocumentDraftOrder::class.java)
                intent.putExtra("document", it)
                intent.putExtra("documentType", it.documentType)
                intent.putExtra("customer", it.customer)
                if (isDuplicate) {
                    intent.putExtra("duplicate", true)
                }
                (activity as ActivityCustomer).activityLauncher.launch(intent)
                activity.loading(false)
            }

            else -> {}
        }
    }
}
