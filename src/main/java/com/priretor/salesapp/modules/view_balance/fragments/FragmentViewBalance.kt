/*
 * Shows a searchable list of stock items loaded from the server and opens a balance screen for the
 * item the user picks. onCreateView binds the views and builds the adapter around a selection
 * callback, then calls populateList. populateList shows loading and posts the user, session and
 * company to the inventory endpoint on an IO coroutine. The JSON reply is parsed into StockItem
 * objects with their UOM and price lists, which are handed to the adapter on the UI thread before
 * the empty-state frame is set. On selection, retrieveStockBalance fetches balances if the item
 * has none, and sync reloads the whole list.
 */
package com.priretor.salesapp.modules.view_balance.fragments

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
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.stock_item.activities.ActivityScan
import com.priretor.salesapp.modules.stock_item.activities.ActivityStockItem
import com.priretor.salesapp.modules.view_balance.activities.ActivityStockItemBalance
import com.priretor.salesapp.modules.view_balance.adapters.StockBalanceItemRecyclerViewAdapter
import com.priretor.salesapp.profiles.Price
import com.priretor.salesapp.profiles.StockBalance
import com.priretor.salesapp.profiles.StockItem
import com.priretor.salesapp.profiles.UOM
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * handlerApi, handlerFiles, handlerAlert, activity and ctx are used here but not declared in this
 * class, so they are inherited from BaseFragment.
 */
