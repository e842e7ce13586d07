/*
 * Drives TTPOpenAdsImpl through Host's network, remote config, consent, billing and session
 * events. It checks the service's fields together with what the host's services and intent list
 * received. FullScreenAdStandIn.noFill decides whether loads fail and is static, so setUp clears
 * it. Most tests begin from openAds(), which leaves the service online past the first session with
 * every received list emptied. They then return in a new session to trigger a show.
 */
package com.privotec.ttplugins.tt_plugins_openads

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenAdStandIn
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.privotec.ttplugins.example.Host
import com.privotec.ttplugins.example.gdprConsent
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Emitted both after a shown ad closes and when the flow closes without one.
 */
private const val CLOSED = "onClosed {message=onClosed}"
private const val LOADING_SCREEN = "showLoadingScreen {message=showLoadingScreen}"

@RunWith(RobolectricTestRunner::class)
class OpenAdsTest {
    private lateinit var host: Host

    @Before
    fun setUp() {
        FullScreenAdStandIn.noFill = false
        host = Host()
    }

    /**
     * The service, created as the app starts in its first session (which closes the flow for the
     * game and is left out of what the host received), online, once remote config has answered (unless remote is null).
     */
    private fun openAds(remote: JSONObject? = JSONObject()): TTPOpenAdsImpl {
        val ads = host.openAds()
        host.appStart()
        host.setNetwork(true)
        // A null remote leaves remote config unanswered, so nothing is cached yet.
        remote?.let { host.remoteConfig.onFetched(it) }
        host.idle()
        listOf(host.intents, host.analytics.received, host.popupNotifier.received, host.unityMessenger?.received)
                .forEach { it?.clear() }
        return ads
    }

    private fun returnInNewSession() {
        host.lifecycle.onPaused()
        host.start()
        host.idle()
    }

