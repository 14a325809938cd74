/*
 * Shows the customers on the sales route for one chosen day and lets the user change that day.
 * onCreateView binds the views, starts the calendar at today and loads the list; the date card
 * opens a date picker whose choice rewrites the calendar and the date text, then reloads.
 * retrieveRouteList reads the day back from dateText, posts it to the API on an IO coroutine, and,
 * once the job finishes, fills the adapter and updates the empty-state frame on the UI thread.
 * Because the request reads the text rather than the calendar, dateText must be updated before
 * each call to retrieveRouteList.
 */
package com.priretor.salesapp.modules.route.fragments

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
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.main.activities.ActivityMain
import com.priretor.salesapp.main.fragments.BaseFragment
import com.priretor.salesapp.modules.customer.adapters.CustomerRecyclerViewAdapter
import com.priretor.salesapp.profiles.Customer
import com.priretor.salesapp.profiles.Site
import com.priretor.salesapp.profiles.User
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.MaterialDatePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class FragmentRoute(): BaseFragment() {

    lateinit var dayOfWeekText: TextView
    lateinit var dateText: TextView
    private lateinit var dateCardView: MaterialCardView
    private lateinit var recyclerView: RecyclerView
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    /**
     * Holds the selected day: the picker reads it for its initial selection and writes only year,
     * month and day into it, so the time of day from getInstance stays as it was.
     */
    lateinit var calendar: Calendar
    /**
     * This pattern must match the source format given to convertDateFormat in retrieveRouteList,
     * because the request date is parsed back out of the text this produces.
     */
    lateinit var sdf: SimpleDateFormat
    lateinit var recyclerViewAdapter: CustomerRecyclerViewAdapter

    companion object{
        const val TAG = "Route"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null parent means any layout_* attributes on the layout's root are not
        // applied.
        val view  = inflater.inflate(R.layout.fragment_route, null)

        // initialization
        dayOfWeekText = view.findViewById(R.id.day_of_week)
        dateCardView = view.findViewById(R.id.date_card_view)
        dateText = view.findViewById(R.id.date)
        recyclerView = view.findViewById(R.id.recycler_view)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // get today date
        calendar = Calendar.getInstance()
        sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

        dayOfWeekText.setText(handlerDateTime.getDayOfWeek(calendar))
        dateText.setText(sdf.format(calendar.time))

        // Starts empty; every reload clears it and adds the customers that arrive in the response.
        recyclerViewAdapter = CustomerRecyclerViewAdapter(this,ArrayList<Customer>())

        recyclerView.layoutManager = LinearLayoutManager(this.ctx)

        recyclerView.adapter = recyclerViewAdapter

        // The callback runs only when the response parses, and there it ends the loading
        // indicator; the error branches end it themselves.
        retrieveRouteList(){
            activity.loading(false)
        }

        dateCardView.setOnClickListener{
            val builder = MaterialDatePicker.Builder.datePicker()
                .setTitleText("Select date")
            // The picker opens on the date already shown; its selection is that day's UTC midnight.
            builder.setSelection(calendar.timeInMillis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))

            val builderTheme = builder.setTheme(
                R.style.ThemeOverlay_App_Calendar)
                .build()

            // Event when pick a date
            builderTheme.addOnPositiveButtonClickListener {
                // The picker returns UTC midnight of the chosen day, so its fields are read in
                // UTC. Read in local time, the same instant in a zone five hours behind UTC would
                // be 19:00 on the previous day, and the wrong day would be copied.
                val picked = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = it }
                calendar.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
                // Only the formatted day of this value is used, so cutting off the hour does not
                // change the text.
                var date = handlerDateTime.truncateHour(calendar.time)
                dayOfWeekText.text = handlerDateTime.getDayOfWeek(calendar)
                dateText.text = sdf.format(date)

                retrieveRouteList(){
                    activity.loading(false)
                }
            }

            builderTheme.show(fm, "calendar")
        }

        return view
    }

    /**
     * Reloads the day already in dateText; the "Sync" toast appears only when the response parses.
     */
    fun sync() {
        retrieveRouteList(){
            handlerAlert.setToast("Sync")
            activity.loading(false)
        }
    }

    /**
     * An empty message falls back to "No Item". The 100 ms slide from the bottom is started on the
     * frame's parent before the visibility changes, so showing or hiding the frame is animated.
     */
    fun setNoItem(noItem:Boolean, message:String = ""){
        noItemText.text = if (message.isEmpty()) "No Item" else message
        val slide = Slide(Gravity.BOTTOM)
        slide.duration = 100
        slide.addTarget(noItemFrame)
        TransitionManager.beginDelayedTransition((noItemFrame.parent as ViewGroup), slide)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    private fun retrieveRouteList(callback:() -> Unit){
        // When offline, no request is sent and the adapter is not cleared, so the previous list
        // stays behind the no-item frame.
        if (handlerApi.isNetworkConnected()){
            // Cleared before the request, so customers from the previous day cannot mix with the
            // new ones.
            recyclerViewAdapter.clearList()
            activity.loading(true)
            var user : User = handlerFiles.readFile("user", User::class.java)
            var postData = JSONObject()
            postData.put("user_id", user.id)
            postData.put("session_token", activity.getFromPreference("session_token"))
            postData.put("company", user.company)
            // The text shown as dd/MM/yyyy is reordered to year-first yyyy-MM-dd for the request.
            postData.put("date", handlerDateTime.convertDateFormat(dateText.text.toString(), "dd/MM/yyyy", "yyyy-MM-dd"))
            // A job cancelled with the fragment (or one that failed) ends with a cause and shows
            // nothing, rather than the -1 branch with empty content.
            var result = -1
            var content = ""
            // result and content are written on the IO thread and read only in the completion
            // handler, which runs after the block has finished.
            lifecycleScope.launch(Dispatchers.IO) {
                var res = handlerApi.httpPost("sales/sales_route.php",postData)
                result = res.first
                content = res.second
            }.invokeOnCompletion {
                if (it != null) return@invokeOnCompletion
                when(result){
                    0-> {}
                    HandlerApi.RESULT_SUCCESS-> try {
                        // retrieve api data
                        var json = JSONObject(content)
                        // getJSONArray and getString throw if a key is missing, which stops the
                        // loop at that customer and ends loading in the catch below.
                        var jsonCustomers = json.getJSONArray("customers")
                        for (i in 0 until jsonCustomers.length()) {
                            val jsonCustomer = jsonCustomers.getJSONObject(i)
                            var customer = Customer()
                            customer.id = jsonCustomer.getString("id")
                            customer.code = jsonCustomer.getString("code")
                            customer.nameDeliveryTo = jsonCustomer.getString("name")
                            customer.addressDeliveryTo = jsonCustomer.getString("address")
                            customer.nameBillTo = jsonCustomer.getString("name_bill_to")
                            customer.addressBillTo = jsonCustomer.getString("address_bill_to")
                            customer.contactPerson = jsonCustomer.getString("contact_person")
                            customer.telephone = jsonCustomer.getString("telephone")
                            customer.mobilePhone = jsonCustomer.getString("mobile_phone")
                            customer.priceGroup = jsonCustomer.getString("price_group")
                            // optString gives an empty string for a missing key, so a customer
                            // without this field counts as not blocked; only the exact value "YES"
                            // blocks.
                            customer.creditBlocked = jsonCustomer.optString("credit_blocked") == "YES"
                            val jsonSites = jsonCustomer.getJSONArray("sites")
                            for (j in 0 until jsonSites.length()) {
                                val jsonSite = jsonSites.getJSONObject(j)
                                var site = Site()
                                site.id = jsonSite.getString("id")
                                site.code = jsonSite.getString("code")
                                site.name = jsonSite.getString("name")
                                site.address = jsonSite.getString("address")
                                customer.sites.add(site)
                            }
                            // Each customer is posted to the UI thread separately, in response
                            // order. The posts run in the order they were made, so the final check
                            // at the end of the loop sees every added item.
                            activity.runOnUiThread{
                                recyclerViewAdapter.addItem(customer)
                            }
                        }
                        activity.runOnUiThread {
                            // The frame is shown when nothing was added and hidden when at least
                            // one customer arrived.
                            setNoItem(recyclerViewAdapter.itemCount == 0)
                            callback()
                        }
                    } catch (e: JSONException) {
                        // The error is not shown; only loading ends, and customers added before
                        // the failing entry stay in the list.
                        activity.runOnUiThread { activity.loading(false) }
                    }
                    // For an error result, content holds the message that is toasted.
                    HandlerApi.RESULT_ERROR-> activity.runOnUiThread { handlerAlert.setToast(content); activity.loading(false) }
                    HandlerApi.RESULT_EXPIRED-> {
                        activity.runOnUiThread {
                            handlerAlert.setToast(content)
                            (activity as ActivityMain).sessionExpired()
                        }
                    }
                    HandlerApi.RESULT_NO_NETWORK-> activity.runOnUiThread { handlerAlert.setToast(content); activity.loading(false) }
                }
            }
        }else{
            // No request is made in this branch, so the loading indicator is never turned on and
            // the callback is not run.
            setNoItem(true, "No Internet Connection")
        }
    }

}
