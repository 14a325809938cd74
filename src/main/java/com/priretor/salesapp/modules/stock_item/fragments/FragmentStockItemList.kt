/*
 * Shows a searchable list of stock items fetched from the server for a document screen, and sends
 * a tapped item on to the next step. onCreateView sets up the views, the search filter, the scan
 * launcher and the tap callback, then calls populateList. populateList calls populateListFromAPI,
 * which posts the stored user's session, parses the inventory JSON into StockItem objects and
 * clears the adapter first; populateList then gives each item its base unit and the customer's
 * group price. Outside return orders a tap reuses or fetches the item's balances through
 * retrieveStockBalance and opens DialogBalance, whose two choices either launch ActivityStockItem
 * through launchActivity or call the host's autoAllocateItems. Network calls run on an IO
 * coroutine, and the code that touches views or calls back is posted to the UI thread.
 */
package com.priretor.salesapp.modules.stock_item.fragments

import android.app.Activity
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
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.enums.DocumentType
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.draft_order.activities.ActivityDocumentDraftOrder
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.modules.stock_item.activities.ActivityScan
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.modules.stock_item.adapters.StockItemRecyclerViewAdapter
import com.priretor.salesapp.modules.stock_item.dialogs.DialogBalance
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.StockBalance
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.profiles.UOM
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.profiles.Warehouse
import com.priretor.salesapp.profiles.Price
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * documentType decides how a tapped item is handled and is passed on to ActivityStockItem, while
 * customer supplies the price group that populateList matches against each item's prices.
 */
