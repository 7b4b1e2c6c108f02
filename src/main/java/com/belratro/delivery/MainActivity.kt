package com.belratro.delivery

/**
 * These codes must stay distinct so each result can be told apart.
 */
const val CAMERA_PERMISSION_REQUEST_CODE = 1
const val COARSE_LOCATION_PERMISSION_REQUEST_CODE = 2
const val FINE_LOCATION_PERMISSION_REQUEST_CODE = 3
const val BACKGROUND_LOCATION_PERMISSION_REQUEST_CODE = 4
const val REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_PERMISSION_REQUEST_CODE = 5
const val LIMIT = 5