    @Test
    fun cachesAnAdOnceOnlineAndRemoteConfigHasAnswered() {
        val ads = host.openAds()
        val requestConfiguration = MobileAds.getRequestConfiguration()
        assertEquals(listOf("TEST-DEVICE"), requestConfiguration.testDeviceIds)
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE, requestConfiguration.tagForUnderAgeOfConsent)
        host.setNetwork(true)
        // Online, but remote config has not answered, so no load has started.
        assertNull(ads.mAppOpenAd)
        host.remoteConfig.onFetched(JSONObject())
        host.idle()
        assertEquals("open-ad-unit", ads.mKey)
        assertEquals(CachingAdStatus.Cached, ads.mStatus)
    }

    @Test
    fun showsTheCachedAdOnANewSessionButNotOnTheFirst() {
        val ads = host.openAds()
        host.setNetwork(true)
        host.remoteConfig.onFetched(JSONObject())
        host.appStart()
        host.idle()
        // The first session closes the flow at once, with no loading screen, while the ad stays
        // cached.
        assertEquals(listOf(CLOSED), host.intents)
        assertEquals(CachingAdStatus.Cached, ads.mStatus)
        host.lifecycle.onPaused()
        host.start()
        // The second intent marks the ad's close; the status is Cached again afterwards, so a new
        // ad was loaded after the show.
        assertTrue(host.runUntil { host.intents.size == 2 })
        assertTrue("onDidShow TTP_OPENADS" in host.popupMgr.received)
        host.idle()
        assertEquals(CachingAdStatus.Cached, ads.mStatus)
    }

    @Test
    fun aResumeWithoutAStartShowsNothing() {
        openAds()
        host.lifecycle.onPaused()
        host.lifecycle.onResume(host.sessions.startNewSession())
        host.idle()
        assertTrue(host.intents.isEmpty())
        assertTrue(host.analytics.received.none { it.contains("gameAdLocation") })
    }

    @Test
    fun aLoadingScreenWaitsForTheLoadAndGivesWayToTheAd() {
        openAds(remote = null)
        returnInNewSession()
        assertEquals(listOf(LOADING_SCREEN), host.intents)
        // With nothing cached, the new session showed a loading screen that waits; once config
        // arrives the ad loads, shows and closes, and the popup notifier is resumed exactly once.
        host.remoteConfig.onFetched(JSONObject())
        assertTrue(host.runUntil { host.intents.size == 2 })
        assertEquals(CLOSED, host.intents[1])
        assertEquals(1, host.popupNotifier.received.count { it.startsWith("RESUME") })
    }

    @Test
    fun theLoadingScreenClosesAfter10sWithoutAnAd() {
        openAds(remote = null)
        returnInNewSession()
        // runUntil polls real time for 15 s, past the 10 s limit.
        assertTrue(host.runUntil(15000) { "closeLoadingScreen {result=true}" in host.intents })
        assertTrue(host.analytics.received.any { it.contains("openAdsReachedTimeout") })
        assertTrue(host.popupMgr.received.none { it.startsWith("onDidShow") })
    }

    @Test
    fun aFailedLoadClosesTheLoadingScreenAndRetriesIn30s() {
        FullScreenAdStandIn.noFill = true
        val ads = openAds(remote = null)
        returnInNewSession()
        host.remoteConfig.onFetched(JSONObject())
        host.idle()
        // A failed load closes the loading screen with result true, the same as the timeout, and
        // schedules a retry timer, which is cancelled here so it cannot fire after the test.
        assertEquals(listOf(LOADING_SCREEN, "closeLoadingScreen {result=true}"), host.intents)
        assertNotNull(ads.mTimerCaching)
        ads.mTimerCaching!!.cancel()
    }

    @Test
    fun anAdLoadedMoreThan4HoursAgoIsNotShown() {
        val ads = openAds()
        // Moving loadTime back 4 × 3600 × 1000 = 14,400,000 ms makes the ad just over 4 hours old
        // by the resume. The return then shows a loading screen before the close instead of the
        // ad.
        ads.loadTime -= 4 * 3600 * 1000L
        host.lifecycle.onPaused()
        host.start()
        assertTrue(host.runUntil { host.intents.size == 2 })
        assertEquals(listOf(LOADING_SCREEN, CLOSED), host.intents)
    }

    @Test
    fun eachPaidEventGoesToAppsFlyerRevenueAndAdShowEvents() {
        val ads = openAds()
        // 2500 micros is 0.0025 USD, and precision 3 is reported as PRECISE.
        ads.mAppOpenAd!!.onPaidEventListener.onPaidEvent(AdValue(3, "USD", 2500))
        assertEquals(listOf("adView 0.0025 USD appopen"), host.appsFlyer.received)
        val events = host.analytics.received
        assertTrue("revenue 0.0025" in events)
        // The revenue appears in two adShow events: one with the network and revenue, and one
        // without the network but with the precision.
        assertTrue(events.any { it.startsWith("4 adShow") && it.contains("\"network\":\"admob\",\"ilrd_publisher_revenue\":0.0025") })
        assertTrue(events.any { it.startsWith("2 adShow") && !it.contains("network") && it.contains("\"ilrd_precision\":\"PRECISE\"") })
        assertTrue(events.any { it.startsWith("4 custom_ad_impression") && it.contains("\"value\":0.0025") })
    }

    @Test
    fun aRemoteKeyReplacesTheKeyAndIsCachedSoTheNextRunNeedNotWait() {
        val ads = openAds(JSONObject().put("appOpenAdMobKey", "remote-unit"))
        assertEquals("remote-unit", ads.mKey)
        // A second service stands for the next run: it starts with the stored remote key and loads
        // once online, without waiting for remote config.
        val nextRun = host.openAds()
        host.setNetwork(true)
        assertEquals("remote-unit", nextRun.mKey)
        assertNotNull(nextRun.mAppOpenAd)
    }

    @Test
    fun aBlankRemoteKeyDropsTheCachedKey() {
        host.storage.setString("openAdsCachedKey", "cached-unit")
        // A blank remote key leaves the current key in use but deletes the stored one.
        val ads = openAds(JSONObject().put("appOpenAdMobKey", " "))
        assertEquals("cached-unit", ads.mKey)
        assertNull(host.storage.getString("openAdsCachedKey"))
    }

    @Test
    fun disableAdsAKeyOfDisableOrNoKeyDisableTheServiceAndCloseTheFlow() {
        // Each case gets a new Host; for the empty answer the configuration's key is removed too,
        // so no key exists anywhere.
        for (remote in listOf(JSONObject().put("disableAds", true), JSONObject().put("appOpenAdMobKey", "disable"), JSONObject())) {
            host = Host()
            if (!remote.has("appOpenAdMobKey")) host.configuration.getJSONObject("openads").remove("appOpenAdMobKey")
            val ads = openAds(remote)
            assertNull(ads.mAppOpenAd)
            returnInNewSession()
            assertEquals(listOf(CLOSED), host.intents)
        }
    }

    @Test
    fun withoutAKeyNothingShowsAndTheFlowCloses() {
        host.configuration.getJSONObject("openads").remove("appOpenAdMobKey")
        openAds(remote = null)
        returnInNewSession()
        assertEquals(listOf(CLOSED), host.intents)
        assertTrue(host.analytics.received.any { it.contains("openAdsWillNotShow") })
    }

    @Test
    fun aNoAdsPurchaseBlocksShowsAndCancellingItResumesCaching() {
        // Bought before the service exists; cancelling the purchase starts a load on the next
        // looper run.
        host.billing.setNoAdsItemPurchased(true)
        val ads = openAds()
        assertNull(ads.mAppOpenAd)
        returnInNewSession()
        assertEquals(listOf(CLOSED), host.intents)
        host.billing.setNoAdsItemPurchased(false)
        host.idle()
        assertNotNull(ads.mAppOpenAd)
    }

    @Test
    fun cachingWaitsForConsentAndStartsOnAConsentUpdateWithItsFlags() {
        // Unknown consent and an empty map hold back caching until updateConsent, whose isUA flag
        // sets the child-directed tag and whose type is stored.
        host = Host(consent = ConsentType.UNKNOWN, privacyMap = hashMapOf())
        val ads = openAds()
        assertNull(ads.mAppOpenAd)
        host.privacy.updateConsent(ConsentType.DECLINED, gdprConsent(false).apply { put("isUA", true) })
        host.idle()
        assertNotNull(ads.mAppOpenAd)
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertEquals("DECLINED", host.storage.getString("openAdsCachedConsent"))
    }

    @Test
    fun consentCachedByAnEarlierRunLetsCachingStart() {
        host = Host(consent = ConsentType.UNKNOWN)
        host.storage.setString("openAdsCachedConsent", "ACCEPTED")
        assertNotNull(openAds().mAppOpenAd)
    }

    @Test
    fun tellsAUnityGameOfTheLoadingScreenTheAdAndItsRevenue() {
        host = Host(unity = true)
        openAds(remote = null)
        returnInNewSession()
        // The first return showed the loading screen. After the consent form, the late config
        // closes it with result true instead of showing the ad, and the next new session shows the
        // ad and reports its network.
        host.privacy.showConsentForm()
        host.remoteConfig.onFetched(JSONObject())
        host.idle()
        returnInNewSession()
        val received = host.unityMessenger!!.received
        assertTrue(host.runUntil { received.size == 4 })
        assertEquals(listOf("ShowLoadingScreen ", "CloseLoadingScreen {\"result\":true}", "OnOpenAdShown ",
                "OnOpenAdClosed {\"network\":\"admob\"}"), received)
    }
}
