/*
 * Bar chart base with fixed styling set on construction: x axis at the bottom, left axis starting
 * at 0 with 10% headroom, right axis, description and every kind of zoom off, a 500 ms entry
 * animation and the legend centred at the top.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis

open class BaseBarChart(
    ctx: Context,
    attrs: AttributeSet
) : com.github.mikephil.charting.charts.BarChart(ctx, attrs) {
    init {
        xAxis.setDrawGridLines(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        axisLeft.setDrawGridLines(true)
        axisLeft.spaceTop = 10f
        axisLeft.axisMinimum = 0f
        axisRight.isEnabled = false
        description.isEnabled = false
        setPinchZoom(false)
        setScaleEnabled(false)
        isDoubleTapToZoomEnabled = false
        animateXY(500, 500)
        // With granularity 1 the x-axis labels are spaced at least one unit apart.
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    }
}
