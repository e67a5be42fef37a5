/*
 * YDSDKInit answers Unity's named object with onInitResult, carrying oasgame as the SDK name.
 */
package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Test

class AppStartTest {
    @Test
    fun initAnswersUnityWithTheSdkName() {
        ScriptedSession().use { s ->
            assertEquals(listOf("UnitySendMessage GameRoot onInitResult oasgame"), s.send("YDSDKInit GameRoot en"))
        }
    }
}
