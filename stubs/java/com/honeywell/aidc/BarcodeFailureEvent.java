// Stand-in for Honeywell's AIDC SDK (a device SDK that can't be had here): only what Scanner calls.
package com.honeywell.aidc;

public final class BarcodeFailureEvent {}
