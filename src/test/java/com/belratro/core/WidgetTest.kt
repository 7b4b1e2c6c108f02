/*
 * Tests CustomTextInput, InfoCard and PercentageDrawableView, each built straight from a
 * Robolectric attribute set rather than a layout. input and card turn attribute pairs into that
 * set. edit finds the inner edit text, and background reports which drawable resource its
 * background came from; the border states are checked through those two helpers. The drawing tests
 * use native graphics mode, so pixels really reach the bitmap.
 */
package com.belratro.core

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.SystemClock
import android.text.InputType
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Each pair is an attribute id and its XML string value, such as a resource reference or an
     * enum name.
     */
    private fun input(vararg attributes: Pair<Int, String>): CustomTextInput {
        val set = Robolectric.buildAttributeSet()
        attributes.forEach { (attr, value) -> set.addAttribute(attr, value) }
        return CustomTextInput(activity, set.build())
    }

    private fun edit(input: CustomTextInput) = input.findViewById<EditText>(R.id.text_input_edit_text)

    /**
     * createdFromResId gives the drawable resource the background was built from, so border states
     * are compared by resource id.
     */
    private fun background(input: CustomTextInput) = shadowOf(edit(input).background).createdFromResId

    @Test
    fun theInputShowsItsHintInNunitoAndTakesItsInputType() {
        val field = input(R.attr.hint to "@string/tripnumber", R.attr.inputType to "number_int")
        // The layout answers getHint() for its edit text; the edit text draws its own hint.
        val hint = TextView::class.java.getDeclaredField("mHint").apply { isAccessible = true }.get(edit(field)) as Spanned
        // The hint resource resolves to "Trip number" and carries exactly one CustomTypefaceSpan.
        assertEquals("Trip number", hint.toString())
        assertEquals(1, hint.getSpans(0, hint.length, CustomTypefaceSpan::class.java).size)
        // number_int allows whole numbers only, number adds the decimal flag, textPassword hides
        // the text, and no inputType leaves plain text.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit(field).inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, edit(input(R.attr.inputType to "number")).inputType)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, edit(input(R.attr.inputType to "textPassword")).inputType)
        assertEquals(InputType.TYPE_CLASS_TEXT, edit(input()).inputType)
    }

    @Test
    fun theErrorBorderHasACrossThatClearsTheText() {
        val field = input()
        // The field sits 100 px from its parent's left edge; the tap is in the edit text's coordinates.
        field.layout(100, 0, 500, 100)
        edit(field).layout(0, 0, 400, 100)
        field.setText("wrong")
        // The error border swaps the background and sets the end compound drawable, index 2 in
        // relative order, which is the cross that clears the text.
        field.setErrorBorder()
        assertEquals(R.drawable.text_input_background_error, background(field))
        assertNotNull(edit(field).compoundDrawablesRelative[2])

        val now = SystemClock.uptimeMillis()
        // x = 395 in a 400 px wide edit text lands on the end drawable; an ACTION_UP there clears
        // the text, restores the normal background and removes the cross.
        edit(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 395f, 50f, 0))
        assertEquals("", field.text)
        assertEquals(R.drawable.text_input_background, background(field))
        assertNull(edit(field).compoundDrawablesRelative[2])

        field.setGreenBorder()
        assertEquals(R.drawable.text_input_background_green, background(field))
        // removeErrorBorder also resets a green border to the normal background.
        field.removeErrorBorder()
        assertEquals(R.drawable.text_input_background, background(field))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aLeadingIconStaysInTheErrorStateAndTrailingTextMakesRoom() {
        val field = input(R.attr.leadingIcon to "@drawable/check")
        field.setErrorBorder()
        assertEquals(R.drawable.text_input_background_error, background(field))
        // With a leading icon, the error state keeps the start drawable at index 0 and shows no
        // cross at the end.
        assertNotNull(edit(field).compoundDrawablesRelative[0])
        assertNull(edit(field).compoundDrawablesRelative[2])

        val before = edit(field).paddingEnd
        field.setTrailingText("kg")
        val trailing = field.findViewById<TextView>(R.id.trailing_text)
        assertEquals("kg", trailing.text.toString())
        // The trailing text must change the end padding and push it past 8 dp, so that the entered
        // text leaves room for the label.
        assertTrue(edit(field).paddingEnd != before && edit(field).paddingEnd > Helpers.toDP(activity, 8.0))
        // The trailing text shows inside the field.
        field.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        field.layout(0, 0, 320, field.measuredHeight)
        // Both drawing rects are mapped into the field's coordinates, so containment compares them
        // in one space.
        val (fieldBounds, textBounds) = listOf(edit(field), trailing).map { Rect().apply { it.getDrawingRect(this); field.offsetDescendantRectToMyCoords(it, this) } }
        assertTrue("$textBounds in $fieldBounds", fieldBounds.contains(textBounds))
    }

    @Test
    fun theHideKeyboardPreferenceKeepsTheKeyboardAway() {
        // The keyboard shows by default; only an input built after the preference is committed
        // hides it.
        assertTrue(edit(input()).showSoftInputOnFocus)
        activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
            .putBoolean(activity.getString(R.string.hide_onscreen_keyboard_key), true).commit()
        assertFalse(edit(input()).showSoftInputOnFocus)
    }

    private fun card(vararg attributes: Pair<Int, String>): InfoCard {
        val set = Robolectric.buildAttributeSet()
        attributes.forEach { (attr, value) -> set.addAttribute(attr, value) }
        return InfoCard(activity, set.build())
    }

    @Test
    fun theInfoCardLaysOutValuesInOneColumnAfterTheLongestKey() {
        val card = card(R.attr.topRightIcon to "@drawable/check")
        // A linked map keeps insertion order: the layout's children 0 to 2 are the keys and 3 to 5
        // the values, in that order.
        card.setValues(linkedMapOf("Trip" to "1001", "Stops here" to "4", "Date" to "17/12"))
        val layout = card.getChildAt(0) as ConstraintLayout
        val keys = (0 until 3).map { layout.getChildAt(it) as TextView }
        val values = (3 until 6).map { layout.getChildAt(it) as TextView }
        assertEquals(listOf("1001", "4", "17/12"), values.map { it.text.toString() })
        for (value in values) {
            val params = value.layoutParams as ConstraintLayout.LayoutParams
            // Every value starts after the longest key, "Stops here", and ends before the
            // top-right icon, so all values line up in one column.
            assertEquals(keys[1].id, params.startToEnd)
            assertEquals(card.topRightIconId, params.endToStart)
        }
        // Each key row sits below the previous value: the second key's top is tied to the first
        // value's bottom.
        assertEquals(values[0].id, (keys[1].layoutParams as ConstraintLayout.LayoutParams).topToBottom)
        assertTrue(layout.findViewById<View>(card.topRightIconId) is ImageView)
        // Without darkMode the card background is white.
        assertEquals(activity.getColor(R.color.white), card.cardBackgroundColor.defaultColor)
    }

    @Test
    fun aDarkCardWithATopRightTextUsesLightText() {
        // darkMode turns the card dark blue, and the top-right text then uses white.
        val card = card(R.attr.darkMode to "true", R.attr.topRightText to "NEW")
        card.setValues(mapOf("Trip" to "1001"))
        assertEquals(activity.getColor(R.color.dark_blue), card.cardBackgroundColor.defaultColor)
        val tag = card.findViewById<TextView>(card.topRightTextId)
        assertEquals("NEW", tag.text.toString())
        assertEquals(activity.getColor(R.color.white), tag.currentTextColor)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thePercentageViewShowsAWedgeFromTwelveOClock() {
        val view = PercentageDrawableView(activity)
        view.setPercentage(25f)
        view.layout(0, 0, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // Without a drawable it draws nothing.
        view.draw(Canvas(bitmap))
        assertEquals(Color.alpha(bitmap.getPixel(70, 30)), 0)
        // A 25% wedge starting at twelve o'clock covers the top-right quarter, so (70, 30) is
        // opaque while (30, 30) and (70, 70) stay clear.
        view.setDrawableResId(R.drawable.cross)
        view.draw(Canvas(bitmap))
        assertEquals(Color.alpha(bitmap.getPixel(70, 30)), 255)
        assertEquals(Color.alpha(bitmap.getPixel(30, 30)), 0)
        assertEquals(Color.alpha(bitmap.getPixel(70, 70)), 0)
        // At 75% the wedge reaches the bottom-left quarter but not the top-left; eraseColor first
        // clears the previous drawing.
        view.setPercentage(75f)
        bitmap.eraseColor(Color.TRANSPARENT)
        view.draw(Canvas(bitmap))
        assertEquals(Color.alpha(bitmap.getPixel(30, 70)), 255)
        assertEquals(Color.alpha(bitmap.getPixel(30, 30)), 0)
        // At 100% the whole circle is drawn, so the top-left pixel (30, 30) becomes opaque as
        // well.
        view.setPercentage(100f)
        view.draw(Canvas(bitmap))
        assertEquals(Color.alpha(bitmap.getPixel(30, 30)), 255)
    }
}
