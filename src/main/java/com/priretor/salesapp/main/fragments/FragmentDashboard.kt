/*
 * Builds a dashboard screen by posting the stored user's id, company and session token to the
 * dashboard endpoint and turning each entry of the returned "response" array into a chart or card
 * view. onCreateView binds the views, loads the user and starts retrieveDashboard.
 * retrieveDashboard sends the request on the IO dispatcher and handles the result on the UI
 * thread. On success, generateCards sends each entry, by its "type", to one builder, which appends
 * its view to dashboardLayout. setNoItem slides a message frame in or out, for example when there
 * is no network.
 */
package com.priretor.salesapp.main.fragments

import android.graphics.Color
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.priretor.salesapp.R
import com.priretor.salesapp.enums.CardType
import com.priretor.salesapp.handlers.HandlerApi
import com.priretor.salesapp.profiles.User
import com.priretor.salesapp.views.BarChart
import com.priretor.salesapp.views.DashboardCard
import com.priretor.salesapp.views.LineChart
import com.priretor.salesapp.views.PieChart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class FragmentDashboard:BaseFragment() {
    private lateinit var user: User
    private lateinit var nameText: TextView
    private lateinit var dashboardLayout: LinearLayout
    private lateinit var noItemFrame: FrameLayout
    private lateinit var noItemText: TextView

    companion object{
        const val TAG = "Dashboard"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_dashboard, null)
        nameText = view.findViewById(R.id.profile_name)
        dashboardLayout = view.findViewById(R.id.dashboard_layout)
        noItemFrame = view.findViewById(R.id.no_item_frame)
        noItemText = view.findViewById(R.id.no_item_text)

        // The user must be loaded before retrieveDashboard, because the request body reads user.id
        // and user.company. The views must be bound first too, since setNoItem uses noItemText and
        // noItemFrame.
        user = handlerFiles.readFile<User>("user", User::class.java)
        nameText.text = user.name

        retrieveDashboard()

        return view
    }

    private fun generateCards(jsonArray: JSONArray) {
        // Entries are handled in array order, so views stack top to bottom as the server lists
        // them. An empty array adds nothing.
        for (i in 0..<jsonArray.length()) {
            val jsonObj = jsonArray.getJSONObject(i)
            val type = jsonObj.getString("type")
            // valueOf needs the exact, case-sensitive enum name. For example, "bar" throws
            // IllegalArgumentException, which retrieveDashboard catches.
            when (CardType.valueOf(type)) {
                CardType.BAR -> {
                    generateBarChart(jsonObj)
                }
                CardType.LINE -> {
                    generateLineChart(jsonObj)
                }
                CardType.PIE -> {
                    generatePieChart(jsonObj)
                }
                CardType.CARD -> {
                    generateCard(jsonObj)
                }
            }
        }
    }

    private fun generateBarChart(jsonObj: JSONObject) {
        val title = jsonObj.getString("title")
        val barChart = BarChart(ctx)

        // Only x_axis decides the empty state. When x_axis is present, data must also be a JSON
        // array, or getJSONArray throws.
        if (jsonObj.isNull("x_axis")) {
            barChart.noData(title)
        } else {
            val xAxis  = handlerApi.convertJSONArrayToArrayList(jsonObj.getJSONArray("x_axis"))
            val data = jsonObj.getJSONArray("data")
            barChart.setData(title, xAxis, data)
        }
        dashboardLayout.addView(barChart)
    }

    private fun generateLineChart(jsonObj: JSONObject) {
        val title = jsonObj.getString("title")
        val lineChart = LineChart(ctx)

        // The rule is the same as for the bar chart: a null or missing x_axis shows the empty
        // state.
        if (jsonObj.isNull("x_axis")) {
            lineChart.noData(title)
        } else {
            val xAxis  = handlerApi.convertJSONArrayToArrayList(jsonObj.getJSONArray("x_axis"))
            val data = jsonObj.getJSONArray("data")
            lineChart.setData(title, xAxis, data)
        }
        dashboardLayout.addView(lineChart)
    }

    private fun generatePieChart(jsonObj: JSONObject) {
        val title = jsonObj.getString("title")
        val pieChart = PieChart(ctx)

        // A pie has no axis, so a null, missing or zero-length data array shows the empty state.
        if (jsonObj.isNull("data") || jsonObj.getJSONArray("data").length() == 0) {
            pieChart.noData(title)
        } else {
            val data = jsonObj.getJSONArray("data")
            pieChart.setData(title, data)
        }
        dashboardLayout.addView(pieChart)
    }

    private fun generateCard(jsonObj: JSONObject) {
        val title = jsonObj.getString("title")
        val desc = jsonObj.getString("subtitle")
        // isNull is also true for a missing key, so either case shows the count as "0".
        val data = if (jsonObj.isNull("data")) "0" else jsonObj.getString("data")

        val card = DashboardCard(ctx)
        card.setData(title, desc, data)

        val cArr = ArrayList<Int>()
        // Color.parseColor turns each string into an int, for example "#FF8800". An unrecognised
        // string throws before the card is added to the layout.
        for (c in handlerApi.convertJSONArrayToArrayList(jsonObj.getJSONArray("colors"))) {
            cArr.add(Color.parseColor(c))
        }
        card.setColors(cArr.toIntArray())

        dashboardLayout.addView(card)
    }

    fun setNoItem(noItem : Boolean, message : String = "") {
        // An empty message falls back to "No Item".
        noItemText.text = message.ifEmpty { "No Item" }
        val t = Slide(Gravity.BOTTOM)
        t.duration = 100
        t.addTarget(noItemFrame)
        // The transition is started before the visibility change so that change is animated as a
        // 100 ms slide from the bottom within the frame's parent.
        TransitionManager.beginDelayedTransition(noItemFrame.parent as ViewGroup, t)
        noItemFrame.visibility = if (noItem) View.VISIBLE else View.GONE
    }

    private fun retrieveDashboard() {
        if (handlerApi.isNetworkConnected()) {
            // The no-item frame is hidden and the loading indicator shown before the request
            // starts.
            setNoItem(false)
            activity.loading(true)

            val postData = JSONObject().apply {
                put("user_id", user.id)
                put("session_token", activity.getFromPreference("session_token"))
                put("company", user.company)
            }

            // result and content are written on the IO thread and read only in the completion
            // handler. If the job is cancelled before httpPost returns, they keep -1 and an empty
            // string.
            var result = -1
            var content = ""
            lifecycleScope.launch(Dispatchers.IO) { // run in background
                val res = handlerApi.httpPost("sales/dashboard.php", postData)
                result = res.first
                content = res.second

            }.invokeOnCompletion {
                // A completion handler can run on the thread that finished the job, so all view
                // work is posted to the UI thread.
                activity.runOnUiThread {
                    when (result) {
                        HandlerApi.RESULT_NO_NETWORK, HandlerApi.RESULT_ERROR -> handlerAlert.setToast(content)
                        // session no longer valid
                        HandlerApi.RESULT_EXPIRED -> {
                            handlerAlert.setToast(content)
                            activity.logout(true)
                        }
                        HandlerApi.RESULT_SUCCESS -> {
                            // The body must be a JSON object whose "response" key holds the array
                            // of entries.
                            val dataJSON = JSONObject(content).getJSONArray("response")
                            // An unknown card type or colour stops the cards there, not the app.
                            try {
                                generateCards(dataJSON)
                            } catch (e: IllegalArgumentException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // Loading is cleared after every result, including a code that no branch above
                    // handles.
                    activity.loading(false)
                }
            }
        } else setNoItem(true, "No Internet Connection")
    }
}
