package com.belratro.core

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.card.MaterialCardView

/**
 * Card that lays out key/value pairs in two aligned columns, with an optional icon or text tag in
 * the top-right corner. The styled attributes are read once in init, so setValues always uses the
 * XML values.
 */
class InfoCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MaterialCardView(context, attrs, defStyleAttr) {

    // Attribute Values
    @DrawableRes
    private val topRightIcon: Int

    private val topRightText: String?
    // Custom IDs
    val topRightIconId: Int
    val topRightTextId: Int

    // Colours
    @ColorRes
    private val textColor: Int

    /**
     * Must run before setValues, which needs topRightIconId, topRightTextId and textColor.
     */
    init {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Getting the attributes from the xml
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoCard)
        // A missing darkMode attribute falls back to the light palette.
        val darkMode = typedArray.getBoolean(R.styleable.InfoCard_darkMode, false)
        // Zero means no icon was set; setValues tests for this value.
        topRightIcon = typedArray.getResourceId(R.styleable.InfoCard_topRightIcon, 0)
        topRightText = typedArray.getString(R.styleable.InfoCard_topRightText)
        typedArray.recycle()

        // Custom IDs
        topRightIconId = View.generateViewId()
        topRightTextId = View.generateViewId()

        // Styles
        // - Card view styles
        setCardBackgroundColor(ContextCompat.getColor(context,
            if (darkMode) R.color.dark_blue else R.color.white))
        radius = dp(8).toFloat()
        strokeColor = ContextCompat.getColor(context,
            if (darkMode) R.color.white else R.color.dark_blue_trans)
        strokeWidth = dp(1)
        cardElevation = dp(0).toFloat()
        setContentPadding(dp(16), dp(16), dp(16), dp(16))

        // This is a resource id, not a resolved colour, so each view resolves it with getColor.
        textColor = if (darkMode) R.color.white else R.color.dark
    }

    /**
     * Data must not be empty, because keys.first() throws on an empty map. Rows follow the map's
     * iteration order.
     */
    fun setValues(data: Map<String,String>) {
        // Creating the layout for the insides of the card
        val view = ConstraintLayout(context)
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)

        // The icon wins over the text tag when both are set, so values stop at the icon's start
        // edge.
        val topRightItem = if (topRightIcon != 0)
            topRightIconId
        else if (topRightText != null)
            topRightTextId
        else null

        // Getting the longest key text and its view id
        var longestText = data.keys.first()
        var longestKeyId: Int? = null

        // Generate unique ids
        var previousValueId: Int? = null
        val keyIds = mutableMapOf<String, Int>()
        val valueIds = mutableMapOf<String, Int>()

        // Preemptively getting ids for all the values
        for ((key, _) in data) {
            // Value ids are made before any key view so that each key after the first can point at
            // the previous row's value, which does not exist yet.
            valueIds[key] = View.generateViewId()
        }

        for ((key, _) in data) {
            // Creating the key text and formatting it
            val keyView = TextView(context)
            keyView.id = View.generateViewId()

            // Checking for the longest text in advance
            if (key.length >= longestText.length) {
                // Using >= means the last of several equally long keys wins. For keys "ab", "cd",
                // "e", "cd" is chosen.
                longestText = key
                longestKeyId = keyView.id
            }

            keyView.text = key
            keyView.setPadding(0, 0, dp(24), 0)
            // Aligning the text
            if (previousValueId == null) {
                // First text instance (constraint to top of card)
                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.topMargin = 0
                keyView.layoutParams = params
            } else {
                // Not the first text instance (constraint to value of previous entry)
                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                params.topToBottom = previousValueId
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                params.topMargin = dp(0)
                keyView.layoutParams = params
            }
            // Styling the view
            keyView.setTypeface(ResourcesCompat.getFont(keyView.context, R.font.nunito_sans)!!, Typeface.NORMAL)
            keyView.setTextColor(keyView.context.getColor(textColor))
            keyView.textSize = 16f


            keyIds[key] = keyView.id
            // The next key is placed below this row's value rather than its key, because the value
            // may wrap to several lines.
            previousValueId = valueIds[key]
            // Adding the view to the layout view
            view.addView(keyView)
        }

        // Creating the value views
        for ((key, value) in data) {
            // Creating the value text and formatting it
            val valueView = TextView(context)
            valueView.id = valueIds[key]!!
            valueView.text = value
            // Aligning the text
            val params = ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            // The value shares its key's top edge, pushed down 3dp by the margin below.
            params.topToTop = keyIds[key]!!
            // Every value starts after the longest key, so all values form one column whatever the
            // key widths.
            params.startToEnd = longestKeyId!!
            if (topRightItem != null)
                params.endToStart = topRightItem
            else
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.topMargin = dp(3)
            valueView.layoutParams = params
            // Styling the view
            valueView.setTypeface(ResourcesCompat.getFont(valueView.context, R.font.neulis)!!, Typeface.NORMAL)
            valueView.setTextColor(valueView.context.getColor(textColor))
            valueView.textSize = 16f

            // Adding the view to the layout view
            view.addView(valueView)
        }

        // Its id matches topRightItem, so the values' end constraint resolves to this view.
        if (topRightIcon != 0) {
            val icon = ImageView(context)
            icon.id = topRightIconId
            icon.background =  icon.context.getDrawable(topRightIcon)

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.topMargin = dp(4)
            params.bottomMargin = dp(4)
            params.leftMargin = dp(4)
            params.rightMargin = dp(4)
            icon.layoutParams = params

            // Adding the icon view to the layout
            view.addView(icon)
        }

        // When both attributes are set, this tag and the icon share the same corner.
        if (topRightText != null) {
            val tag = TextView(context)
            tag.id = topRightTextId
            tag.text = topRightText

            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            tag.layoutParams = params

            tag.setTypeface(ResourcesCompat.getFont(tag.context, R.font.neulis)!!, Typeface.NORMAL)
            tag.setTextColor(tag.context.getColor(textColor))
            tag.textSize = 16f

            // Adding the tag view to the layout
            view.addView(tag)
        }

        // The layout replaces the card's earlier rows
        removeAllViews()
        addView(view)
    }

    // region Helper functions
    private fun dp(dp: Int): Int {
        // Converts the dp unit to pixel values
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun sp(sp: Int): Int {
        // Converts the scalable sizes unit to pixel values
        return (sp * resources.displayMetrics.scaledDensity).toInt()
    }
    // endregion Helper functions
}
