/*
 * Calls FlurryBinding directly under Robolectric and reads back what FlurryAgent and FlurryAds
 * recorded. Before each test both are reset and a UnityPlayerActivity is built. The tests cover
 * the session and events with JSON parameters, the gender codes, the ad container and settings,
 * fetched spaces by number, and the names AdListener sends to FlurryManager for each callback.
 */
package com.yd.client

import com.flurry.android.FlurryAdType
import com.flurry.android.FlurryAds
import com.flurry.android.FlurryAgent
import com.rennono.gamekit.printed
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlurryBindingTest {
    @Before
    fun start() {
        // Resetting keeps the events and ad settings of one test out of the next.
        FlurryAgent.reset()
        FlurryAds.reset()
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    }

    @Test
    fun analyticsSessionEventsAndGender() {
        FlurryBinding.flurryStartSession("K")
        // Starting the session records the version name 3.5.2 along with the key.
        assertEquals("K 3.5.2", FlurryAgent.getApiKey() + " " + FlurryAgent.getVersionName())
        FlurryBinding.flurryLogEvent("a", false)
        FlurryBinding.flurryLogEvent("b", true)
        FlurryBinding.flurryLogEventWithParameters("c", """{"x":"1","y":2}""", true)
        // Blank or broken JSON gives an empty map instead of failing, as d and e show.
        FlurryBinding.flurryLogEventWithParameters("d", " ", false)
        FlurryBinding.flurryLogEventWithParameters("e", """{"x":"1",""", false)
        // The end parameters attach to the timed event c, and the other events keep null.
        FlurryBinding.flurryEndTimedEvent("c", """{"z":"3"}""")
        assertEquals("[a {} false null, b {} true null, c {x=1, y=2} true {z=3}, d {} false null, e {} false null]",
            FlurryAgent.getEvents().map { "${it.name} ${it.params} ${it.timed} ${it.endParams}" }.toString())
        // m gives 1, f gives 0, and anything else, even an uppercase M, gives -1.
        assertEquals(listOf<Byte>(1, 0, -1), listOf("m", "f", "M").map { FlurryBinding.flurrySetGender(it); FlurryAgent.getGender() })
    }

    @Test
    fun adsContainerSettingsAndSpaces() {
        FlurryBinding.flurryAdsInitialize(false)
        val first = FlurryBinding.adContainer
        assertEquals(false, FlurryAds.isTestAdsEnabled())
        FlurryBinding.flurryAdsInitialize(true)
        // Each initialize makes a new ad container.
        assertNotSame(first, FlurryBinding.adContainer)
        assertTrue(FlurryAds.isTestAdsEnabled())
        assertSame(AdListener.getInstance(), FlurryAds.getAdListener())
        FlurryBinding.flurryAdsSetUserCookies("""{"c":"1"}""")
        // A blank cookie string leaves {c=1}, just as broken keyword JSON leaves {k=v}, unlike
        // events, where bad JSON gives an empty map.
        FlurryBinding.flurryAdsSetUserCookies(" ")
        FlurryBinding.flurryAdsSetKeywords("""{"k":"v"}""")
        FlurryBinding.flurryAdsSetKeywords("""{"k":"w","j":}""")
        assertEquals("{c=1} {k=v}", "${FlurryAds.getUserCookies()} ${FlurryAds.getTargetingKeywords()}")
        FlurryBinding.flurryAdsClearUserCookies()
        FlurryBinding.flurryAdsClearKeywords()
        assertEquals("{} {}", "${FlurryAds.getUserCookies()} ${FlurryAds.getTargetingKeywords()}")
        // The space numbers map to ad kinds: 2 to BANNER_BOTTOM, 3 to FULLSCREEN and 7 to
        // BANNER_TOP; s1 is then removed.
        listOf(1, 2, 3, 7).forEach { FlurryBinding.flurryFetchAdForSpace("s$it", it) }
        FlurryBinding.flurryRemoveAdFromSpace("s1")
        assertEquals("{s2=BANNER_BOTTOM, s3=FULLSCREEN, s7=BANNER_TOP}", FlurryAds.getFetchedSpaces().toString())
    }

    @Test
    fun adListenerNamesEachCallbackToUnity() {
        val l = AdListener.getInstance()
        val out = printed {
            // Nine callbacks print seven lines, in order; onAdOpened and onRendered send nothing
            // to Unity.
            listOf(l::spaceDidReceiveAd, l::spaceDidFailToReceiveAd, l::onAdClicked, l::onAdClosed, l::onApplicationExit,
                l::onRenderFailed, l::onVideoCompleted, l::onAdOpened, l::onRendered).forEach { it("s") }
        }
        assertEquals(listOf("spaceDidReceiveAd", "spaceDidFailToReceiveAd", "spaceDidReceiveClick", "spaceDidDismiss", "spaceWillLeaveApplication",
            "spaceDidFailToRender", "videoDidFinish").map { "UnitySendMessage FlurryManager $it s" }, out.lines().filter { it.isNotEmpty() })
        // shouldDisplayAd answers true for a video takeover.
        assertTrue(l.shouldDisplayAd("s", FlurryAdType.VIDEO_TAKEOVER))
    }
}
