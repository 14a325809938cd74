/*
 * Line chart base styled on construction the same way as the bar base: bottom x axis, left axis
 * from 0 with 10% top space, right axis, description, pinch, scale and double-tap zoom disabled, a
 * 500 ms animation on both axes and a top-centred legend.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis

open class BaseLineChart(
    ctx: Context,
    attrs: AttributeSet
) : LineChart(ctx, attrs) {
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
        // Keeps the x-axis label interval at no less than 1.
        xAxis.granularity = 1f
        xAxis.isGranularityEnabled = true
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    }
}
