/*
 * A Material text input layout that inflates its own edit text and a trailing label, moves the
 * label into the edit text's frame, and sets icon, hint, input type, padding and height from
 * styled attributes and a stored preference. Callers then switch the field between neutral, error
 * and green backgrounds, or set trailing text that reserves end padding. The hasLeadingIcon flag,
 * fixed in init, decides whether the error state may take the end drawable for a cross and install
 * a touch listener. removeErrorBorder undoes both, and setGreenBorder calls it first.
 */
package com.belratro.core

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MarginLayoutParamsCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class CustomTextInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextInputLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Sizes in dp, turned into pixels by Helpers.toDP each time they are used.
         */
        private const val HORIZONTAL_SPACING = 24
        private const val ICON_RIGHT_SPACING = 16
        private const val ICON_TEXT_SPACING = 16
        private const val FIELD_HEIGHT = 48
    }

    private val textInputEditText: TextInputEditText
    private val trailingTxt: TextView
    /**
     * When true, the start drawable belongs to the icon, and the error and neutral states leave
     * drawables and touch handling alone.
     */
    private val hasLeadingIcon: Boolean

    init {
        View.inflate(context, R.layout.custom_text_input, this)
        isFocusableInTouchMode = true

        textInputEditText = findViewById(R.id.text_input_edit_text)
        trailingTxt = findViewById(R.id.trailing_text)
        // The layout stacks its own children, so the trailing text moves into the field's frame,
        // where it shows over the field's end.
        removeView(trailingTxt)
        (textInputEditText.parent as FrameLayout).addView(trailingTxt,
            FrameLayout.LayoutParams(trailingTxt.layoutParams as MarginLayoutParams).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            })

        // Every attribute read happens before the recycle at the end of init.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextInput)
        val leadingIcon = typedArray.getResourceId(R.styleable.CustomTextInput_leadingIcon, 0)
        // A resource id of 0 means the attribute was not set.
        if (leadingIcon != 0) {
            hasLeadingIcon = true
            textInputEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                leadingIcon, 0, 0, 0
            )
            textInputEditText.compoundDrawablePadding = Helpers.toDP(context, ICON_TEXT_SPACING)
        } else {
            hasLeadingIcon = false
        }

        // Configure padding
        textInputEditText.setPaddingRelative(
            Helpers.toDP(context, HORIZONTAL_SPACING),
            0,
            Helpers.toDP(context, HORIZONTAL_SPACING),
            0
        )

        // Set hint if provided
        val hintResId = typedArray.getResourceId(R.styleable.CustomTextInput_hint, 0)
        if (hintResId != 0) {
            setHint(context.getString(hintResId))
        }

        val sharedPref = context.getSharedPreferences(
            context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val hideKeyboard =
            sharedPref.getBoolean(context.getString(R.string.hide_onscreen_keyboard_key), false)
        // The stored flag reads as false when absent, so the soft keyboard opens on focus unless
        // the preference was saved as true.
        if (hideKeyboard) {
            textInputEditText.showSoftInputOnFocus = false
        }

        // Set input type
        when (typedArray.getString(R.styleable.CustomTextInput_inputType)) {
            "number" -> textInputEditText.inputType =
                InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER
            "number_int" -> textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER
            "textPassword" -> textInputEditText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> textInputEditText.inputType = InputType.TYPE_CLASS_TEXT
        }
        // Sets the starting state: the neutral background and, without a leading icon, no end
        // drawable and a touch listener that passes events on.
        removeErrorBorder()

        // Set height
        textInputEditText.height = Helpers.toDP(context, FIELD_HEIGHT)
        typedArray.recycle()
    }

    /**
     * Editor actions come from the inner edit text, so the listener is forwarded there.
     */
    fun setOnEditorActionListener(l: TextView.OnEditorActionListener) {
        return textInputEditText.setOnEditorActionListener(l)
    }

    /** The field hears the keys as well as the layout, whichever of the two has the focus. */
    override fun setOnKeyListener(l: OnKeyListener?) {
        super.setOnKeyListener(l)
        textInputEditText.setOnKeyListener(l)
    }

    /**
     * Shows the error background. Without a leading icon it also adds a cross at the end that
     * clears the field when tapped.
     */
    fun setErrorBorder() {
        textInputEditText.background = ContextCompat.getDrawable(
            context, R.drawable.text_input_background_error)
        if (!hasLeadingIcon) {
            textInputEditText.compoundDrawablePadding = Helpers.toDP(context, ICON_RIGHT_SPACING)
            textInputEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.cross, 0)
            // Set the end padding next to the cross icon
            textInputEditText.setPaddingRelative(
                textInputEditText.paddingLeft,
                textInputEditText.paddingTop,
                Helpers.toDP(context, ICON_RIGHT_SPACING),
                textInputEditText.paddingBottom
            )

            // The end drawable has no click callback of its own. A release at or past
            // clickableRightEdge, in the edit text's own coordinates, counts as a tap on the cross:
            // it clears the text, returns to the neutral state and consumes the event. Other
            // touches return false so normal editing continues.
            textInputEditText.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // compoundPaddingRight counts the right padding plus the end drawable and its
                    // padding. With width 300 and compoundPaddingRight 60, a release at x 240 or
                    // more counts as a tap on the cross.
                    val drawableEnd = textInputEditText.compoundPaddingRight
                    val clickableRightEdge = textInputEditText.width - drawableEnd

                    if (event.x >= clickableRightEdge) {
                        // Cross icon clicked. Clear the text
                        textInputEditText.setText("")
                        // Clearing also removes the cross and swaps in a touch listener that
                        // returns false.
                        removeErrorBorder()
                        return@setOnTouchListener true
                    }
                }
                false
            }
        }
    }

    fun setGreenBorder() {
        // Clears any cross and its listener before the green background replaces the error one.
        removeErrorBorder()
        textInputEditText.background = ContextCompat.getDrawable(
            context, R.drawable.text_input_background_green)
    }

    fun removeErrorBorder() {
        textInputEditText.background = ContextCompat.getDrawable(
            context, R.drawable.text_input_background)
        if (!hasLeadingIcon) {
            textInputEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, 0, 0)
            // Replaces the cross handler; returning false leaves every touch to normal editing.
            textInputEditText.setOnTouchListener { _, _ -> false }
        }
    }

    fun setHint(hint: String) {
        val typefaceSpan = CustomTypefaceSpan(
            ResourcesCompat.getFont(context, R.font.nunito_sans)!!)
        val spannableString = SpannableString(hint).apply {
            // The span covers the whole hint, so all of it draws in the bundled font.
            setSpan(typefaceSpan, 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        textInputEditText.setHintTextColor(context.getColor(R.color.dark_trans))
        textInputEditText.hint = spannableString
    }

    /**
     * Reserves room for the label: text width measured at 12 dp in the same font, plus the label's
     * end margin, plus 8 dp. At density 2, a 30 px label with a 16 px margin gives end padding 30
     * + 16 + 16 = 62.
     */
    fun setTrailingText(txt: String) {
        trailingTxt.text = txt

        val paint = Paint()
        val fontSize = Helpers.toDP(context, 12.0).toFloat()
        paint.textSize = fontSize
        val face = ResourcesCompat.getFont(context, R.font.nunito_sans)!!
        paint.typeface = face
        paint.style = Paint.Style.FILL
        val textBound = Rect()
        paint.getTextBounds(txt, 0, txt.length, textBound)
        val width: Int = textBound.width()
        // Retrieve the end margin in a way compatible with older APIs
        val endMargin = (trailingTxt.layoutParams as? ViewGroup.MarginLayoutParams)
            ?.let { lp -> MarginLayoutParamsCompat.getMarginEnd(lp) } ?: 0
        val trailingTextSpace = width + endMargin
        textInputEditText.setPaddingRelative(
            textInputEditText.paddingLeft,
            textInputEditText.paddingTop,
            trailingTextSpace + Helpers.toDP(context, 8.0),
            textInputEditText.paddingBottom
        )
    }

    /**
     * Reads the inner field's current contents as a plain String.
     */
    val text: String
        get() = textInputEditText.text.toString()

    fun setText(value: String?) {
        textInputEditText.setText(value)
    }
}
