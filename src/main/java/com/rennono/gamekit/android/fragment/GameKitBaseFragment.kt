package com.rennono.gamekit.android.fragment

import androidx.fragment.app.Fragment

/** The base of the kit's screens hosted by its fragment activities. */
open class GameKitBaseFragment : Fragment()
