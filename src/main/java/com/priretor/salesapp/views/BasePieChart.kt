/*
 * Pie chart base drawn as a donut with a hole at half the radius, no transparent ring, no slice
 * labels and no rotation; tapping a slice highlights it, and the chart animates in over 500 ms
 * with ease-in-out.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend

open class BasePieChart(
    ctx: Context,
    attrs: AttributeSet
) : PieChart(ctx, attrs) {
    init {
        description.isEnabled = false
        isDrawHoleEnabled = true
        isHighlightPerTapEnabled = true
        holeRadius = 50f
        isRotationEnabled = false
        transparentCircleRadius = 0f
        setDrawEntryLabels(false)
        animateY(500, Easing.EaseInOutQuad)
        setDrawEntryLabels(false)
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    }
}
