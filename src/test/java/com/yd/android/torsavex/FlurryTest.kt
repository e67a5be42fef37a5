/*
 * Sends FlurryBinding calls as Unity would and checks each printed answer. The analytics calls
 * echo their event, ad setup prints nothing, and the banner space fails back to FlurryManager at
 * fetch, at the availability check and at display.
 */
package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Test

class FlurryTest {
    @Test
    fun unityCallsFlurryBindingAndHearsTheAdListener() {
        ScriptedSession().use { s ->
            assertEquals(listOf("flurryStartSession"), s.send("FlurryBinding.flurryStartSession KEY1"))
            // The JSON parameters reach Flurry as a map, printed as {item=sword}.
            assertEquals(listOf("flurryLogEventWithParameters:buy:{item=sword}"), s.send("""FlurryBinding.flurryLogEventWithParameters buy {"item":"sword"} true"""))
            assertEquals(listOf<String>(), s.send("FlurryBinding.flurryAdsInitialize true"))
            assertEquals(listOf("UnitySendMessage FlurryManager spaceDidFailToReceiveAd banner"), s.send("FlurryBinding.flurryFetchAdForSpace banner 2"))
            assertEquals(listOf("-> false"), s.send("FlurryBinding.flurryIsAdAvailableForSpace banner"))
            assertEquals(listOf("UnitySendMessage FlurryManager spaceDidFailToRender banner"), s.send("FlurryBinding.flurryDisplayAdForSpace banner"))
        }
    }
}
