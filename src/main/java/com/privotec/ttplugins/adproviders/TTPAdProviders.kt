/*
 * Keeps process-wide Mobile Ads state for the ad services. setConsent replaces the request
 * configuration, records whether consent was given and passes the consent on to the mediated
 * networks. createAdRequestWithExtras reads that record, so its result depends on the last
 * setConsent call. initAdmob starts the SDK once and afterwards answers at once.
 */
package com.privotec.ttplugins.adproviders

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.annotation.Keep

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

/**
 * Sets up the Mobile Ads SDK for the ad services: its request configuration, the consent that is
 * forwarded to the mediated networks, its initialisation and the ad requests.
 */
@Keep
object TTPAdProviders {
    private const val TAG = "TTPAdProviders"

    enum class Source { RewardedInter }

    /**
     * Starts true, so requests built before any setConsent carry no npa extra.
     */
    private var personalizedAds = true
    /**
     * Set only in the initialize callback, so each initAdmob call made before that callback runs
     * starts its own initialize; it is internal so tests can reset it.
     */
    internal var admobInitialized = false

    fun setMobileAdsConfig(tagForChildDirectedTreatment: Int, isUA: Boolean, testDevices: List<String>) {
        // Each call builds the whole configuration anew, replacing any earlier test device list
        // and tags.
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
                .setTagForUnderAgeOfConsent(if (isUA) RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                        else RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                .setTestDeviceIds(testDevices)
                .build())
    }

    fun setConsent(source: Source,
                   context: Context,
                   consentData: TTPConsentData,
                   testDevices: List<String>,
                   listener: TTPForwardConsentListener?) {
        Log.d(TAG, "setConsent::source=$source gotConsent=${consentData.gotConsent}")
        setMobileAdsConfig(consentData.tagForChildDirectedTreatment, consentData.isUA, testDevices)
        personalizedAds = consentData.gotConsent
        TTPForwardConsent.setConsent(source, context, consentData, listener)
        // Runs after the general forwarding, so Fyber is reported after the other networks.
        TTPForwardConsent.setConsentFyber(consentData, listener)
    }

    /** Asks for non-personalised ads when the consent last set was refused. */
    fun createAdRequestWithExtras(): AdRequest {
        val builder = AdRequest.Builder()
        if (!personalizedAds) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        return builder.build()
    }

    fun initAdmob(activity: Activity,
                  source: Source,
                  listener: TTPForwardConsentListener?,
                  initListener: TTPInitAdmobListener) {
        Log.d(TAG, "initAdmob::source=$source initialized=$admobInitialized")
        // Already started: the listener is called synchronously on the caller's thread.
        if (admobInitialized) {
            initListener.admobInitialized()
            return
        }
        MobileAds.initialize(activity) {
            admobInitialized = true
            initListener.admobInitialized()
        }
    }
}