class FragmentViewBalance : BaseFragment() {
    private lateinit var searchText: MaterialEditText
    private lateinit var qrButton: MaterialCardView

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    lateinit var recyclerViewAdapter: StockBalanceItemRecyclerViewAdapter

    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Assigned in onCreateView before the adapter is built, because the adapter receives it at
     * construction and calls it with the tapped item.
     */
    private lateinit var callback: (StockItem) -> Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_view_balance_listing, null)

        searchText = view.findViewById(R.id.search)
        qrButton = view.findViewById(R.id.scan_icon)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // Every edit re-filters the adapter and scrolls to the top, so the first match is in view
        // rather than an old scroll offset.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
            recyclerView.scrollToPosition(0)
        }

        // Takes one of two paths. If the item already carries balances, the screen opens at once.
        // If not, they are fetched first and loading stays on until the request finishes.
        callback = { item ->
            searchText.clearFocus()

            if (item.stockBalanceList != null) {
                val i = Intent(ctx, ActivityStockItemBalance::class.java)
                i.putExtra("stockItem", item)
                startActivity(i)
            } else {
                activity.loading(true)
                retrieveStockBalance(item) { stockBalanceList ->
                    activity.loading(false)
                    // The Gson round trip builds a separate StockItem with the same serialized
                    // fields. The balances are set only on that copy, so the item held by the
                    // adapter keeps a null list and is fetched again on the next tap.
                    val newItem = Gson().fromJson(Gson().toJson(item), StockItem::class.java)
                    newItem.stockBalanceList = stockBalanceList

                    val i = Intent(ctx, ActivityStockItemBalance::class.java)
                    i.putExtra("stockItem", newItem)
                    startActivity(i)
                }
            }
        }

        layoutManager = LinearLayoutManager(ctx)
        recyclerViewAdapter = StockBalanceItemRecyclerViewAdapter(this, callback = callback)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = recyclerViewAdapter

        // Only a RESULT_OK reply is used; it puts the scanned "qr" string into the search box. Any
        // other result code leaves the search text unchanged.
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data!!
                val qr = data.getStringExtra("qr")!!
                searchText.setText(qr)
            }
        }

        // Focus is cleared before the scanner opens so the search field is not left focused when
        // the fragment comes back.
        qrButton.setOnClickListener {
            searchText.clearFocus()
            activityResultLauncher.launch(Intent(ctx, ActivityScan::class.java))
        }

        // This runs on each onCreateView, so every time this fragment's view is rebuilt the list
        // is fetched again.
        populateList()

        return view
    }

    /**
     * An empty message falls back to "No Item". beginDelayedTransition is called on the frame's
     * parent before the visibility changes, so the 100 ms slide from the bottom animates that
     * change.
     */
    fun setNoItem(noItem: Boolean, message: String = "") {
        noItemText.text = if (message.isEmpty()) "No Item" else message
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)
        val container = noItemFrame.parent as ViewGroup
        TransitionManager.beginDelayedTransition(container, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    /**
     * On completion, the empty state is set from the adapter's item count. The offline branch of
     * populateListFromAPI never calls this callback, so it hides loading itself.
     */
    private fun populateList() {
        activity.loading(true)
        populateListFromAPI {
            activity.loading(false)

            // The count is read after addStockItems and filterItem have run, or after the list was
            // cleared on error. A search that matches nothing can therefore also produce the empty
            // state.
            val noItem = when (recyclerViewAdapter.itemCount) {
                0 -> true
                else -> false
            }
            setNoItem(noItem)
        }
    }

    private fun populateListFromAPI(callback: () -> Unit) {
        if (handlerApi.isNetworkConnected()) {
            // The list is cleared before the request, so stale rows are gone even if the request
            // then fails.
            recyclerViewAdapter.clearList()

            // POST
            val user = handlerFiles.readFile("user", User::class.java)
            val postData = JSONObject().apply {
                put("user_id", user.id)
                put("session_token", activity.getFromPreference("session_token"))
                put("company", user.company)
            }
            // These are written inside the IO coroutine and read in the completion handler, which
            // runs after the coroutine body ends. The handler may run off the main thread, so
            // every view update below is wrapped in runOnUiThread.
            var resultCode = -1
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) {
                val result = handlerApi.httpPost("sales/inventory.php", postData)
                resultCode = result.first
                content = result.second
            }.invokeOnCompletion { cause ->
                when (resultCode) {
                    // The callback still runs, so loading is hidden and, with the list already
                    // cleared, the empty frame is shown.
                    HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                        activity.runOnUiThread {
                            handlerAlert.setToast(content)
                            callback.invoke()
                        }
                    }
                    // The callback is not invoked here; the toast is shown and then logout is
                    // called.
                    HandlerApi.RESULT_EXPIRED -> {
                        activity.runOnUiThread {
                            handlerAlert.setToast(content)
                            activity.logout(true)
                        }
                    }
                    // Parsing runs on the completion handler's thread. Only the adapter update and
                    // the callback are posted to the UI thread.
                    HandlerApi.RESULT_SUCCESS -> {
                        val responseObj = JSONObject(content)
                        val responseJSONArray = responseObj.getJSONArray("inventory")
                        val stockItemList = ArrayList<StockItem>()
                        for (i in 0 until responseJSONArray.length()) {
                            val stockItemJSON = responseJSONArray.getJSONObject(i)
                            val stockItem = StockItem().apply {
                                id = stockItemJSON.getString("id")
                                code = stockItemJSON.getString("code")
                                name = stockItemJSON.getString("name")
                                scanCode = stockItemJSON.getString("scan_code")
                                categoryCode = stockItemJSON.getString("category_code")
                                categoryName = stockItemJSON.getString("category_name")
                                vendorCode = stockItemJSON.getString("vendor_code")
                                vendorName = stockItemJSON.getString("vendor_name")
                                brandCode = stockItemJSON.getString("brand_code")
                                brandName = stockItemJSON.getString("brand_name")
                                costingMode = stockItemJSON.getString("costing_mode")
                                baseUOM = stockItemJSON.getString("base_uom")
                                cost = stockItemJSON.getString("cost")
                                taxCode = stockItemJSON.getString("tax_code")
                                taxPercentage = stockItemJSON.getString("tax_perc")
                                // Only the exact string "YES" enables batch control. For example,
                                // "yes" or "NO" both give false.
                                batchControl = stockItemJSON.getString("batch_control") == "YES"
                            }
                            val uomJSONArray = stockItemJSON.getJSONArray("uoms")
                            for (j in 0 until uomJSONArray.length()) {
                                val uomJSON = uomJSONArray.getJSONObject(j)
                                val uom = UOM().apply {
                                    code = uomJSON.getString("code")
                                    rate = uomJSON.getString("rate")
                                }
                                // Each item's UOMs and prices are appended in server order to
                                // lists the new StockItem already holds.
                                stockItem.uomList.add(uom)
                            }
                            val priceJSONArray = stockItemJSON.getJSONArray("prices")
                            for (j in 0 until priceJSONArray.length()) {
                                val priceJSON = priceJSONArray.getJSONObject(j)
                                val price = Price().apply {
                                    groupCode = priceJSON.getString("group_code")
                                    unitPrice = priceJSON.getString("unit_price")
                                }
                                stockItem.priceList.add(price)
                            }
                            stockItemList.add(stockItem)
                        }
                        activity.runOnUiThread {
                            recyclerViewAdapter.addStockItems(stockItemList)
                            // Keep only the items that match a search typed before they arrived
                            recyclerViewAdapter.filterItem(searchText.text)
                            callback.invoke()
                        }
                    }
                }
            }
        } else {
            // No request is made here. The message replaces the default "No Item" text, and
            // loading is turned off directly because the callback will not run.
            setNoItem(true, "No Internet Connection")
            activity.loading(false)
        }
    }

    /**
     * The callback runs only on RESULT_SUCCESS, on the UI thread. On error this method hides
     * loading itself, since the caller's callback that would do so never runs.
     */
    fun retrieveStockBalance(stockItem: StockItem, callback: (ArrayList<StockBalance>) -> Unit) {
        // POST
        val user = handlerFiles.readFile("user", User::class.java)
        val postData = JSONObject().apply {
            put("user_id", user.id)
            put("session_token", activity.getFromPreference("session_token"))
            put("company", user.company)
            // Both the id and the code of the item are sent to identify it to the balance
            // endpoint.
            put("stock_id", stockItem.id)
            put("stock_code", stockItem.code)
        }
        var code = -1
        var content = ""
        lifecycleScope.launch(Dispatchers.IO) {
            val result = handlerApi.httpPost("sales/inventory_stock_balance.php", postData)
            code = result.first
            content = result.second
        }.invokeOnCompletion { cause ->
            when (code) {
                HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> {
                    activity.runOnUiThread {
                        handlerAlert.setToast(content)
                        activity.loading(false)
                    }
                }
                HandlerApi.RESULT_EXPIRED -> {
                    activity.runOnUiThread {
                        handlerAlert.setToast(content)
                        activity.logout(true)
                    }
                }
                HandlerApi.RESULT_SUCCESS -> {
                    val responseObj = JSONObject(content)
                    // Balances sit in a "balance" array nested inside the "stock_balance" object,
                    // not at the top level of the reply.
                    val stockBalanceObj = responseObj.getJSONObject("stock_balance")
                    val stockBalanceJSONArray = stockBalanceObj.getJSONArray("balance")
                    val stockBalanceList = ArrayList<StockBalance>()
                    for (i in 0 until stockBalanceJSONArray.length()) {
                        val stockBalanceJSON = stockBalanceJSONArray.getJSONObject(i)
                        val stockBalance = StockBalance().apply {
                            id = stockBalanceJSON.getString("id")
                            batch = stockBalanceJSON.getString("batch")
                            quantity= stockBalanceJSON.getString("quantity")
                        }
                        stockBalanceList.add(stockBalance)
                    }
                    activity.runOnUiThread {
                        callback(stockBalanceList)
                    }
                }
            }
        }
    }

    /**
     * Offline, this only shows a toast. The list and its empty state stay as they were, unlike the
     * offline branch of populateListFromAPI, which shows the no-connection frame.
     */
    fun sync() {
        if (handlerApi.isNetworkConnected()) {
            populateList()
        } else {
            handlerAlert.setToast("No network detected")
        }
    }

    companion object {
        /**
         * A constant label for this screen.
         */
        const val TAG = "View Stock Balance"
    }
}
