// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.ChartData

/**
 * A chart with an x axis and a left and right y axis.
 */
abstract class BarLineChartBase<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : Chart<T>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var isDoubleTapToZoomEnabled = true
    var isPinchZoomEnabled = false
        private set
    var isScaleEnabled = true
        private set

    fun setPinchZoom(enabled: Boolean) {
        isPinchZoomEnabled = enabled
    }

    fun setScaleEnabled(enabled: Boolean) {
        isScaleEnabled = enabled
    }
}
