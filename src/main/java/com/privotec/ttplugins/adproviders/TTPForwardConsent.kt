/*
 * Pushes one consent decision into each bundled ad network SDK. setConsent picks a branch by
 * jurisdiction: CCPA users go to the CCPA helpers, and everyone else goes to the GDPR helpers,
 * which also report each network to the optional listener. Three flags are set once, when the
 * object is first used, by checking whether the banner, interstitial and rewarded service classes
 * can be loaded. Each branch then calls only the networks tied to the ad formats that are present.
 * Fyber is handled apart by setConsentFyber, which setConsent does not call.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import com.adcolony.sdk.AdColonyAppOptions
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter
import com.google.ads.mediation.inmobi.InMobiConsent
import com.ironsource.mediationsdk.IronSource
import com.mbrg.adapter.custom.common.MBridgePrivacySettings
import com.mopub.common.MoPub
import com.unity3d.ads.metadata.MetaData
import com.vungle.mediation.VungleConsent
import com.vungle.warren.Vungle

import org.json.JSONException
import org.json.JSONObject

/**
 * Forwards the user's GDPR / CCPA consent to the mediated ad networks,
 * depending on which ad services are bundled in the app.
 */
@Keep
internal object TTPForwardConsent{
    private val TAG = "TTPForwardConsent"

    /**
     * Each flag is computed once, at object initialisation, by probing the classpath. A build
     * without that ad format's module yields false, and the networks tied only to that format are
     * skipped.
     */
    private var bannersExists = checkIfServiceExists("com.privotec.ttplugins.tt_plugins_banners.TTPBanners")
    private var interExists = checkIfServiceExists("com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialImpl")
    private var rvExists = checkIfServiceExists("com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl")

    init {
        Log.d(TAG,"init::bannersExists=${bannersExists} interExists=${interExists} rvExists=${rvExists}")
    }

