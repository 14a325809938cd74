/*
 * Wraps a Material exposed dropdown. Construction inflates material_dropdown, applies hint, text,
 * colour, size, style and enabled state from XML, and makes focusing the field clear its error.
 * Callers fill the choices with setDropdownList, listen through setOnItemClickListener, and read
 * or set the value, error and enabled state. They can use either the properties or the Java-style
 * accessors, and both reach the same two child views.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.priretor.salesapp.R
import com.google.android.material.textfield.TextInputLayout

/**
 * An exposed dropdown menu: a [TextInputLayout] around a non-editable [AutoCompleteTextView]
 * whose choices are set with [setDropdownList].
 */
class MaterialDropdown @JvmOverloads constructor(private val ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private var textInputLayout: TextInputLayout
    private var autoCompleteTextView: AutoCompleteTextView

    init {
        val view = inflate(ctx, R.layout.material_dropdown, this)
        textInputLayout = view.findViewById(R.id.text_input_layout)
        autoCompleteTextView = view.findViewById(R.id.auto_complete_text_view)
        // Same layout and child ids in every instance: keep each instance's text its own.
        autoCompleteTextView.isSaveEnabled = false
        ctx.obtainStyledAttributes(attrs, R.styleable.MaterialDropdown).apply {
            try {
                textInputLayout.hint = getString(R.styleable.MaterialDropdown_android_hint) ?: ""
                autoCompleteTextView.setText(getString(R.styleable.MaterialDropdown_android_text) ?: "", false)
                // Each attribute falls back to the field's current value, so one left out of the
                // XML keeps the layout's own colour, size or style.
                autoCompleteTextView.setTextColor(getColor(R.styleable.MaterialDropdown_android_textColor,
                        autoCompleteTextView.currentTextColor))
                // The size is read in pixels and set with COMPLEX_UNIT_PX, so it is not scaled a
                // second time.
                autoCompleteTextView.setTextSize(COMPLEX_UNIT_PX, getDimensionPixelSize(
                        R.styleable.MaterialDropdown_android_textSize, autoCompleteTextView.textSize.toInt()).toFloat())
                autoCompleteTextView.setTypeface(autoCompleteTextView.typeface,
                        getInt(R.styleable.MaterialDropdown_android_textStyle, Typeface.NORMAL))
                // This goes through the enable setter below, so the layout and the inner field
                // start in the same state.
                enable = getBoolean(R.styleable.MaterialDropdown_android_enabled, true)
            } catch (e: Exception) {
                Log.e("View", e.message.toString())
            } finally {
                recycle()
            }
        }
        // Gaining focus turns the error off, so its message disappears once the user returns to
        // the field.
        autoCompleteTextView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) textInputLayout.isErrorEnabled = false
        }
    }

    fun setDropdownList(list: ArrayList<String>) {
        // A new adapter is built on each call and shows the entries of the given list.
        autoCompleteTextView.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, list))
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        autoCompleteTextView.onItemClickListener = listener
    }

    fun focus(): Boolean {
        return autoCompleteTextView.requestFocus()
    }

    var text: String
        get() = autoCompleteTextView.text.toString()
        set(value) {
            // Without filtering, so the whole list stays on offer after a value is set.
            autoCompleteTextView.setText(value, false)
        }

    var error: String
        get() = textInputLayout.error.toString()
        set(value) {
            // A non-empty message shows under the field and tints the start icon with the error
            // colour. An empty one turns the error off, which removes the message area.
            textInputLayout.error = value
            if (value.isNotEmpty()) {
                textInputLayout.setStartIconTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.error)))
            } else {
                textInputLayout.isErrorEnabled = false
            }
        }

    var enable: Boolean
        get() = textInputLayout.isEnabled
        set(value) {
            textInputLayout.isEnabled = value
            autoCompleteTextView.isEnabled = value
        }

    // Callers use both the properties and the Java-style accessors.
    @JvmName("textOf") fun getText(): String = text
    @JvmName("putText") fun setText(value: String) { text = value }
    @JvmName("putError") fun setError(value: String) { error = value }
    @JvmName("putEnable") fun setEnable(value: Boolean) { enable = value }
}
