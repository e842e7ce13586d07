/*
 * Calls TTPAdProviders directly, with no ad service, and checks what each mediated network's SDK
 * was told through its static fields, plus the Mobile Ads request configuration. That state is
 * shared by all tests in the process, so each test first nulls the fields it later expects to stay
 * untouched. The listener records which providers were reported, in call order. initAdmob's
 * callback counting is checked last.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity
import android.os.Looper
import com.adcolony.sdk.AdColonyAppOptions
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.ads.mediation.inmobi.InMobiConsent
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.ironsource.mediationsdk.IronSource
import com.mbrg.adapter.custom.common.MBridgePrivacySettings
import com.mopub.common.MoPub
import com.privotec.ttplugins.example.gdprConsent
import com.unity3d.ads.metadata.MetaData
import com.vungle.mediation.VungleConsent
import com.vungle.warren.Vungle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Filled by the listener; stays empty on a CCPA-only consent.
     */
    private val reported = mutableListOf<String>()
    private val listener = object : TTPForwardConsentListener {
        override fun forwardConsentMode(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
            reported.add(provider)
        }
    }

    /**
     * Every call uses the same source and one test device, so only the map varies between tests.
     */
    private fun setConsent(privacyMap: HashMap<String, Any>) = TTPAdProviders.setConsent(TTPAdProviders.Source.RewardedInter,
            activity, TTPConsentData(privacyMap), listOf("TEST-DEVICE"), listener)

    /**
     * Carries no isInEU, isUA or version, so TTPConsentData reads them as false and null.
     */
    private fun ccpa(gotConsent: Boolean) = hashMapOf<String, Any>("gotConsent" to gotConsent, "isCcpaJurisdiction" to true)

    @Test
    fun gdprConsentReachesItsNetworksAndIsReportedForEachAndForAdmob() {
        // CCPA-only fields are cleared first so the null checks below show that a GDPR consent
        // leaves them alone.
        Vungle.ccpaStatus = null
        AdSettings.dataProcessingOptions = null
        InneractiveAdManager.usPrivacyString = null
        setConsent(gdprConsent(true))
        // Ten providers in this order; fyber comes last because its forwarding is a separate call
        // after the rest.
        assertEquals(listOf("applovin", "ironsource", "mopub", "vungle", "mintegral", "inmobi", "unityads", "adcolony", "admob", "fyber"),
                reported)
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent)
        assertEquals(false, AppLovinPrivacySettings.isAgeRestrictedUser)
        assertEquals(true, IronSource.consent)
        assertEquals(true, MoPub.getPersonalInformationManager().consentGranted)
        assertEquals(Vungle.Consent.OPTED_IN, VungleConsent.consent)
        assertEquals("2", VungleConsent.consentMessageVersion)
        assertEquals(true, MBridgePrivacySettings.hasUserConsent)
        assertEquals("{\"gdpr_consent_available\":true,\"gdpr\":\"1\"}", InMobiConsent.consent.toString())
        assertEquals(true, MetaData.committed["gdpr.consent"])
        // AdColony's consent string is the map's version, 2, not the consent flag.
        assertEquals("2", AdColonyMediationAdapter.getAppOptions().gdprConsentString)
        assertTrue(AdColonyMediationAdapter.getAppOptions().gdprRequired)
        assertEquals(true, InneractiveAdManager.gdprConsent)
        assertNull(Vungle.ccpaStatus)
        assertNull(AdSettings.dataProcessingOptions)
        assertNull(InneractiveAdManager.usPrivacyString)
    }

    @Test
    fun ccpaReachesItsNetworksOnlyAndFyberGetsAPrivacyString() {
        // GDPR fields are cleared first so the null checks below show that CCPA writes none of
        // them.
        AppLovinPrivacySettings.hasUserConsent = null
        IronSource.consent = null
        InneractiveAdManager.gdprConsent = null
        setConsent(ccpa(false))
        assertTrue(reported.isEmpty())
        assertArrayEquals(arrayOf("LDU"), AdSettings.dataProcessingOptions)
        assertEquals(1000, AdSettings.state)
        assertEquals("YES", IronSource.metaData["do_not_sell"])
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus)
        assertEquals(false, MBridgePrivacySettings.hasUserConsent)
        assertEquals(false, MetaData.committed["privacy.consent"])
        val adColony = AdColonyMediationAdapter.getAppOptions()
        assertEquals(true, adColony.privacyFrameworkRequired[AdColonyAppOptions.CCPA])
        assertEquals("0", adColony.privacyConsentStrings[AdColonyAppOptions.CCPA])
        // A refusal gives 1YYN; the consent below gives 1YNN.
        assertEquals("1YYN", InneractiveAdManager.usPrivacyString)
        assertNull(AppLovinPrivacySettings.hasUserConsent)
        assertNull(IronSource.consent)
        assertNull(InneractiveAdManager.gdprConsent)
        setConsent(ccpa(true))
        assertEquals("1YNN", InneractiveAdManager.usPrivacyString)
        // Consent empties the processing options rather than nulling them.
        assertEquals(0, AdSettings.dataProcessingOptions.size)
    }

    @Test
    fun vungleFallsBackToVersion1_0WhileAdColonyNeedsTheVersion() {
        // Without a version the call throws, yet Vungle has already received the refusal with the
        // 1.0 version, so its forwarding comes before the step that throws.
        assertThrows(NullPointerException::class.java) { setConsent(gdprConsent(false).apply { remove("version") }) }
        assertEquals("1.0", VungleConsent.consentMessageVersion)
        assertEquals(Vungle.Consent.OPTED_OUT, VungleConsent.consent)
    }

    @Test
    fun theConsentSetsTheRequestConfigurationAndAsksForNonPersonalisedAdsAfterARefusal() {
        // A refusal by an under-age user sets both age tags to true and makes ad requests carry
        // npa 1.
        setConsent(gdprConsent(false).apply { put("isUA", true) })
        val requestConfiguration = MobileAds.getRequestConfiguration()
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, requestConfiguration.tagForChildDirectedTreatment)
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, requestConfiguration.tagForUnderAgeOfConsent)
        assertEquals(listOf("TEST-DEVICE"), requestConfiguration.testDeviceIds)
        assertEquals("1", TTPAdProviders.createAdRequestWithExtras().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        // A later consent replaces the configuration and drops the extras bundle altogether.
        setConsent(gdprConsent(true))
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED,
                MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertNull(TTPAdProviders.createAdRequestWithExtras().getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun initAdmobCallsEveryCallerBackOnceInitialised() {
        // Reset because the flag is process-wide and another test may already have initialised.
        TTPAdProviders.admobInitialized = false
        var calls = 0
        val initListener = object : TTPInitAdmobListener {
            override fun admobInitialized() {
                calls++
            }
        }
        // Two calls before initialisation ends: neither listener runs until the main looper does,
        // then both do, and a third call after that is answered at once.
        repeat(2) { TTPAdProviders.initAdmob(activity, TTPAdProviders.Source.RewardedInter, listener, initListener) }
        assertEquals(0, calls)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, calls)
        TTPAdProviders.initAdmob(activity, TTPAdProviders.Source.RewardedInter, listener, initListener)
        assertEquals(3, calls)
    }
}
