/*
 * Inflates chart_card into itself, fills the three text views from XML attributes, then paints the
 * figure with setColors. The gradient is sized from the figure's text when setColors runs, so
 * setData comes first here. Code that changes the figure later through setData must call setColors
 * again for the gradient to span the new width.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.priretor.salesapp.R

/**
 * A dashboard card showing one figure ([setData]) under a title, with a subtitle; the figure is
 * painted in a left-to-right gradient of the colours given to [setColors].
 */
class DashboardCard @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private var titleText: TextView
    private var subtitleText: TextView
    private var dataText: TextView

    init {
        // With this card as root, inflate returns the card itself, so the lookups search its new
        // children.
        val v = inflate(ctx, R.layout.chart_card, this)
        titleText = v.findViewById(R.id.title)
        subtitleText = v.findViewById(R.id.subtitle)
        dataText = v.findViewById(R.id.data)
        ctx.obtainStyledAttributes(attrs, R.styleable.DashboardCard).apply {
            try {
                setData(getString(R.styleable.DashboardCard_header_title) ?: "",
                        getString(R.styleable.DashboardCard_subtitle) ?: "",
                        getString(R.styleable.DashboardCard_data) ?: "")
                // Every colour falls back to a theme colour, so a card built from XML always gets
                // three colours and takes the gradient branch.
                setColors(intArrayOf(
                        getColor(R.styleable.DashboardCard_colorOne, ContextCompat.getColor(ctx, R.color.primary_dark)),
                        getColor(R.styleable.DashboardCard_colorTwo, ContextCompat.getColor(ctx, R.color.primary)),
                        getColor(R.styleable.DashboardCard_colorThree, ContextCompat.getColor(ctx, R.color.primary_light))))
            } catch (e: Exception) {
                Log.e("View", e.message.toString())
            } finally {
                recycle()
            }
        }
    }

    fun setData(title: String, subtitle: String, data: String) {
        titleText.text = title
        subtitleText.text = subtitle
        dataText.text = data
    }

    /**
     * Paints the figure in these colours, spread over the width of its current text; one colour
     * paints it plainly.
     */
    fun setColors(colors: IntArray) {
        // An empty array matches neither branch and leaves the paint as it was.
        when {
            colors.size > 1 -> {
                val width = dataText.paint.measureText(dataText.text.toString())
                // Null positions spread the colours evenly, and CLAMP keeps the end colour past
                // the text: three colours on a 120 px figure put their stops at 0, 60 and 120 px.
                dataText.paint.shader = LinearGradient(0f, 0f, width, 0f, colors, null,
                        Shader.TileMode.CLAMP)
                dataText.invalidate()
            }
            colors.size == 1 -> {
                // The shader is cleared first because a shader from an earlier gradient would
                // otherwise paint over the plain text colour.
                dataText.paint.shader = null
                dataText.setTextColor(colors[0])
            }
        }
    }
}
