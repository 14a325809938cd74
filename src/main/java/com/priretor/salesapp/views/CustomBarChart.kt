package com.priretor.salesapp.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.priretor.salesapp.utilities.DefaultValueFormatter
import org.json.JSONArray
import org.json.JSONException
import kotlin.Throws

/**
 * The bar chart of chart_bar: one group of bars per x-axis name, one bar per data set in each
 * group. Group i spans x i..i+1, so flooring a bar's x gives the index of its name.
 */
class CustomBarChart(
    ctx: Context,
    attrs: AttributeSet
) : BaseBarChart(ctx, attrs) {
    private val nameArray = ArrayList<String>()

    init {
        // Set before the marker is built, because the marker keeps the formatter it finds.
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return nameArray.getOrNull(value.toInt()) ?: ""
            }
        }
        xAxis.setCenterAxisLabels(true)
        axisLeft.valueFormatter = DefaultValueFormatter()
        marker = BarMarkerView(ctx, this)
    }

    fun setNameArray(nameList: ArrayList<String>) {
        nameArray.clear()
        nameArray.addAll(nameList)
    }

    /**
     * Builds one data set from each element of [data]:
     * `{"label": "…", "color": "#RRGGBB", "data": [a value for each name, in the names' order]}`.
     */
    @Throws(JSONException::class)
    fun addData(data: JSONArray) {
        // The bars of a group share 0.8 of its width; the rest is the gap between groups.
        val barWidth = 0.8f / data.length()
        val dataSets = ArrayList<BarDataSet>()
        for (i in 0..<data.length()) {
            val set = data.getJSONObject(i)
            val values = set.getJSONArray("data")
            val entries = ArrayList<BarEntry>()
            for (j in 0..<values.length()) {
                entries.add(BarEntry(j + 0.1f + barWidth * (i + 0.5f), values.getDouble(j).toFloat()))
            }
            val dataSet = BarDataSet(entries, set.getString("label"))
            dataSet.color = Color.parseColor(set.getString("color"))
            dataSet.valueFormatter = DefaultValueFormatter()
            dataSets.add(dataSet)
        }
        val barData = BarData(dataSets)
        barData.barWidth = barWidth
        xAxis.axisMinimum = 0f
        xAxis.axisMaximum = nameArray.size.toFloat()
        this.data = barData
        invalidate()
    }
}
