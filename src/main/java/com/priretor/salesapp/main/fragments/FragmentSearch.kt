/*
 * Presents a searchable list of customers or sites, with the adapter chosen by comparing the class
 * given to the constructor against Customer and Site. onCreateView binds the views and sends each
 * text change to the adapter's filterItem. It then attaches the adapter and calls populate.
 * populate shows the progress frame, empties the adapter and loads items in an IO coroutine.
 * Customers come from the host activity when a network is reported, and sites come from the
 * customer selected in the hosting document activity. All adapter and view changes are posted back
 * through runOnUiThread.
 */
package com.priretor.salesapp.main.fragments

import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priretor.salesapp.R
import com.priretor.salesapp.main.adapters.BaseRecyclerViewAdapter
import com.priretor.salesapp.modules.customer.adapters.CustomerRecyclerViewAdapter
import com.priretor.salesapp.modules.customer.adapters.SiteRecyclerViewAdapter
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Site
import com.priretor.salesapp.views.MaterialEditText
import com.google.android.material.appbar.MaterialToolbar
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * className picks both the adapter and the data source. Any other class leaves the adapter null,
 * so the list stays empty and populate only toggles the progress frame.
 */
class FragmentSearch<T>(private val className: Class<T>, var callback: ((T?) -> Unit)) : BaseFragment() {
    // The fragment manager rebuilds the fragment through this one after recreation; onCreate then closes it.
    @Suppress("UNCHECKED_CAST")
    constructor() : this(Any::class.java as Class<T>, {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A search rebuilt after recreation has lost its callback, so it closes and the document shows again.
        if (savedInstanceState != null) parentFragmentManager.popBackStack()
    }

    private lateinit var toolbar           : MaterialToolbar
    private lateinit var searchText        : MaterialEditText
    private lateinit var recyclerView      : RecyclerView
    private lateinit var noItemFrame       : FrameLayout
    private lateinit var noItemText        : TextView
    private lateinit var progressFrame     : FrameLayout

    /**
     * This stays null before onCreateView and for classes other than Customer or Site, which is
     * why the text listener and populate use safe calls on it.
     */
    var recyclerViewAdapter: BaseRecyclerViewAdapter<out Serializable>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view : View = inflater.inflate(R.layout.fragment_search_listing_w_toolbar, null)
        toolbar          = view.findViewById(R.id.toolbar)
        searchText       = view.findViewById(R.id.search)
        recyclerView     = view.findViewById(R.id.recycler_view)
        noItemFrame      = view.findViewById(R.id.no_item_frame)
        noItemText       = view.findViewById(R.id.no_item_text)
        progressFrame    = view.findViewById(R.id.progress_frame)

        activity.setSupportActionBar(toolbar)
        setHasOptionsMenu(true)

        toolbar.title = "Search"
        toolbar.navigationIcon = ContextCompat.getDrawable(ctx, R.drawable.icon_down)
        toolbar.setNavigationOnClickListener {
            activity.onBackPressed()
        }

        searchText.doOnTextChange { s, start, before, count ->
            recyclerViewAdapter?.filterItem(s.toString())
        }

        recyclerViewAdapter = when (className) {
            Customer::class.java -> CustomerRecyclerViewAdapter(this, ArrayList())
            Site::class.java     -> SiteRecyclerViewAdapter(this, ArrayList())
            else                 -> null
        }
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter       = recyclerViewAdapter

        populate()

        return view
    }

    /**
     * The delayed transition must begin on the parent before the visibility change, so the frame
     * slides in or out from the bottom over 100 ms. The text is replaced even when the frame is
     * being hidden.
     */
    fun setNoItem(noItem: Boolean, text: String = "No Item") {
        val mTransition = Slide(Gravity.BOTTOM)
        mTransition.duration = 100
        mTransition.addTarget(noItemFrame)
        val parent = noItemFrame.parent as ViewGroup
        TransitionManager.beginDelayedTransition(parent, mTransition)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
        noItemText.text = text
    }

    fun loading(isLoading: Boolean) {
        progressFrame.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Clearing the adapter first lets a repeated call reload the list without duplicating items.
     */
    fun populate() {
        loading(true)
        recyclerViewAdapter?.clearList()

        lifecycleScope.launch(Dispatchers.IO) {
            when (className) {
                Customer::class.java -> {
                    // With no network, retrieveCustomerList is never called and the empty frame
                    // shows a connection message instead of the default text.
                    if (handlerApi.isNetworkConnected()) {
                        activity.retrieveCustomerList { customerList ->
                            activity.runOnUiThread {
                                (recyclerViewAdapter as CustomerRecyclerViewAdapter).addItems(customerList)
                                // The empty check runs after the items are added, so an empty
                                // customer list shows the default "No Item" text.
                                setNoItem((recyclerViewAdapter as CustomerRecyclerViewAdapter).itemCount == 0)
                            }
                        }
                    } else {
                        activity.runOnUiThread {
                            setNoItem(true, "No Internet Connection")
                        }
                    }
                }
                Site::class.java     -> {
                    val selectedCustomer = when (activity) {
                        is ActivityDocumentSalesOrder -> (activity as ActivityDocumentSalesOrder).selectedCustomer
                        is ActivityDocumentReturnOrder -> (activity as ActivityDocumentReturnOrder).selectedCustomer
                        else -> null
                    }

                    // Each site is added in its own UI-thread task. Posts from one thread run in
                    // order, so the empty check posted after the loop sees every site already
                    // added.
                    for (site in selectedCustomer!!.sites) {
                        activity.runOnUiThread {
                            (recyclerViewAdapter as SiteRecyclerViewAdapter).addItem(site)
                        }
                    }

                    activity.runOnUiThread {
                        setNoItem((recyclerViewAdapter as SiteRecyclerViewAdapter).itemCount == 0)
                    }
                }
                else                 -> null
            }
        }.invokeOnCompletion {
            // The completion handler can run on a background thread, so hiding the progress frame
            // is posted to the UI thread.
            activity.runOnUiThread {
                loading(false)
            }
        }
    }

    companion object {
        const val TAG = "Search"
    }
}
