// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.data

/** The data sets a chart draws. */
abstract class ChartData<T : DataSet<*>>(val dataSets: MutableList<T>) {
    val dataSetCount: Int get() = dataSets.size

    fun getDataSetByIndex(index: Int): T = dataSets[index]
}

class BarData(dataSets: MutableList<BarDataSet>) : ChartData<BarDataSet>(dataSets) {
    /** Width of one bar in x units. */
    var barWidth = 0.85f
}

class LineData(dataSets: MutableList<LineDataSet>) : ChartData<LineDataSet>(dataSets)

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>(mutableListOf(dataSet)) {
    val dataSet: PieDataSet get() = dataSets[0]
}
