/*
 * Writes debug, info and error messages to Android's log under one tag.
 */
package com.rennono.gamekit.logging

import android.util.Log

private const val TAG = "GameKit"

fun mdebug(message: String) {
    Log.d(TAG, message)
}

fun minfo(message: String) {
    Log.i(TAG, message)
}

fun merror(message: String) {
    Log.e(TAG, message)
}
