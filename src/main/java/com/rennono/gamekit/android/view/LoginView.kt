package com.rennono.gamekit.android.view

/** The log tag of the kit's login and linking screens. */
object LoginView {
    const val TAG = "LoginView"
}
