/*
 * Checks the exact messages the four delegates emit. The Unity ones write a method name and a JSON
 * payload into the messenger's received list, and the native ones broadcast intents that Host
 * records as action and extras. Both tests compare whole ordered lists, so an extra, missing or
 * reordered message fails.
 */
package com.privotec.ttplugins

import com.privotec.ttplugins.example.Host
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.unity.TTPUnityOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android.TTPNativeRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity.TTPUnityRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.TTPUnityMessengerImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DelegatesTest {
    @Test
    fun unityMessagesCarryTheirPayloads() {
        val unity = TTPUnityMessengerImpl()
        TTPUnityOpenAdsDelegate(unity).apply {
            closeLoadingScreen(false)
            onClosed(null)
        }
        TTPUnityRewardedInterstitialsDelegate(unity).apply {
            adIsNotReady()
            onClosedWithResult(null)
            onShowFailed()
        }
        // A null payload leaves the open ad's close with an empty suffix but the rewarded close
        // with null, and a failed show reads as a close with shouldReward false.
        assertEquals(listOf("CloseLoadingScreen {\"result\":false}", "OnOpenAdClosed ", "OnRewardedInterstitialsReady {\"loaded\":false}",
                "OnRewardedInterstitialsClosed null", "OnRewardedInterstitialsClosed {\"shouldReward\":false}"), unity.received)
    }

    @Test
    fun nativeIntentsCarryTheirExtras() {
        val host = Host()
        TTPNativeOpenAdsDelegate(host.activity).apply {
            closeLoadingScreen(false)
            onClosed(JSONObject().put("network", "admob"))
        }
        TTPNativeRewardedInterstitialsDelegate(host.activity).apply {
            onClosedWithResult(null)
            onShowFailed()
        }
        // Local broadcasts are delivered on the main looper, so the list stays empty until it
        // runs.
        host.idle()
        assertEquals(listOf("closeLoadingScreen {result=false}", "onClosed {message=onClosed}", "onClosedWithResult {result=null}",
                "onClosedWithResult {result=false}"), host.intents)
    }
}
