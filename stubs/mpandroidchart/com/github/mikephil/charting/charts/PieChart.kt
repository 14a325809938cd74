// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.data.PieData

open class PieChart(context: Context, attrs: AttributeSet?) : Chart<PieData>(context, attrs) {
    var isDrawHoleEnabled = true
    var isHighlightPerTapEnabled = true
    var isRotationEnabled = true
    var holeRadius = 50f
    var transparentCircleRadius = 55f
    var isDrawEntryLabelsEnabled = true
        private set

    fun setDrawEntryLabels(enabled: Boolean) {
        isDrawEntryLabelsEnabled = enabled
    }
}
