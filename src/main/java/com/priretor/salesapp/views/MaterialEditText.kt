/*
 * Combines a Material TextInputLayout and its inner TextInputEditText, both inflated from one
 * layout, into a single view configured from XML attributes. The init block reads the styleable
 * values once and applies them to the inner views. It also installs focus listeners that show or
 * hide the keyboard, clear the error state, or open a date picker when the calendar attribute is
 * set. Afterwards callers use the text, error and enable properties or the wrapper methods, which
 * forward to the two inner views. The date picker writes its choice back into the edit text as a
 * yyyy-MM-dd string, both parsed and formatted in UTC.
 */
package com.priretor.salesapp.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.text.method.SingleLineTransformationMethod
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import com.priretor.salesapp.R
import com.priretor.salesapp.handlers.HandlerUtilities
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MaterialEditText @JvmOverloads constructor(private val ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var textInputEditText: TextInputEditText

    /**
     * Soft keyboard show and hide calls go through this helper, built from the same context as the
     * view.
     */
    private val handlerUtilities = HandlerUtilities(ctx)

    init {
        val view = inflate(ctx, R.layout.material_edit_text, this)
        textInputLayout = view.findViewById(R.id.text_input_layout)
        textInputEditText = view.findViewById(R.id.text_input_edit_text)
        // Each instance inflates the same child ids, so letting the inner field save its own state
        // could restore one instance's text into another; the text comes from attributes and
        // setText instead.
        textInputEditText.isSaveEnabled = false
        // The finally block recycles the TypedArray whether setup succeeds or throws.
        ctx.obtainStyledAttributes(attrs, R.styleable.MaterialEditText).apply {
            try {
                val hint = getString(R.styleable.MaterialEditText_android_hint) ?: ""
                val text = getString(R.styleable.MaterialEditText_android_text) ?: ""
                val textColor = getColor(R.styleable.MaterialEditText_android_textColor,
                        textInputEditText.currentTextColor)
                val endIconMode = getInt(R.styleable.MaterialEditText_endIconMode,
                        textInputLayout.endIconMode)
                val inputType = getInt(R.styleable.MaterialEditText_android_inputType,
                        InputType.TYPE_CLASS_TEXT)
                val imeOptions = getInt(R.styleable.MaterialEditText_android_imeOptions,
                        textInputEditText.imeOptions)
                val maxLines = getInt(R.styleable.MaterialEditText_android_maxLines,
                        textInputEditText.maxLines)
                // getDimensionPixelSize already returns pixels, which is why the size is applied
                // with COMPLEX_UNIT_PX below. The fallback truncates the current size, so 42.7f px
                // becomes 42.
                val textSize = getDimensionPixelSize(R.styleable.MaterialEditText_android_textSize,
                        textInputEditText.textSize.toInt())
                val textStyle = getInt(R.styleable.MaterialEditText_android_textStyle,
                        Typeface.NORMAL)
                val startIconDrawable = getDrawable(R.styleable.MaterialEditText_startIconDrawable)
                val enabled = getBoolean(R.styleable.MaterialEditText_android_enabled, true)
                val hasCalendar = getBoolean(R.styleable.MaterialEditText_calendar, false)
                val showNumKeyboard = getBoolean(R.styleable.MaterialEditText_showNumKeyboard,
                        false)
                val numInputType = getBoolean (R.styleable.MaterialEditText_numInputType, false)

                textInputLayout.hint = hint
                textInputEditText.setText(text)
                textInputEditText.setTextColor(textColor)
                textInputLayout.endIconMode = endIconMode
                textInputEditText.inputType = inputType
                textInputEditText.imeOptions = imeOptions
                textInputEditText.maxLines = maxLines
                textInputEditText.setTextSize(COMPLEX_UNIT_PX, textSize.toFloat())
                // Applies the bold or italic style flags to the field's current typeface rather
                // than replacing the font.
                textInputEditText.setTypeface(textInputEditText.typeface, textStyle)
                textInputEditText.isEnabled = enabled
                val primaryColor = ColorStateList.valueOf(ContextCompat.getColor(ctx,R.color.black_a38))

                // The start icon begins in the neutral tint; the error setter switches it to the
                // error color, and gaining focus switches it back.
                textInputLayout.setStartIconTintList(primaryColor)

                // On gaining focus this resets the icon tint and hides the error. Calendar fields
                // then open the picker instead of the keyboard. The captured inputType is the
                // attribute value, not the overrides applied further down.
                textInputEditText.setOnFocusChangeListener { view, b ->
                    when (b) {
                        true -> {
                            textInputLayout.setStartIconTintList(primaryColor)
                            textInputLayout.isErrorEnabled = false
                            when {
                                hasCalendar -> showCalendar()
                                inputType != InputType.TYPE_NULL -> {
                                    handlerUtilities.showKeyboard(view)
                                }
                            }
                        }

                        else -> {
                            // Calendar and TYPE_NULL fields never opened the keyboard, so only
                            // other fields hide it when focus leaves.
                            if (!hasCalendar && inputType != InputType.TYPE_NULL) {
                                handlerUtilities.hideKeyboard(view)
                            }
                            textInputLayout.clearFocus()
                        }
                    }
                }

                // Focus landing on the outer layout is passed on to the edit text, so the listener
                // above still runs.
                textInputLayout.setOnFocusChangeListener { _, b ->
                    when (b) {
                        true -> textInputEditText.requestFocus()
                        else -> {}
                    }
                }

                if (startIconDrawable != null) {
                    textInputLayout.startIconDrawable = startIconDrawable
                }

                // TYPE_NULL keeps the soft keyboard from opening through the field, and the cursor
                // is hidden because the value only arrives from the date picker.
                if (hasCalendar) {
                    textInputEditText.isCursorVisible = false
                    textInputEditText.inputType = InputType.TYPE_NULL
                }

                if (showNumKeyboard) {
                    // Numeric keypad; the transformation keeps the digits visible
                    textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType
                            .TYPE_NUMBER_VARIATION_PASSWORD
                    textInputEditText.transformationMethod = SingleLineTransformationMethod
                            .getInstance()
                }

                // This runs after the numeric-keyboard and calendar blocks, so it wins when
                // several are set. For example, with calendar and numInputType both true, the
                // field ends up as TYPE_CLASS_NUMBER with the decimal flag.
                if (numInputType) {
                    textInputEditText.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType
                            .TYPE_CLASS_NUMBER
                }
            } catch (e: Exception) {
                // Any exception is logged under the tag "View", and the remaining setup steps
                // after it are skipped.
                Log.e("View", e.message.toString())
            } finally {
                recycle()
            }
        }
    }

    fun setOnEditorActionListener(onEditorActionListener: TextView.OnEditorActionListener) {
        textInputEditText.setOnEditorActionListener(onEditorActionListener)
    }

    fun doOnTextChange(onTextChangeListener: (text: CharSequence?, start: Int, before: Int,
                                              count: Int) -> Unit) {
        textInputEditText.doOnTextChanged(onTextChangeListener)
    }

    fun focus(): Boolean {
        return textInputEditText.requestFocus()
    }

    /**
     * This replaces the focus listener set in init, so keyboard handling, the calendar picker and
     * the icon tint reset no longer run; focus gain only hides the error and calls the listener.
     */
    fun addOnClickListener(listener: () -> Unit) {
        textInputEditText.setOnFocusChangeListener { view, b ->
            when (b) {
                true -> {
                    textInputLayout.isErrorEnabled = false
                    listener()
                }

                else -> {
                    handlerUtilities.hideKeyboard(view)
                    textInputLayout.clearFocus()
                }
            }
        }
    }

    fun setSelection(position: Int) {
        textInputEditText.setSelection(position)
    }

    fun setInputType(inputType: Int) {
        textInputEditText.inputType = inputType
    }

    var text: String
        get() = textInputEditText.text.toString()
        set(value) {
            textInputEditText.setText(value)
        }

    var error: String
        get() = textInputLayout.error.toString()
        set(value) {
            // A non-empty message is shown with the start icon tinted in the error color. An empty
            // string turns the error area off but leaves the tint until the field next gains focus
            // through the init listener.
            textInputLayout.error = value
            when {
                value.isNotEmpty() -> {
                    val errorColor = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.error))

                    textInputLayout.setStartIconTintList(errorColor)
                }

                else -> {
                    textInputLayout.isErrorEnabled = false
                }
            }
        }

    var enable: Boolean
        get() = textInputEditText.isEnabled
        set(value) {
            textInputLayout.isEnabled = value
        }

    // Callers use both the properties and the Java-style accessors.
    @JvmName("textOf") fun getText(): String = text
    /**
     * These renamed JVM functions keep the Kotlin names setText, setError and setEnable while
     * avoiding a signature clash with the property accessors.
     */
    @JvmName("putText") fun setText(value: String) { text = value }
    @JvmName("putError") fun setError(value: String) { error = value }
    @JvmName("putEnable") fun setEnable(value: Boolean) { enable = value }

    private fun showCalendar() {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The picker's selection is UTC milliseconds, so parsing and formatting in UTC keeps the
        // same calendar day in both directions.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val builder = MaterialDatePicker.Builder.datePicker().setTitleText("Select date")
                .setTheme(R.style.ThemeOverlay_App_Calendar)
        when {
            // Existing text is parsed to preselect that day. Text not matching yyyy-MM-dd makes
            // parse throw, and this method does not catch it.
            textInputEditText.text.toString().isNotEmpty() -> {
                val calendar = Calendar.getInstance(Locale.getDefault())
                val existingDate = sdf.parse(textInputEditText.text.toString())
                calendar.time = existingDate!!

                builder.setSelection(calendar.timeInMillis)
            }

            else -> {
                // An empty field preselects the current moment.
                val todayInMilliSeconds = Calendar.getInstance().timeInMillis

                builder.setSelection(todayInMilliSeconds)
            }
        }

        val datePicker = builder.build()

        datePicker.addOnPositiveButtonClickListener {
            // The picked UTC milliseconds are formatted back into the field as yyyy-MM-dd.
            textInputEditText.setText(sdf.format(Date(it)))
        }

        datePicker.addOnDismissListener {
            // Clearing focus on dismissal means the next tap gains focus again and reopens the
            // picker.
            textInputLayout.clearFocus()
        }

        // The context must be an AppCompatActivity, since its support fragment manager hosts the
        // picker.
        datePicker.show((ctx as AppCompatActivity).supportFragmentManager, "calendar")
    }
}