    /**
     * Returns true when the class loads by name and false on ClassNotFoundException. Other loading
     * errors are not caught and propagate to whoever first touches this object.
     */
    private fun checkIfServiceExists(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * The source is only logged, and isCcpaJurisdiction alone picks the branch, so isUA, isInEU,
     * version and the listener are ignored for CCPA users. Example: isCcpaJurisdiction=false with
     * gotConsent=true reaches setConsentGDPR with all the GDPR fields.
     */
    internal fun setConsent(source:TTPAdProviders.Source,
                            context: Context,
                            consentData: TTPConsentData,
                            analyticsListener: TTPForwardConsentListener?){

        Log.d(TAG,"setConsent::source=${source}")

        if(consentData.isCcpaJurisdiction){
            setConsentCCPA(context,consentData.gotConsent)
        }else{
            setConsentGDPR(context,consentData.gotConsent,consentData.isUA,consentData.isInEU,consentData.version,analyticsListener)
        }
    }

    /**
     * Networks are grouped by the formats that use them. Any format enables AppLovin, ironSource,
     * MoPub, Vungle and Mintegral. Banners or interstitials add InMobi. Interstitials or rewarded
     * ads add Unity Ads and AdColony. Example: a build with only banners reaches the first two
     * groups but not Unity Ads or AdColony.
     */
    private fun setConsentGDPR(context: Context,
                               gotConsent:Boolean,
                               isUA:Boolean,
                               isInEU:Boolean,
                               version: String?,
                               analyticsListener: TTPForwardConsentListener?){
        Log.d(TAG,"setConsentGDPR:: ")

        if(bannersExists||interExists||rvExists) {
            setConsentApplovin(context, gotConsent, isUA, isInEU, analyticsListener)

            setConsentIronSource(gotConsent, isUA, isInEU, analyticsListener)

            setConsentMopub(gotConsent, isUA, isInEU, analyticsListener)

            setConsentVungle(gotConsent, isUA, version, isInEU, analyticsListener)

            setConsentMintegral(context, gotConsent,isUA, isInEU, analyticsListener)
        }
        if(bannersExists||interExists) {
            setConsentInMobi(gotConsent, isUA, isInEU,analyticsListener)
        }
        if(interExists||rvExists) {
            setConsentUnityAds(context, gotConsent, isUA, isInEU, analyticsListener)

            setConsentAdColony(gotConsent, isUA, version, isInEU, analyticsListener)
        }

        // AdMob is reported to the listener on every GDPR call, even when no format flag is set,
        // and no SDK call is made for it here.
        analyticsListener?.forwardConsentMode("admob",gotConsent, isUA, isInEU)
    }

    /**
     * Mirrors the GDPR grouping with a different set of networks: Facebook is called only here,
     * while AppLovin, MoPub and InMobi get nothing. No listener events are sent on this path.
     */
    private fun setConsentCCPA(context: Context,
                               gotConsent:Boolean){
        Log.d(TAG,"setConsentCCPA:: ")

        if(bannersExists||interExists||rvExists) {
            setConsentFacebookCCPA(gotConsent)

            setConsentIronSourceCCPA(gotConsent)

            setConsentVungleCCPA(gotConsent)

            setConsentMintegralCCPA(gotConsent, context)
        }
        if(interExists||rvExists) {
            setConsentUnityAdsCCPA(context,gotConsent)

            setConsentAdColonyCCPA(gotConsent)
        }
    }


    private fun setConsentApplovin(context: Context,
                                   gotConsent: Boolean,
                                   isUA: Boolean,
                                   isInEU: Boolean,
                                   analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentApplovin gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        AppLovinPrivacySettings.setHasUserConsent(gotConsent, context)
        // isUA is passed as the age-restricted flag, so an underage user is marked restricted
        // independently of the consent value.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context)

        analyticsListener?.forwardConsentMode("applovin", gotConsent, isUA, isInEU)
    }
    private fun setConsentIronSource(gotConsent: Boolean,
                                     isUA: Boolean,
                                     isInEU: Boolean,
                                     analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentIronSource gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        // ironSource receives only the consent boolean; isUA and isInEU are used only in the
        // listener report.
        IronSource.setConsent(gotConsent)
        analyticsListener?.forwardConsentMode("ironsource", gotConsent, isUA, isInEU)
    }
    private fun setConsentVungle(gotConsent: Boolean,
                                 isUA: Boolean,
                                 version:String?,
                                 isInEU: Boolean,
                                 analyticsListener: TTPForwardConsentListener?) {
        Log.d(TAG, "setConsentVungle gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        // A null version falls back to "1.0" as the consent message version passed with the
        // status.
        VungleConsent.updateConsentStatus(if(gotConsent)  Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, version ?: "1.0")

        analyticsListener?.forwardConsentMode("vungle", gotConsent, isUA, isInEU)
    }
    private fun setConsentUnityAds(context: Context,
                                   gotConsent: Boolean,
                                   isUA: Boolean,
                                   isInEU: Boolean,
                                   analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentUnityAds gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        val metaData = MetaData(context)
        // Values set on MetaData take effect only on commit, so the commit must follow the set.
        metaData.set("gdpr.consent", gotConsent)
        metaData.commit()
        analyticsListener?.forwardConsentMode("unityads", gotConsent, isUA, isInEU)
    }
    private fun setConsentMopub(gotConsent: Boolean,
                                isUA: Boolean,
                                isInEU: Boolean,
                                analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentMopub gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        // The manager can be null, in which case MoPub's SDK is left untouched, but the listener
        // is still told about MoPub.
        val personalInformationManager = MoPub.getPersonalInformationManager()
        personalInformationManager?.let {
            if (gotConsent) {
                personalInformationManager.grantConsent()
            } else {
                personalInformationManager.revokeConsent()
            }
        }
        analyticsListener?.forwardConsentMode("mopub", gotConsent, isUA, isInEU)
    }

    private fun setConsentAdColony(gotConsent: Boolean,
                                   isUA: Boolean,
                                   version:String?,
                                   isInEU: Boolean,
                                   analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentAdColony gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        // The options object from the mediation adapter is modified in place, and the version
        // string is used as the GDPR consent string.
        val adColonyAppOptions = AdColonyMediationAdapter.getAppOptions()
        adColonyAppOptions.setGDPRConsentString(version!!)
        adColonyAppOptions.setGDPRRequired(gotConsent)
        analyticsListener?.forwardConsentMode("adcolony", gotConsent, isUA, isInEU)
    }

    private fun setConsentInMobi(gotConsent: Boolean,
                                 isUA: Boolean,
                                 isInEU: Boolean,
                                 analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentInMobi gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        // The payload always sends gdpr as "1", while gdpr_consent_available carries the user's
        // choice. A JSONException is only printed, and the object is still sent as built so far.
        val consent = JSONObject()

        try{
            consent.put("gdpr_consent_available", gotConsent)
            consent.put("gdpr", "1")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        InMobiConsent.updateGDPRConsent(consent)
        analyticsListener?.forwardConsentMode("inmobi", gotConsent, isUA, isInEU)
    }

    /**
     * setConsent never reaches this method, so Fyber consent is set only when a caller invokes it
     * with the full consent data. The CCPA branch writes an IAB US Privacy string: version 1,
     * notice given, and then opt-out of sale. Opt-out is N when consent was given ("1YNN") and Y
     * when it was refused ("1YYN"). That branch sends no listener event.
     */
    fun setConsentFyber(consentData: TTPConsentData,
                        analyticsListener: TTPForwardConsentListener?) {
        if(consentData.isCcpaJurisdiction){
            Log.d(TAG, "setConsentFyberCCPA gotConsent ${if (!consentData.gotConsent) "NO" else "YES"}")

            InneractiveAdManager.setUSPrivacyString(if(consentData.gotConsent) "1YNN" else "1YYN")

        }else {

            Log.d(TAG, "setConsentFyber gotConsent ${if (consentData.gotConsent) "YES" else "NO"} isUA ${if (!consentData.isUA) "NO" else "YES"}")

            InneractiveAdManager.setGdprConsent(consentData.gotConsent)
            analyticsListener?.forwardConsentMode("fyber", consentData.gotConsent, consentData.isUA, consentData.isInEU)
        }
    }

    /**
     * Mintegral receives only the consent boolean; the other flags go only to the listener.
     */
    private fun setConsentMintegral(context: Context,
                                    gotConsent: Boolean,
                                    isUA: Boolean,
                                    isInEU: Boolean,
                                    analyticsListener: TTPForwardConsentListener?) {

        Log.d(TAG, "setConsentMintegral gotConsent ${if (gotConsent) "YES" else "NO"} isUA ${if (!isUA) "NO" else "YES"}")

        MBridgePrivacySettings.setHasUserConsent(gotConsent, context)
        analyticsListener?.forwardConsentMode("mintegral", gotConsent, isUA, isInEU)
    }

    /**
     * Consent clears the data processing options with an empty array, while refusal turns on
     * Limited Data Use.
     */
    private fun setConsentFacebookCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentFacebookCCPA gotConsent ${if (gotConsent) "YES" else "NO"}")

        if(gotConsent) {
            AdSettings.setDataProcessingOptions(arrayOf());
        } else{
            // Limited Data Use, country 1 (US), state 1000 (geolocated)
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000);
        }
    }

    private fun setConsentAdColonyCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentAdColonyCCPA gotConsent ${if (gotConsent) "YES" else "NO"}")
        // CCPA is always flagged as required for AdColony, and the consent string is "1" for
        // consent and "0" for refusal.
        AdColonyMediationAdapter.getAppOptions().setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, true)
                .setPrivacyConsentString(AdColonyAppOptions.CCPA, if(gotConsent) "1" else "0")
    }

    private fun setConsentIronSourceCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentIronSourceCCPA gotConsent ${if (gotConsent) "YES" else "NO"}")

        // The value is inverted: do_not_sell is "NO" when the user consented and "YES" when they
        // did not.
        IronSource.setMetaData("do_not_sell",if(gotConsent) "NO" else "YES")
    }

    private fun setConsentVungleCCPA(gotConsent: Boolean){
        Log.d(TAG, "setConsentVungleCCPA gotConsent ${if (gotConsent) "YES" else "NO"}")

        // Uses the CCPA status call rather than the GDPR consent call, and no version is passed.
        Vungle.updateCCPAStatus(if(gotConsent)  Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT)
    }

    private fun setConsentUnityAdsCCPA(context: Context,gotConsent: Boolean){
        Log.d(TAG, "setConsentUnityAdsCCPA gotConsent ${if (gotConsent) "YES" else "NO"}")

        val metaData = MetaData(context)
        // Same set-then-commit order as setConsentUnityAds, but under the privacy.consent key.
        metaData.set("privacy.consent", gotConsent)
        metaData.commit()
    }

    private fun setConsentMintegralCCPA(gotConsent: Boolean, context: Context){
        Log.d(TAG, "setConsentMintegralCCPA gotConsent ${if (gotConsent) "YES" else "NO"}")

        // Makes the same call as the GDPR helper, so Mintegral gets no separate CCPA signal beyond
        // the boolean.
        MBridgePrivacySettings.setHasUserConsent(gotConsent, context);
    }
}
