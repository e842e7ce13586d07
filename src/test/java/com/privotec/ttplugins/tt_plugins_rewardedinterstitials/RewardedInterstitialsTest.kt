/*
 * Drives TTPRewardedInterstitialsImpl through a Host under Robolectric and checks what it emits:
 * broadcast intents, analytics events, AppsFlyer ad views, popup-manager and pause notifier calls
 * and, for a Unity game, Unity messages. Each test brings the service online and lets remote
 * config answer, through rewarded() or step by step. It then calls host.idle() before asserting on
 * anything the ad SDK answers, because loads and shows are answered by posts to the main looper.
 * FullScreenAdStandIn.noFill decides whether a load fills, and the tests read the service's
 * mRewardedInterstitialAd and mTimer fields directly.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.Intent
import android.net.ConnectivityManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenAdStandIn
import com.privotec.ttplugins.example.Host
import com.privotec.ttplugins.example.gdprConsent
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Recorded intents read as "action {extras}"; READY follows a cached ad and NOT_READY follows its
 * loss.
 */
private const val READY = "adIsReady {message=adIsReady}"
private const val NOT_READY = "adIsNotReady {message=adIsNotReady}"

@RunWith(RobolectricTestRunner::class)
class RewardedInterstitialsTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        // noFill is static, so a no-fill test would leak into every later test unless it is
        // cleared here.
        FullScreenAdStandIn.noFill = false
        host = Host()
    }

    /** The service, online, once remote config has answered (unless remote is null). */
    private fun rewarded(remote: JSONObject? = JSONObject()): TTPRewardedInterstitialsImpl {
        val ads = host.rewardedInterstitials()
        host.setNetwork(true)
        // onFetched runs before idle(), so caching can start in the same idle() that answers the
        // load.
        remote?.let { host.remoteConfig.onFetched(it) }
        host.idle()
        return ads
    }

    @Test
    fun forwardsConsentInitialisesAdMobAndCachesAnAdOnceOnline() {
        val ads = host.rewardedInterstitials()
        host.idle()
        // The leading "1" is the event's targets value, and consent reaches analytics before the
        // network is up.
        assertTrue(host.analytics.received.any { it.startsWith("1 forwardConsentMode {\"adNetwork\":\"applovin\"") })
        host.setNetwork(true)
        // Being online is not enough: the ad is not requested until remote config answers.
        assertNull(ads.mRewardedInterstitialAd)
        host.remoteConfig.onFetched(JSONObject())
        host.idle()
        assertEquals(listOf(READY), host.intents)
        host.setNetwork(false)
        // NOT_READY arrives without idle(), so going offline announces the loss at once.
        assertEquals(listOf(READY, NOT_READY), host.intents)
    }

    @Test
    fun aFailedLoadReportsNotReadyAndRetriesIn30sOnlyInTheForeground() {
        FullScreenAdStandIn.noFill = true
        val ads = rewarded(remote = null)
        // Config arrives but the lifecycle is paused before idle(), so the failed load is answered
        // in the background.
        host.remoteConfig.onFetched(JSONObject())
        host.lifecycle.onPaused()
        host.idle()
        assertEquals(listOf(NOT_READY), host.intents)
        // A failed load schedules no retry timer while the app is paused.
        assertNull(ads.mTimer)
        host.start(newSession = false)
        host.idle()
        // Returning to the foreground sets the retry timer, and pausing again clears it.
        assertNotNull(ads.mTimer)
        host.lifecycle.onPaused()
        assertNull(ads.mTimer)
    }

    @Test
    fun showsTheCachedAdAndClosesWithTheRewardThenCachesAnother() {
        val ads = rewarded()
        assertTrue(ads.isReady(false))
        assertTrue(ads.show("level_end", false))
        host.idle()
        // NOT_READY comes as soon as the cached ad is taken for showing, and result=true because
        // the ad earned a reward before it closed.
        assertEquals(listOf(READY, NOT_READY, "onShown {message=onShown}", "onClosedWithResult {result=true}"), host.intents)
        assertFalse(ads.isReady(false))
        host.idle(1000)
        // The next ad is only ready after host.idle(1000), not after the plain idle().
        assertTrue(ads.isReady(false))
    }

    @Test
    fun aNetworkChangeWhileTheAdShowsDoesNotAnnounceItReady() {
        val ads = rewarded()
        @Suppress("DEPRECATION")
        host.activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ads.show("level_end", false)
        host.idle()
        // The connectivity broadcast adds no second READY: the expected list matches a show with
        // no network change.
        assertEquals(listOf(READY, NOT_READY, "onShown {message=onShown}", "onClosedWithResult {result=true}"), host.intents)
    }

    @Test
    fun aFailedShowClosesWithoutReward() {
        val ads = rewarded()
        // The callback is invoked directly, so this tests the failure path without any show.
        ads.fullScreenContentCallback.onAdFailedToShowFullScreenContent(AdError(0, "The ad is not ready."))
        host.idle()
        assertEquals("onClosedWithResult {result=false}", host.intents.last())
    }

    @Test
    fun isReadyRefusesOfflineWithoutAnAdWhenThePopupManagerSaysNoAndAfterNoAdsUnlessForced() {
        val ads = rewarded(remote = null)
        // A forced show still fails while no ad is cached.
        assertFalse(ads.show("level_end", true))
        host.remoteConfig.onFetched(JSONObject())
        host.idle()
        host.billing.setNoAdsItemPurchased(true)
        assertFalse(ads.isReady(false))
        // After the no-ads purchase only a forced check passes.
        assertTrue(ads.isReady(true))
        host.popupMgr.allowShow = false
        // The popup manager's refusal overrides forcing.
        assertFalse(ads.isReady(true))
        host.popupMgr.allowShow = true
        host.setNetwork(false)
        // Going offline refuses even with an ad cached and forcing.
        assertFalse(ads.isReady(true))
    }

    @Test
    fun thePreAdPopupIsBookkept() {
        val ads = rewarded()
        ads.popupShown()
        ads.popupCancelled()
        // The popup is reported with a null location and "admob" as provider.
        assertEquals(listOf("onShow TTP_REWARDED_INTERSTITIAL_POPUP null admob", "onClose TTP_REWARDED_INTERSTITIAL_POPUP"),
                host.popupMgr.received)
        assertEquals(listOf("PAUSE TTPRewardedInterstitialsImpl", "RESUME TTPRewardedInterstitialsImpl"), host.popupNotifier.received)
        assertTrue("end rvInterPopupShown {\"cancelled\":true}" in host.analytics.received)
    }

    @Test
    fun eachPaidEventGoesToAppsFlyerRevenueAndAdShowEvents() {
        val ads = rewarded()
        // 2500 micros is 2500 / 1,000,000 = 0.0025 USD, the figure every report below carries.
        ads.mRewardedInterstitialAd!!.onPaidEventListener.onPaidEvent(AdValue(3, "USD", 2500))
        assertEquals(listOf("adView 0.0025 USD rewardedinter"), host.appsFlyer.received)
        val events = host.analytics.received
        assertTrue("revenue 0.0025" in events)
        // Targets 4 carry the network and publisher revenue. Targets 2 below carry no network, and
        // precision type 3 reads "PRECISE".
        assertTrue(events.any { it.startsWith("4 adShow") && it.contains("\"network\":\"admob\",\"ilrd_publisher_revenue\":0.0025") })
        assertTrue(events.any { it.startsWith("2 adShow") && !it.contains("network") && it.contains("\"ilrd_precision\":\"PRECISE\"") })
        assertTrue(events.any { it.startsWith("4 custom_ad_impression") && it.contains("\"ad_format\":\"rewardedinter\"") })
    }

    @Test
    fun countsViewsAndRewardsUpTo10PlusAndLogsEachCompleteView() {
        val ads = rewarded()
        repeat(10) {
            assertTrue(ads.show("level_end", false))
            host.idle()
            // idle(1000) lets the next ad load so each of the 10 shows finds one cached.
            host.idle(1000)
        }
        val events = host.analytics.received
        for (counter in listOf("View", "Reward Achieved")) {
            val counts = events.filter { it.startsWith("1 Rewarded Interstitials $counter") }
                    .map { it.substringAfter("\"Times Per Session\":\"").substringBefore("\"") }
            // Per-session counts run 1 to 9 and then read "10+" from the tenth on.
            assertEquals(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10+"), counts)
        }
        assertEquals(10, events.count { it.startsWith("1 Rewarded Interstitials Complete View") })
    }

    @Test
    fun disableAdsOrAKeyOfDisableStopLoading() {
        for (remote in listOf(JSONObject().put("disableAds", true), JSONObject().put("rewardedInterAdMobKey", "disable"))) {
            // A fresh Host per config, since rewarded() builds the service on the current host.
            host = Host()
            assertNull(rewarded(remote).mRewardedInterstitialAd)
        }
    }

    @Test
    fun aConsentUpdateForwardsTheConsentAndStartsCaching() {
        host = Host(consent = ConsentType.UNKNOWN)
        val ads = rewarded()
        // With consent UNKNOWN nothing is forwarded and no ad is cached.
        assertTrue(host.analytics.received.none { it.contains("forwardConsentMode") })
        assertNull(ads.mRewardedInterstitialAd)
        host.privacy.updateConsent(ConsentType.DECLINED, gdprConsent(false))
        host.idle()
        // A declined consent is forwarded with personalised ads off, and caching starts after it.
        assertTrue(host.analytics.received.any { it.contains("forwardConsentMode") && it.contains("\"requestPersonalizedAds\":false") })
        assertNotNull(ads.mRewardedInterstitialAd)
    }

    @Test
    fun tellsAUnityGameOfReadinessTheShowAndTheClose() {
        host = Host(unity = true)
        rewarded().show("level_end", false)
        host.idle()
        // Unity hears readiness as a loaded flag, then the show, and then the close with the
        // reward and network.
        assertEquals(listOf("OnRewardedInterstitialsReady {\"loaded\":true}", "OnRewardedInterstitialsReady {\"loaded\":false}",
                "OnRewardedInterstitialsShown ", "OnRewardedInterstitialsClosed {\"shouldReward\":true,\"network\":\"admob\"}"),
                host.unityMessenger!!.received)
    }
}
