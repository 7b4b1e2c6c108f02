/*
 * Holds the id the location foreground service passes to startForeground.
 */
@file:JvmName("LocationForegroundServiceKt")

package com.belratro.delivery.utils.location

val FOREGROUND_SERVICE_ID = 1
