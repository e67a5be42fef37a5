// Stand-in for the Flurry SDK's FlurryAdType: the kinds of ad a space can hold.
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER,
    WEB_TAKEOVER,
    VIDEO_TAKEOVER
}
