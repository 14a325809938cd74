/*
 * Wraps a line chart with a title and a no-data message. Construction inflates chart_line and
 * takes the title from the XML attribute. setData replaces the title, axis labels and lines, and
 * noData swaps the chart for the message. setData sets only content and never visibility, so after
 * noData the chart stays hidden until its visibility is set again.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.priretor.salesapp.R
import com.priretor.salesapp.utilities.DefaultValueFormatter
import org.json.JSONArray
import org.json.JSONException
import kotlin.Throws

class LineChart @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private lateinit var titleText: TextView
    private lateinit var noDataText: TextView
    private lateinit var chart: BaseLineChart

    init {
        // The init block runs after the primary constructor, so the lateinit views are assigned
        // before any caller can reach setData or noData.
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val v = inflate(ctx, R.layout.chart_line, this)
        titleText = v.findViewById(R.id.title)
        noDataText = v.findViewById(R.id.no_data)
        chart = v.findViewById(R.id.chart)
        val attributes: TypedArray = ctx.obtainStyledAttributes(
            attrs, R.styleable.LineChart
        )
        try {
            titleText.text = attributes.getString(R.styleable.LineChart_title) ?: ""
        } catch (ex: Exception) {
            Log.e("View", ex.message.toString())
        } finally {
            // Recycling in finally returns the TypedArray even when reading the title throws; that
            // error is only logged.
            attributes.recycle()
        }
    }

    /**
     * Draws one line from each element of [data]:
     * `{"label": "…", "color": "#RRGGBB", "data": [a value for each name, in the names' order]}`;
     * point j stands at x j, labelled with nameList[j].
     */
    @Throws(JSONException::class)
    fun setData(title: String, nameList: ArrayList<String>, data: JSONArray) {
        titleText.text = title
        chart.xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // The label reads the nameList passed in, not a copy, and truncates x: 2.0 gives
                // nameList[2], and an x past the list gives an empty label.
                return nameList.getOrNull(value.toInt()) ?: ""
            }
        }
        val dataSets = ArrayList<LineDataSet>()
        for (i in 0..<data.length()) {
            val set = data.getJSONObject(i)
            val values = set.getJSONArray("data")
            val entries = ArrayList<Entry>()
            for (j in 0..<values.length()) {
                // getDouble throws JSONException on a non-numeric value, and parseColor below
                // throws on a malformed colour. Either happens before chart.data is assigned, so
                // the old lines stay.
                entries.add(Entry(j.toFloat(), values.getDouble(j).toFloat()))
            }
            val dataSet = LineDataSet(entries, set.getString("label"))
            dataSet.color = Color.parseColor(set.getString("color"))
            dataSet.valueFormatter = DefaultValueFormatter()
            dataSets.add(dataSet)
        }
        chart.data = LineData(dataSets)
        chart.invalidate()
    }

    /**
     * Shows the no-data text in place of the chart and keeps only the title.
     */
    fun noData(title: String) {
        titleText.text = title
        noDataText.visibility = View.VISIBLE
        chart.visibility = View.GONE
    }
}
