/*
 * Shows a long-duration snackbar anchored to the activity's circle view. It moves the snackbar to
 * the top of its parent, gives it a rounded drawable background and makes it fade in rather than
 * slide, with a fixed message text.
 */
package com.belratro.delivery.utils

import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belratro.core.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

class NotificationService {
    companion object {
        fun show(activity: AppCompatActivity) {
            val snackBarView = Snackbar.make(activity.findViewById(R.id.circle), "SnackBar Message", Snackbar.LENGTH_LONG)
            val view = snackBarView.view
            // The cast assumes the snackbar view sits in a FrameLayout-style parent; any other
            // layout params type throws ClassCastException here.
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP
            // Assigning the params back to the view makes the changed gravity take effect.
            view.layoutParams = params
            val customBackground = ContextCompat.getDrawable(activity, R.drawable.rounded_button_background)
            view.background = customBackground
            // The animation mode is set before show() so the fade is also used for entry.
            snackBarView.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
            snackBarView.show()
        }
    }
}
