/*
 * Popup for a tapped bar of a BaseBarChart: it finds the data set holding the touched entry, then
 * shows the x label from the chart's x-axis formatter, a card in that set's colour and "label:
 * value" text. The x formatter is read once here, so it must be set on the chart before this
 * marker is built.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.priretor.salesapp.R
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.card.MaterialCardView
import java.math.BigDecimal
import java.math.RoundingMode

class BarMarkerView(
    private val ctx: Context,
    private val chart: BaseBarChart
) : MarkerView(ctx, R.layout.chart_marker_view) {
    private lateinit var nameText: TextView
    private lateinit var dataColorCard: MaterialCardView
    private lateinit var dataText: TextView
    private lateinit var xValueFormatter: ValueFormatter

    init {
        nameText = findViewById(R.id.name)
        dataColorCard = findViewById(R.id.data_color)
        dataText = findViewById(R.id.data)
        xValueFormatter = chart.xAxis.valueFormatter
        chartView = chart
    }

    override fun refreshContent(
        e: Entry?,
        highlight: Highlight?
    ) {
        val data = (chart.data as BarData).dataSets
        var dataSet: BarDataSet? = null
        // If several sets contain the entry the last one wins; if none does, dataSet stays null.
        for (b in data) {
            if (b.contains(e as BarEntry?)) dataSet = b as BarDataSet
        }

        nameText.text =
            e?.let { BigDecimal(it.x.toString()).setScale(0, RoundingMode.FLOOR).toFloat() }
                ?.let { xValueFormatter.getFormattedValue(it) }
        // Without a matching set the card falls back to black.
        dataColorCard.setCardBackgroundColor(dataSet?.color ?: ContextCompat.getColor(
            ctx,
            R.color.black
        ))
        dataText.text = "${dataSet?.label}: ${e?.y?.let { dataSet?.valueFormatter?.getFormattedValue(it) }}"
        // The base call comes after the text updates so the marker is measured with its new
        // content.
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Centres the marker on the point and lifts it 5 pixels above; a 200×80 marker is offset
        // by (-100, -85).
        return MPPointF(-(width / 2).toFloat(), -(height + 5).toFloat())
    }
}
