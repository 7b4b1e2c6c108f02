/*
 * Turns dp or sp values into whole pixels with the display density or the scaled density.
 */
package com.belratro.core

import android.content.Context

object Helpers {
    fun toDP(context: Context, spacing: Double): Int {
        // Truncates toward zero: 16 dp at density 2.75 gives 44.
        return (spacing * context.resources.displayMetrics.density).toInt()
    }

    fun toDP(context: Context, spacing: Int): Int {
        return toDP(context, spacing.toDouble())
    }

    fun toSP(context: Context, spacing: Double): Int {
        return (spacing * context.resources.displayMetrics.scaledDensity).toInt()
    }

    fun toSP(context: Context, spacing: Int): Int {
        return toSP(context, spacing.toDouble())
    }
}