class FragmentStockItemList(
    val documentType: DocumentType,
    val customer: Customer,
    val warehouse: Warehouse
) : BaseFragment()  {
    // The fragment manager rebuilds the fragment through this one after recreation; onCreate then closes it.
    constructor() : this(DocumentType.SALES_ORDER, Customer(), Warehouse())

    // Variables
    private lateinit var toolbar: MaterialToolbar
    private lateinit var searchText: MaterialEditText
    private lateinit var qrButton: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    /**
     * Filled by populateList after each fetch and emptied by populateListFromAPI before the next
     * one; filterItem narrows it to the search text.
     */
    private lateinit var recyclerViewAdapter: StockItemRecyclerViewAdapter
    /**
     * Registered in onCreateView; when the scanner returns RESULT_OK, its "qr" extra is written
     * into the search field, which then filters the list through the text listener.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Shown or hidden by setNoItem with a slide animation; its label is set by setNoItem's text
     * argument.
     */
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView
    /**
     * Toggled only by loading(), which populateList, the tap callback and the stock balance error
     * path all call.
     */
    private lateinit var progressFrame: FrameLayout
    /**
     * Passed to the adapter, which calls it with the tapped item. Outside return orders it reuses
     * stockBalanceList if the item already has one, or else shows loading and fetches it. Either
     * way it opens DialogBalance: picking a balance copies its batch onto the item and launches
     * ActivityStockItem, and picking a quantity calls autoAllocateItems on the host, cast to
     * ActivityDocumentSalesOrder.
     */
    private lateinit var callback: (stockItem: StockItem) -> Unit

    companion object {
        /**
         * Also used as the toolbar title in onCreateView.
         */
        const val TAG: String = "Stock Item List"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A list rebuilt after recreation has lost its customer, so it closes and the document shows again.
        if (savedInstanceState != null) parentFragmentManager.popBackStack()
    }

    // onCreateView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate layout
        val view = inflater.inflate(R.layout.fragment_search_listing_w_toolbar, null)

        // Initialize views
        toolbar = view.findViewById(R.id.toolbar)
        searchText = view.findViewById(R.id.search)
        qrButton = view.findViewById(R.id.scan_icon)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)
        progressFrame = view.findViewById(R.id.progress_frame)

        // Set toolbar
        activity.setSupportActionBar(toolbar)

        // Enable options menu in toolbar
        setHasOptionsMenu(true)

        // Set title
        toolbar.title = TAG

        // Set navigation icon
        toolbar.navigationIcon = ContextCompat.getDrawable(ctx, R.drawable.icon_down)

        // Set navigation click listener
        toolbar.setNavigationOnClickListener {
            // The down-arrow navigation goes through the host's back handling, so closing the list
            // takes the same path as the system back key.
            activity.onBackPressed()
        }

        // Set text changed listener on search text
        searchText.doOnTextChange { text: CharSequence?, start: Int, before: Int, count: Int ->
            recyclerViewAdapter.filterItem(text.toString())
            // Each keystroke filters the adapter again by the full current text and jumps to the
            // top, so the first match is always in view.
            recyclerView.scrollToPosition(0)
        }

        // Set QR button scan to be visible
        qrButton.visibility = View.VISIBLE

        // Set no item text
        noItemText.text = "No Stock Item"

        // Define item click listener
        callback = { stockItem ->
            // Clear focus of search field
            searchText.clearFocus()

            // If not return order
            if (documentType != DocumentType.RETURN_ORDER) {
                // Define callback
                val balanceSelected = { stockBalance: StockBalance ->
                    stockItem.batch = stockBalance.batch

                    // Open stock item activity
                    val intent = Intent(ctx, ActivityStockItem::class.java)
                    intent.putExtra("stockItem", stockItem)
                    intent.putExtra("documentType", documentType)
                    launchActivity(intent)
                }

                // Define callback
                val quantitySelected = { quantity: String ->
                    (activity as ActivityDocumentSalesOrder).autoAllocateItems(stockItem.code, quantity)
                }
                // If stock balance list is already available
                if (stockItem.stockBalanceList != null) {
                    // Open dialog balance
                    DialogBalance(stockItem.stockBalanceList!!, balanceSelected, quantitySelected).show(
                        fm,
                        "Dialog Balance"
                    )
                }
                else {
                    // Show loading
                    loading(true)

                    // Retrieve stock balance
                    retrieveStockBalance(stockItem) { stockBalanceList ->
                        // Hide loading
                        loading(false)

                        // Open dialog balance
                        DialogBalance(stockBalanceList, balanceSelected, quantitySelected).show(
                            fm,
                            "Dialog Balance"
                        )
                    }
                }
            }
            else {
                // A return order skips the balance dialog. The item opens at once with the same
                // two extras, and its batch is left as it was.
                val intent = Intent(ctx, ActivityStockItem::class.java)
                intent.putExtra("stockItem", stockItem)
                intent.putExtra("documentType", documentType)
                launchActivity(intent)
                // Hide loading
                loading(false)
            }
        }

        // Initialize recycler view adapter
        recyclerViewAdapter = StockItemRecyclerViewAdapter(this, callback = callback)

        // Initialize recycler view
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        // The adapter starts empty; items arrive only when the populateList callback runs on the
        // UI thread.
        recyclerView.adapter = recyclerViewAdapter

        // Initialize activity result launcher
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            // If result ok
            if (result.resultCode == Activity.RESULT_OK) {
                // Get extra code
                val code = result.data!!.getStringExtra("qr")!!

                // Set search text
                searchText.setText(code)
            }
        }

        // Set click listener on QR button
        qrButton.setOnClickListener {
            // Clear focus of search field
            searchText.clearFocus()

            // QR button clicked, launch scan activity
            activityResultLauncher.launch(Intent(ctx, ActivityScan::class.java))
        }

        // Retrieve stock item listing from api
        if (handlerApi.isNetworkConnected()) {
            // The fetch is only started when a network is detected at view creation; sync() can
            // repeat it later.
            populateList()
        }
        else {
            // No request is made here, so the adapter stays empty and the frame shows the network
            // message in place of the default text.
            setNoItem(true, "No Internet Connection")
        }

        // The view is inflated with a null parent, so layout params from the XML root are not
        // applied against the container.
        return view
    }

    // launchActivity
    internal fun launchActivity(intent: Intent) {
        // Only sales order, return order and draft order hosts can launch the item screen. Under
        // any other host the intent is dropped.
        when (activity) {
            is ActivityDocumentSalesOrder -> {
                (activity as ActivityDocumentSalesOrder).activityLauncher.launch(intent)
            }
            is ActivityDocumentReturnOrder -> {
                (activity as ActivityDocumentReturnOrder).activityLauncher.launch(intent)
            }
            is ActivityDocumentDraftOrder -> {
                (activity as ActivityDocumentDraftOrder).activityLauncher.launch(intent)
            }
        }
    }

    // sync
    fun sync() {
        // populateListFromAPI clears the adapter before posting, so a repeat sync replaces the
        // list instead of appending to it.
        if (handlerApi.isNetworkConnected()) {
            populateList()
        }
        else {
            // With no network the current list is kept and only a toast is shown, unlike the first
            // load, which shows the empty frame.
            handlerAlert.setToast("No network detected")
        }
    }

    // set no item
    fun setNoItem(noItem: Boolean, text: String = "No Item") {
        // A 100 ms slide from the bottom, targeted at the frame only, animates it appearing or
        // disappearing.
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        // The delayed transition must start on the parent before the visibility changes below, so
        // that the change is captured and animated.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
        // The text is set even when the frame is hidden. Because it defaults to "No Item", the
        // call at the end of populateList replaces the "No Stock Item" label set in onCreateView.
        noItemText.text = text
    }

    // populate listing from api
    private fun populateListFromAPI(callback: (stockItemList: ArrayList<StockItem>) -> Unit) {
        // Clear recyclerView adapter
        recyclerViewAdapter.clearList()

        // Read user from local
        val user = handlerFiles.readFile("user", User::class.java)

        // Create postdata object
        val postData = JSONObject()
        // A saved user is a precondition: the !! throws if readFile returns null, before any
        // request is sent.
        postData.put("user_id", user!!.id)
        postData.put("session_token", activity.getFromPreference("session_token"))
        postData.put("company", user.company)

        // These are written inside the IO coroutine and read in invokeOnCompletion, which runs
        // after the coroutine body ends. If the body never assigns them, result keeps -1 and
        // content stays empty.
        var result = -1
        var content = ""

        // make api call
        lifecycleScope.launch(Dispatchers.IO) {
            // httpPost returns a pair of status code and body text, which are copied out for the
            // completion handler.
            val res = handlerApi.httpPost("sales/inventory.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            // Check response
            when (result) {
                // An error hands the caller an empty list. In populateList this adds nothing,
                // hides loading, and since itemCount is 0, shows the empty frame.
                HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                    activity.runOnUiThread {
                        handlerAlert.setToast(content)
                        callback(arrayListOf())
                    }
                }
                // The callback is not invoked on this path; the toast is shown and the host logs
                // out instead.
                HandlerApi.RESULT_EXPIRED -> {
                    activity.runOnUiThread {
                        handlerAlert.setToast(content)
                        activity.logout(true)
                    }
                }
                // Parsing runs in the completion handler before switching to the UI thread. Every
                // key read with getString or getJSONArray must exist, or a JSONException is
                // thrown.
                HandlerApi.RESULT_SUCCESS -> {
                    val responseJSON = JSONObject(content)
                    val responseJSONArray = responseJSON.getJSONArray("inventory")

                    // Create list of stock items
                    val stockItemList = arrayListOf<StockItem>()
                    // Loop through each item
                    for (i in 0 until responseJSONArray.length()) {
                        val stockItemJSON = responseJSONArray.getJSONObject(i)

                        // Create stock item object
                        val stockItem = StockItem()
                        stockItem.id = stockItemJSON.getString("id")
                        stockItem.code = stockItemJSON.getString("code")
                        stockItem.name = stockItemJSON.getString("name")
                        stockItem.scanCode = stockItemJSON.getString("scan_code")
                        stockItem.categoryCode = stockItemJSON.getString("category_code")
                        stockItem.categoryName = stockItemJSON.getString("category_name")
                        stockItem.vendorCode = stockItemJSON.getString("vendor_code")
                        stockItem.vendorName = stockItemJSON.getString("vendor_name")
                        stockItem.brandCode = stockItemJSON.getString("brand_code")
                        stockItem.brandName = stockItemJSON.getString("brand_name")
                        stockItem.costingMode = stockItemJSON.getString("costing_mode")
                        stockItem.baseUOM = stockItemJSON.getString("base_uom")
                        stockItem.cost = stockItemJSON.getString("cost")
                        stockItem.taxCode = stockItemJSON.getString("tax_code")
                        stockItem.taxPercentage = stockItemJSON.getString("tax_perc")
                        // Only the exact string "YES" sets batch control; "yes", "NO" or any other
                        // value gives false.
                        stockItem.batchControl = stockItemJSON.getString("batch_control") == "YES"

                        // Get uomList
                        val uomJsonArray = stockItemJSON.getJSONArray("uoms")
                        // Loop through uoms
                        for (j in 0 until uomJsonArray.length()) {
                            // Each unit keeps its code and rate as strings. populateList later
                            // picks the one whose code equals base_uom.
                            val uomJSON = uomJsonArray.getJSONObject(j)

                            // Create uom object
                            val uom = UOM()
                            uom.code = uomJSON.getString("code")
                            uom.rate = uomJSON.getString("rate")

                            // Add uom object to list
                            stockItem.uomList.add(uom)
                        }

                        // Get prices
                        val pricesJsonArray = stockItemJSON.getJSONArray("prices")
                        // Loop through prices
                        for (j in 0 until pricesJsonArray.length()) {
                            // Each price is tied to a group code; populateList keeps only the one
                            // matching the customer's price group.
                            val priceJSON = pricesJsonArray.getJSONObject(j)

                            // Create price object
                            val price = Price()
                            price.groupCode = priceJSON.getString("group_code")
                            price.unitPrice = priceJSON.getString("unit_price")

                            // Add price object to list
                            stockItem.priceList.add(price)
                        }

                        // Items keep the server's order, which is the order the adapter shows
                        // before any filter.
                        stockItemList.add(stockItem)
                    }
                    // The list is only handed over on the UI thread, because populateList changes
                    // the adapter and views.
                    activity.runOnUiThread {
                        callback(stockItemList)
                    }
                }
            }
        }
    }

    // retrieve stock balance listing from api
    fun retrieveStockBalance(stockItem: StockItem, callback: (stockBalanceList: ArrayList<StockBalance>) -> Unit) {
        // Read user from local
        val user = handlerFiles.readFile("user", User::class.java)

        // Create postdata object
        val postData = JSONObject()
        // As in populateListFromAPI, a stored user is required, or the !! throws before the
        // request.
        postData.put("user_id", user!!.id)
        postData.put("session_token", activity.getFromPreference("session_token"))
        postData.put("company", user.company)
        // Both the item's id and code are sent, so the server can identify the item for which
        // balances are requested.
        postData.put("stock_id", stockItem.id)
        postData.put("stock_code", stockItem.code)

        var result = -1
        var content = ""

        // make api call
        lifecycleScope.launch(Dispatchers.IO) {
            val res = handlerApi.httpPost("sales/inventory_stock_balance.php", postData)
            result = res.first
            content = res.second
        }.invokeOnCompletion {
            // Check response
            when (result) {
                HandlerApi.RESULT_ERROR, HandlerApi.RESULT_NO_NETWORK -> {
                    // -1 and -3 show the server message and end the loading. The session stays.
                    activity.runOnUiThread {
                        handlerAlert.setToast(content)
                        loading(false)
                    }
                }
                // The callback is not called here, so the dialog does not open; the toast is shown
                // and the host logs out.
                HandlerApi.RESULT_EXPIRED -> {
                    activity.runOnUiThread {
                        handlerAlert.setToast(content)
                        activity.logout(true)
                    }
                }
                HandlerApi.RESULT_SUCCESS -> {
                    val responseJSON = JSONObject(content)
                    // Balances are nested two levels deep, under stock_balance then balance; a
                    // missing level throws a JSONException.
                    val stockBalanceJSONArray = responseJSON.getJSONObject("stock_balance").getJSONArray("balance")

                    // Create list of stock balances
                    val stockBalanceList = arrayListOf<StockBalance>()
                    // Loop through each balance
                    for (i in 0 until stockBalanceJSONArray.length()) {
                        val stockBalanceJSON = stockBalanceJSONArray.getJSONObject(i)

                        // Create stock balance object
                        val stockBalance = StockBalance()
                        stockBalance.id = stockBalanceJSON.getString("id")
                        // This batch is what the balance choice in the tap callback copies onto
                        // the stock item before opening it.
                        stockBalance.batch = stockBalanceJSON.getString("batch")
                        stockBalance.quantity = stockBalanceJSON.getString("quantity")

                        stockBalanceList.add(stockBalance)
                    }

                    // The caller gets the list on the UI thread, where it hides loading and shows
                    // DialogBalance.
                    activity.runOnUiThread {
                        callback(stockBalanceList)
                    }
                }
            }
        }
    }

    // populate list
    private fun populateList() {
        // Loading
        loading(true)

        // Runs on the UI thread once the fetch ends, including the error path, where the list is
        // empty.
        populateListFromAPI {  stockItemList ->
            for (stockItem in stockItemList) {
                // first throws NoSuchElementException when no unit's code equals baseUOM, so each
                // item's uoms must include its base unit.
                stockItem.uom = stockItem.uomList.first { uom ->
                    uom.code == stockItem.baseUOM
                }

                // For example, with a customer price group of "A" and prices [{B, 10}, {A, 12}],
                // the match is {A, 12}. If no group matches, price is null.
                val price = stockItem.priceList.firstOrNull { price ->
                    customer.priceGroup == price.groupCode
                }
                // A missing group price leaves an empty string, not zero. In the example above
                // baseUnitPrice becomes "12".
                stockItem.baseUnitPrice = price?.unitPrice ?: ""
                // unitPrice starts equal to the base price; both hold the same string after this
                // line.
                stockItem.unitPrice = stockItem.baseUnitPrice
            }

            // Add items to recycler view adapter
            recyclerViewAdapter.addStockItems(stockItemList)
            // Keep only the items that match a search typed before they arrived
            recyclerViewAdapter.filterItem(searchText.text)

            // Loading
            loading(false)

            // If no items, set no item text
            setNoItem(recyclerViewAdapter.itemCount == 0)
        }
    }

    // loading
    internal fun loading(isLoading: Boolean) {
        // Show progress frame
        progressFrame.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
