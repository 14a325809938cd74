/*
 * Wraps a pie chart with a title and a no-data message. Construction inflates chart_pie and reads
 * the title attribute. setData replaces the title and slices, and noData swaps the chart for the
 * message. setData does not change visibility, so a chart hidden by noData stays hidden.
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
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.priretor.salesapp.R
import com.priretor.salesapp.utilities.DefaultValueFormatter
import org.json.JSONArray
import org.json.JSONException
import kotlin.Throws

class PieChart @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private lateinit var titleText: TextView
    private lateinit var noDataText: TextView
    private lateinit var chart: BasePieChart

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val v = inflate(ctx, R.layout.chart_pie, this)
        titleText = v.findViewById(R.id.title)
        noDataText = v.findViewById(R.id.no_data)
        chart = v.findViewById(R.id.chart)
        val attributes: TypedArray = ctx.obtainStyledAttributes(
            attrs, R.styleable.PieChart
        )
        try {
            titleText.text = attributes.getString(R.styleable.PieChart_title) ?: ""
        } catch (ex: Exception) {
            Log.e("View", ex.message.toString())
        } finally {
            // Recycling in finally releases the TypedArray even if reading the title throws.
            attributes.recycle()
        }
    }

    /**
     * Draws one slice from each element of [data]:
     * `{"label": "…", "color": "#RRGGBB", "data": value}`; the legend names the slices.
     */
    @Throws(JSONException::class)
    fun setData(title: String, data: JSONArray) {
        titleText.text = title
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        for (i in 0..<data.length()) {
            val slice = data.getJSONObject(i)
            // Entries and colours are built in step, so slice i takes colour i. A non-numeric
            // value or a malformed colour throws before chart.data changes, so the old slices
            // stay.
            entries.add(PieEntry(slice.getDouble("data").toFloat(), slice.getString("label")))
            colors.add(Color.parseColor(slice.getString("color")))
        }
        // The data set's own label is empty, leaving the legend to the slice labels.
        val dataSet = PieDataSet(entries, "")
        dataSet.colors = colors
        dataSet.valueFormatter = DefaultValueFormatter()
        // An empty array gives a data set with no slices.
        chart.data = PieData(dataSet)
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
