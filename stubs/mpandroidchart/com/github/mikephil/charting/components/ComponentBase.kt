// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

abstract class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase() {
    var text = ""
}

class Legend : ComponentBase() {
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
}

abstract class AxisBase : ComponentBase() {
    /** Without a formatter of its own the axis labels show the plain value. */
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}
    var granularity = 1f
    var isGranularityEnabled = false
    var axisMinimum = 0f
    var axisMaximum = 0f
    var isDrawGridLinesEnabled = true
        private set
    var isCenterAxisLabelsEnabled = false
        private set

    fun setDrawGridLines(enabled: Boolean) {
        isDrawGridLinesEnabled = enabled
    }

    /** Puts each label in the middle between two granularity steps instead of on a step. */
    fun setCenterAxisLabels(enabled: Boolean) {
        isCenterAxisLabelsEnabled = enabled
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    var position = XAxisPosition.TOP
}

class YAxis : AxisBase() {
    /** Headroom above the highest value, in percent of the axis range. */
    var spaceTop = 10f
}
