/*
 * Compound view that inflates the chart_bar layout into itself and holds a title, a no-data
 * message and a CustomBarChart. The title starts from the XML title attribute; setData replaces it
 * and hands the names and then the JSON data to the inner chart, while noData replaces it and
 * swaps the chart for the message.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.priretor.salesapp.R
import org.json.JSONArray
import org.json.JSONException
import kotlin.Throws

class BarChart @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private lateinit var titleText: TextView
    private lateinit var noDataText: TextView
    private lateinit var chart: CustomBarChart

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // Passing this as the root attaches the layout to this view, so the lookups below find its
        // children.
        val v = inflate(ctx, R.layout.chart_bar, this)
        titleText = v.findViewById(R.id.title)
        noDataText = v.findViewById(R.id.no_data)
        chart = v.findViewById(R.id.chart)
        val attributes: TypedArray = ctx.obtainStyledAttributes(
            attrs, R.styleable.BarChart
        )
        try {
            titleText.text = attributes.getString(R.styleable.BarChart_title) ?: ""
        } catch (ex: Exception) {
            Log.e("View", ex.message.toString())
        } finally {
            // Recycled in finally so the TypedArray is released even when reading the attribute
            // throws.
            attributes.recycle()
        }
    }

    @Throws(JSONException::class)
    fun setData(title: String, nameList: ArrayList<String>, data: JSONArray) {
        titleText.text = title
        chart.setNameArray(nameList)
        chart.addData(data)
    }

    fun noData(title: String) {
        titleText.text = title
        noDataText.visibility = View.VISIBLE
        chart.visibility = View.GONE
    }
}
