// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.highlight

/** A touched value: its position and the index of its data set. */
class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
