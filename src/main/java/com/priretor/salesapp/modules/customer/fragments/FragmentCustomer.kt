/*
 * Shows a searchable list of customers in a fragment. When the view is created, it inflates a
 * search-and-list layout and passes search text to the adapter's filter. If the network is
 * connected, it then fills the adapter from the activity's customer retrieval callback, switching
 * the activity's loading indicator on and off around the fetch. sync clears the list and repeats
 * that fetch, while populateList reads the local customer table on an IO coroutine instead. Each
 * of these paths ends by calling setNoItem to show or hide the empty-state banner.
 */
package com.priretor.salesapp.modules.customer.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.adapters.CustomerRecyclerViewAdapter
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.views.MaterialEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FragmentCustomer : BaseFragment(){

    private lateinit var searchText: MaterialEditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: CustomerRecyclerViewAdapter
    /**
     * Created empty and handed to the adapter in onCreateView; the fetch callbacks take a
     * parameter of the same name that shadows this field.
     */
    private lateinit var customerList: ArrayList<Customer>

    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    companion object {
        const val TAG = "Customer"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootLayout = inflater.inflate(R.layout.fragment_search_listing, null)
        searchText = rootLayout.findViewById(R.id.search)
        recyclerView = rootLayout.findViewById(R.id.recycler_view)
        noItemFrame = rootLayout.findViewById(R.id.no_item_frame)
        noItemText = rootLayout.findViewById(R.id.no_item_text)

        // Every change of the search text hands the whole current string to the adapter's
        // filterItem.
        searchText.doOnTextChange { text, _, _, _ ->
            recyclerViewAdapter.filterItem(text.toString())
        }

        customerList = ArrayList()
        recyclerViewAdapter = CustomerRecyclerViewAdapter(this, customerList)

        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = recyclerViewAdapter

        // Loading is switched on before the network check, so each branch below switches it off
        // again: the callback does so after adding items, and the offline branch does so at once.
        activity.loading(true)
        if (handlerApi.isNetworkConnected()) {
            activity.retrieveCustomerList { customerList: ArrayList<Customer> ->
                recyclerViewAdapter.addItems(customerList)

                activity.loading(false)
                setNoItem(recyclerViewAdapter.itemCount == 0)
            }
        } else {
            activity.loading(false)
            setNoItem(true, "No Internet Connection")
        }

        return rootLayout
    }

    /**
     * Clears the adapter first, so the retrieved items replace the shown ones instead of being
     * appended; with no network, the list is left as it is and only a toast appears.
     */
    fun sync() {
        if (handlerApi.isNetworkConnected()) {
            recyclerViewAdapter.clearList()

            activity.loading(true)
            activity.retrieveCustomerList { customerList: ArrayList<Customer> ->
                recyclerViewAdapter.addItems(customerList)
                handlerAlert.setToast("Sync")

                activity.loading(false)
                setNoItem(recyclerViewAdapter.itemCount == 0)
            }

        } else {
            handlerAlert.setToast("No network detected")
        }
    }

    /**
     * Slides the empty-state frame in from or out to the bottom over 100 ms; the text is set in
     * both cases, so hiding also resets the label to the given or default text.
     */
    fun setNoItem(noItem: Boolean, text: String = "No Item") {
        val transition = Slide(Gravity.BOTTOM)
        transition.duration = 100
        transition.addTarget(noItemFrame)

        // Must run before the visibility change so the transition records it; the cast requires
        // the frame's parent to be a ViewGroup.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, transition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
        noItemText.text = text
    }

    /**
     * Fills the list from the local customer table rather than the network, then runs the callback
     * on the UI thread after the coroutine ends.
     */
    private fun populateList(callback: () -> Unit) {
        recyclerViewAdapter.clearList()

        val job = lifecycleScope.launch(Dispatchers.IO) {
            var customerList = activity.handlerSQLite.getAllData("customer").map { dataValue ->
                Customer().populateFromSQLite(activity.handlerSQLite, dataValue)
            } as ArrayList<Customer>
            // Read the table once more after a short wait if it is still empty
            if (customerList.isEmpty()) {
                // Waits one second before the second and last read; if the table is still empty,
                // the banner is shown.
                delay(1000)
                customerList = activity.handlerSQLite.getAllData("customer").map { dataValue ->
                    Customer().populateFromSQLite(activity.handlerSQLite, dataValue)
                } as ArrayList<Customer>
            }
            // The coroutine runs on an IO thread, so the adapter is updated through the UI thread.
            activity.runOnUiThread {
                recyclerViewAdapter.addItems(customerList)
            }
        }
        // The completion handler runs whether the coroutine finishes, fails or is cancelled, so
        // the banner check and the callback happen in every case.
        job.invokeOnCompletion {
            activity.runOnUiThread {
                setNoItem(recyclerViewAdapter.itemCount == 0)
                callback()
            }
        }
    }

}
