// Stand-in for the Flurry SDK's FlurryAdSize: where an ad space is shown.
package com.flurry.android;

public enum FlurryAdSize {
    BANNER_TOP,
    BANNER_BOTTOM,
    FULLSCREEN
}
