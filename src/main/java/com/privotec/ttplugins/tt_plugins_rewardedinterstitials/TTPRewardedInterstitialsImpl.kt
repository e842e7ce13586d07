/*
 * Caches one rewarded interstitial ad through the Google Mobile Ads SDK and shows it when the game
 * calls show. Caching is attempted on resume, connectivity, remote-config, SDK-initialisation,
 * close and retry-timer events, and proceeds only when consent is known, the app is foregrounded
 * and online, remote config has answered if enabled and nothing is loaded or loading. mStatus
 * moves NotCached → Caching → Cached → Showing → NotCached and gates both caching and showing.
 * Readiness changes go to mListeners, and the close payload carries shouldReward, set by
 * onUserEarnedReward during the show.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.util.Log
import android.util.Pair
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.privotec.ttplugins.adproviders.TTPAdProviders
import com.privotec.ttplugins.adproviders.TTPConsentData
import com.privotec.ttplugins.adproviders.TTPForwardConsentListener
import com.privotec.ttplugins.adproviders.TTPInitAdmobListener
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android.TTPNativeRewardedInterstitialsDelegate
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity.TTPUnityRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Remote-config parameters this service listens for; onRemoteConfigReady reads both.
 */
private val mRemoteParameters = arrayOf(
    "rewardedInterAdMobKey",
    "disableAds"
)
internal val mRemoteParametersSet: MutableSet<String> =
    HashSet<String>(mutableListOf(*mRemoteParameters))
private const val TAG = "TTPRewardedInterImpl"
private const val CONFIG_NAME = "rewardedInterstitials"
private const val AD_TYPE = "REWARDED_INTERSTITIAL"
private const val ADMOB_KEY = "rewardedInterAdMobKey"
private const val TEST_DEVICES = "testDevices"

// Delay before caching the next ad, in milliseconds
private const val CACHING_DELAY = 30000L

@Keep
class TTPRewardedInterstitialsImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
    TTPService,
    RewardedInterstitials,
    TTIDProvider.Listener,
    RemoteConfig.Listener,
    TTPNoAdsItemPurchased,
    OnUserEarnedRewardListener,
    TTPRewardedInterstitialsDelegate
{

    // A fresh UUID per load request, attached to view, reward and close events.
    private var mAdId : String? = null
    internal var mAdNetwork: String? = null
    private var mConnected: Boolean = false
    // Set by show and reported as "location" in events; "NA" until the first show.
    private var mLocation: String? = null
    // Cleared when the ad appears and after close; only onUserEarnedReward sets it, and it becomes
    // shouldReward in the close payload.
    private var mRewarded: Boolean = false
    internal var mRewardedInterstitialAd: RewardedInterstitialAd? = null
    // Retry timer after a failed load; cancelled when the app pauses so no load is started in the
    // background.
    internal var mTimer: Timer? = null
    // Per-instance counts of views and rewards, reported as "Times Per Session" and capped at
    // "10+".
    private var rewardCounter = 0
    private var viewCounter = 0

    private var mTestDevices: MutableList<String> = ArrayList()
    private var mIlrdData = JSONObject()
    private var mEnabled: Boolean = false
    private val mAppInfo: TTPAppInfo
    private val mPopupMgr: PopupMgr?
    private val mPopupNotifier: PopupNotifier?
    private val mEcpm: ECPMService?
    internal val mAnalytics: Analytics?
    internal val mAppsFlyer: AppsFlyer?
    private val mSessionMgr: TTPSessionMgr?
    private var mWaitForRemote: Boolean = false
    private val mPrivacySettings: PrivacySettings?

    internal var mListeners: MutableList<TTPRewardedInterstitialsDelegate>
    private val externalListener: TTPRewardedInterstitialsDelegate
    private var mNoAdsPurchased: Boolean = false
    // Ad unit key from configuration, replaced by a non-blank remote key; cacheAd refuses to load
    // when it is null or empty.
    private var mKey: String? = null
    internal lateinit var mStatus: CachingAdStatus
    internal var mApplicationInBG: Boolean = false
    private var forwardConsentListener: TTPForwardConsentListener? = null
    private var rewardedInterstitialAdLoadCallback: RewardedInterstitialAdLoadCallback? = null
    // Assigned near the end of the constructor, before initAdmob runs; onAdLoaded attaches it to
    // each loaded ad.
    lateinit var fullScreenContentCallback: FullScreenContentCallback

    init{
        Log.d(TAG, "RewardedInterstitials starts.")
        mEnabled = true
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mPopupMgr = serviceMap.getService(PopupMgr::class.java)
        mPopupNotifier = serviceMap.getService(PopupNotifier::class.java)
        mEcpm = serviceMap.getService(ECPMService::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)
        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)

        val appLifeCycleMgr: TTPAppLifeCycleMgr? = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        // onResume retries caching, and onPaused drops a pending retry so none fires while in the
        // background.
        appLifeCycleMgr!!.register(object : AppLifeCycleOptionalListener {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                mApplicationInBG = false
                Log.d(TAG, "onResume")
                handleCaching()
            }
            override fun onPaused() {
                mApplicationInBG = true
                mTimer?.cancel()
                mTimer = null
            }
        })

        val remoteConfig: RemoteConfig? = serviceMap.getService(RemoteConfig::class.java)
        // Caching waits for onRemoteConfigReady whenever remote config is enabled.
        if (remoteConfig != null && remoteConfig.isEnabled) {
            mWaitForRemote = true
            remoteConfig.addListener(this, mRemoteParametersSet)
        }

        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        if (mPrivacySettings != null) {
            (mPrivacySettings as TTIDProvider).registerToTTID(this)
        }

        mListeners = ArrayList()
        val unityMessenger : TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java)

        // Unity builds get the messenger-based delegate, others the broadcast-based one; it is
        // added before this object so it is notified first.
        externalListener = if (unityMessenger != null) {
            TTPUnityRewardedInterstitialsDelegate(unityMessenger)
        } else {
            TTPNativeRewardedInterstitialsDelegate(mAppInfo.activity)
        }
        mListeners.add(externalListener)
        mListeners.add(this)

        val billing: Billing? = serviceMap.getService(Billing::class.java)
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            // The purchase state is read once here and then kept current by noAdsPurchased.
            mNoAdsPurchased = billing.isNoAdsItemPurchased
        }

        val config : TTPConfiguration? = serviceMap.getService(TTPConfiguration::class.java)
        // The configuration service and the rewardedInterstitials section must both exist; a null
        // for either throws here.
        val rewardedInterstitialsConfig : JSONObject = config!!.getConfiguration(CONFIG_NAME)!!

        mKey = rewardedInterstitialsConfig.optString(ADMOB_KEY)

        Log.v(TAG, "initRewardedInterstitialsService:key=$mKey")

        val testDevices = globalConfig?.optJSONArray(TEST_DEVICES)
        if (testDevices != null) {
            for (i in 0 until testDevices.length()) {
                // Entries read as null are skipped.
                val device = testDevices.optString(i, null) ?: continue
                mTestDevices.add(device)
            }
        }

        //Check if connected or not.
        mStatus = CachingAdStatus.NotCached
        mApplicationInBG = false
        // mConnected starts false and is only set by this receiver, so no load or show can happen
        // until the first connectivity broadcast arrives. Regaining the network re-caches if
        // no ad is cached, otherwise re-announces the cached ad; losing it tells every listener the
        // ad is unavailable.
        mAppInfo.activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                Log.d(TAG, "reachabilityChangedRV")
                if (mConnected) {
                    if (mRewardedInterstitialAd == null || mStatus != CachingAdStatus.Cached) {
                        handleCaching()
                    } else {
                        for (delegate in mListeners) {
                            delegate.adIsReady()
                        }
                    }
                } else {
                    for (delegate in mListeners) {
                        delegate.adIsNotReady()
                    }
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // Turns each provider's forwarded consent into a forwardConsentMode analytics event.
        forwardConsentListener = object: TTPForwardConsentListener {
            override fun forwardConsentMode(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
                sendConsentEvent(provider, gotConsent, isUA, isInEU)
            }
        }

        rewardedInterstitialAdLoadCallback = object: RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {

                val responseInfo = rewardedInterstitialAd.responseInfo
                val mediationAdapterClassName = responseInfo.mediationAdapterClassName
                // The mediation adapter class is mapped to a network name used in every later
                // event for this ad.
                mAdNetwork = TTPUtils.convertAdMobMedName(mediationAdapterClassName)


                Log.d(TAG, ": onRewardedInterstitialAdLoaded:adNetwork=$mAdNetwork")
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onRewardedInterstitialAdLoaded:adNetwork=$mAdNetwork")

                mRewardedInterstitialAd = rewardedInterstitialAd
                var arr: MutableList<Pair<*, *>> = mutableListOf()
                // Adapter class names and latencies from the response are sent as load
                // diagnostics.
                for (info in mRewardedInterstitialAd?.responseInfo?.adapterResponses!!) {
                    val adapterClassName = info.adapterClassName
                    val latency = info.latencyMillis
                    arr.add(Pair(adapterClassName, latency))
                }
                TTPUtils.sendAdLoadedInfo(AD_TYPE, arr, mAnalytics)
                mRewardedInterstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                // Revenue arrives in micros and is divided by 1,000,000, e.g. 2,500,000 micros →
                // 2.5; adShow is sent twice, with and without the network field, followed by
                // custom_ad_impression.
                mRewardedInterstitialAd?.setOnPaidEventListener(object: OnPaidEventListener {
                    override fun onPaidEvent(adValue: AdValue) {
                        Log.d(TAG, "onRewardedInterstitialAdLoaded: paidEventHandler block called")

                        val value = adValue.valueMicros / 1000000.0
                        mAppsFlyer?.reportAdView(value.toFloat(), "USD", "rewardedinter")
                        mAnalytics?.accumulateRevenue(value.toFloat())

                        sendAdShowEvent(4, createILRDParametersFor(adValue, true))
                        sendAdShowEvent(2, createILRDParametersFor(adValue, false))
                        sendFirebaseAdImpressionEvent(adValue)
                    }
                })


                //Store status
                synchronized(this)
                {
                    mStatus = CachingAdStatus.Cached
                }

                // Readiness is logged and then announced to every listener.
                logAdIsReady(true)
                for (delegate in mListeners) {
                    delegate.adIsReady()
                }
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {

                if (loadAdError.responseInfo != null) {
                    val responseInfo = loadAdError.responseInfo
                    var arr = mutableListOf<Pair<*, *>>()
                    if (responseInfo != null) {
                        if (responseInfo.adapterResponses != null) {
                            for (info in responseInfo.adapterResponses) {
                                val adapterClassName = info.adapterClassName
                                val latency = info.latencyMillis
                                arr.add(Pair(adapterClassName, latency))
                            }
                        }
                    }
                    TTPUtils.sendAdLoadedInfo(AD_TYPE, arr, mAnalytics)
                } else {
                    Log.d(TAG, "onAdFailedToLoad: empty response info")
                    TTPUtils.sendEmptyAdLoadedInfo(AD_TYPE, mAnalytics)
                }

                // The failed ad reference is dropped so the connectivity receiver treats the slot
                // as empty.
                mRewardedInterstitialAd = null
                val errorCode = loadAdError.message
                Log.d(TAG, "onAdFailedToLoad: $errorCode")
                TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:onAdFailedToLoad:adNetwork=$mAdNetwork error=$errorCode")

                synchronized(this)
                {
                    mStatus = CachingAdStatus.NotCached
                }

                logAdIsReady(false)

                // Listeners are told no ad is available before the retry is scheduled.
                for (delegate in mListeners) {
                    delegate.adIsNotReady()
                }

                //reschedule caching.
                if (!mApplicationInBG) {
                    mTimer?.cancel()
                    mTimer = null
                    mTimer = Timer()
                    mTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            handleCaching()
                        }
                    }, CACHING_DELAY)
                }
            }
        }
        // Show failure and dismissal both go through dismissAds, so listeners always receive a
        // close and caching restarts.
        fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                val errorCode = adError.message
                Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork  code=$errorCode")
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToShowFullScreenContent:adNetwork=$mAdNetwork error=$errorCode")
                dismissAds()
            }
            override fun onAdShowedFullScreenContent() {
                // Clears any leftover reward flag so shouldReward reflects this show only.
                mRewarded = false
                Log.d(TAG, "onAdShowedFullScreenContent")
                Log.v(TAG, "local log - adShow , params - " + getAdShowEventParams().toString())
                Log.v(TAG, "local log - custom_ad_impression params - " + createFirebaseAdImpressionEvent(null).toString())
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdShowedFullScreenContent:adNetwork=$mAdNetwork")
                synchronized(this)
                {
                    mStatus = CachingAdStatus.Showing
                }
                // Counts and logs this view.
                logAnalyticsForProvider(false)

                // Only the platform delegate hears this; this object's onShown already ran from
                // show.
                externalListener.onShown()
                mPopupMgr?.onDidShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
            }
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "onAdDismissedFullScreenContent: mRewarded=$mRewarded")
                TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdDismissedFullScreenContent:adNetwork=$mAdNetwork mRewarded=$mRewarded")
                dismissAds()
            }
        }
        initAdmob()
    }

    // Skipped while consent is UNKNOWN, and onConsentUpdate calls it again. With no
    // PrivacySettings the consent is null rather than UNKNOWN, so initialisation proceeds; its
    // completion callback triggers caching.
    private fun initAdmob() {
        if (mPrivacySettings?.consent == ConsentType.UNKNOWN) {
            return
        }
        Log.d(TAG, "initAdmob")
        setGlobalConsentFlags()
        TTPAdProviders.initAdmob(mAppInfo.activity, TTPAdProviders.Source.RewardedInter, forwardConsentListener, object: TTPInitAdmobListener {
            override fun admobInitialized() {
                Log.d(TAG, "initAdmob::admobInitialized")
                handleCaching()
            }
        })
    }

    // With no PrivacySettings an empty privacy map is used to build the consent data.
    private fun setGlobalConsentFlags() {
        val consent: HashMap<String, Any> = mPrivacySettings?.privacyMap ?: HashMap()
        val data = TTPConsentData(consent)
        TTPAdProviders.setConsent(TTPAdProviders.Source.RewardedInter, mAppInfo.activity, data, mTestDevices, forwardConsentListener)
    }

    // The bracketed term holds only when the status snapshot is NotCached, so Caching, Cached and
    // Showing all skip. Example: foregrounded, online, NotCached, remote answered and enabled →
    // cacheAd; the same state while remote config is pending → nothing.
    internal fun handleCaching() {
        Log.d(TAG, "handleCaching")

        var status = CachingAdStatus.NotCached
        synchronized(this)
        {
            status = mStatus
        }

        if (mPrivacySettings?.consent == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }


        if (!mApplicationInBG && mConnected && ((mRewardedInterstitialAd == null || mStatus != CachingAdStatus.Cached) && status == CachingAdStatus.NotCached)
                && !mWaitForRemote && mEnabled) {
            cacheAd()
        }
    }

    // A null or empty key returns with status unchanged; otherwise status becomes Caching before
    // the UI-thread post, so concurrent handleCaching calls skip, and each request gets a new ad
    // id.
    private fun cacheAd()  {
        Log.d(TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl::cacheAd")

        if (mKey.isNullOrEmpty()) {
            Log.d(TAG, "Missing rewardedInterstitials key - ad will not load")
            return
        }

        mStatus = CachingAdStatus.Caching

        val adRequest : AdRequest = TTPAdProviders.createAdRequestWithExtras()
        mAppInfo.activity.runOnUiThread {
            mAdId = UUID.randomUUID().toString()
            sendAdRequestEvent()
            this.mKey?.let { key ->
                RewardedInterstitialAd.load(mAppInfo.activity, key, adRequest, rewardedInterstitialAdLoadCallback!!)
            }
        }
    }

    // Status returns to NotCached first. An earned reward is logged before the payload of
    // shouldReward plus collected ILRD fields goes to all listeners; then the ILRD data and reward
    // flag are reset and caching is retried one second later.
    private fun dismissAds() {

        synchronized(this) {
            mStatus = CachingAdStatus.NotCached
        }

        if (mRewarded) {
            logAnalyticsForProvider(true)
        }

        val ilrdData = JSONObject()
        try {
            ilrdData.put("shouldReward", mRewarded)

            for (key in mIlrdData.keys()) {
                ilrdData.put(key, mIlrdData[key])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        for (delegate in mListeners) {
            delegate.onClosedWithResult(ilrdData)
        }

        mIlrdData = JSONObject()
        logAdEvent("Rewarded Interstitials Complete View")
        mRewarded = false

        //fire another caching attempt shortly after close.
        Handler().postDelayed(Runnable { handleCaching() }, 1000)
    }

    // Only sets the flag; the reward is reported when the ad closes.
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        Log.d(TAG, "onRewarded: rewardItem=" + rewardItem.type + " amount=" + rewardItem.amount)
        TTPBreadCrumbs.writeBreadCrumb("$TAG:onRewarded:adNetwork=$mAdNetwork rewardItem=" + rewardItem.type + " amount=" + rewardItem.amount)
        mRewarded = true
    }
    // The forwarded isUA and isInEU values arrive here as isUnderAge and isConsentRequired.
    private fun  sendConsentEvent(adNetwork: String?,
                                  gotConsent: Boolean, isUnderAge: Boolean, isConsentRequired: Boolean) {

        try {
            val eventParams = JSONObject()
            eventParams.put("adNetwork", adNetwork)
            eventParams.put("isConsentRequired", isConsentRequired)
            eventParams.put("isUnderAge", isUnderAge)
            eventParams.put("requestPersonalizedAds", gotConsent)
            mAnalytics?.logEvent(1, "forwardConsentMode", eventParams, false, true)
        } catch (ex : JSONException) {
            ex.printStackTrace()
        }
    }

    // With a null adValue, as used for local logging at show time, value and currency are "NA".
    private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject{
        val firebaseParams = JSONObject()
        try {
            firebaseParams.put("value", if (adValue != null) (adValue.valueMicros / 1000000.0) else "NA")
            firebaseParams.put("currency", if (adValue != null) adValue.currencyCode else "NA")
            firebaseParams.put("ad_format", "rewardedinter")
            firebaseParams.put("ad_platform", "admob")
            firebaseParams.put("ad_source", mAdNetwork ?: "admob-unknown")
            firebaseParams.put("ad_unit_name",  "NA")
        } catch (ex : JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            ex.printStackTrace()
        }
        return firebaseParams
    }

    // Besides returning the parameters, it records the network in mIlrdData for the close payload.
    internal fun createILRDParametersFor(adValue: AdValue, allParams: Boolean): JSONObject {
        val result = JSONObject()
        try {
            if (allParams) {
                result.put("network", mAdNetwork ?: "admob-unknown")
            }
            //keep data to be added to custom close event
            mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            result.put("ilrd_publisher_revenue", adValue.valueMicros / 1000000.0)
            result.put("ilrd_precision", TTPUtils.convertPrecisionType(adValue.precisionType))
        } catch (ex: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $ex")
            ex.printStackTrace()
        }
        return result
    }

    // A JSON failure returns null instead of a partial object; ecpm is 0 when no ECPMService
    // exists.
    private fun getAdShowEventParams(): JSONObject? {
        var eventParams: JSONObject? = null
        try {
            eventParams = JSONObject()
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("adType", AD_TYPE)
            eventParams.put("adStatus", "SHOWN")
            eventParams.put("rvShown", 0)
            eventParams.put("interShown", 0)
            eventParams.put("bannerShown", 0)
            eventParams.put("openAdShown", 0)
            eventParams.put("rewardedInterShown", 1)
            eventParams.put("location", mLocation ?: "NA")
            eventParams.put("incentivizedAd", true)
            eventParams.put("ecpm", mEcpm?.getECPM(TTPMonetizationType.TTP_REWARDED_INTER) ?: 0)
            // Without a session manager the value is null, and put with null leaves sessionIndex
            // out.
            eventParams.put("sessionIndex", mSessionMgr?.sessionNumber)
        } catch (ex: JSONException) {
            eventParams = null
            Log.e(TAG, "failed to create params for adShow event. exception - $ex")
        }
        return eventParams
    }

    internal fun sendFirebaseAdImpressionEvent(adValue: AdValue) {
        mAnalytics?.logEvent(4, "custom_ad_impression", createFirebaseAdImpressionEvent(adValue), false, true)
    }

    private fun sendAdRequestEvent() {
        try {
            val eventParams = JSONObject()
            eventParams.put("adType", AD_TYPE)
            mAnalytics?.logEvent(4, "adRequest", eventParams, false, true)
        }catch (ex: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded interstitial. exception -$ex")
            ex.printStackTrace()
        }
    }

    // Counters increment before use: the first view logs "1", the tenth and later ones log "10+".
    private fun logAnalyticsForProvider(isReward: Boolean) {

        val text = if (isReward) "Rewarded Interstitials Reward Achieved" else "Rewarded Interstitials View"
        var timesCount: String

        val value = if (isReward) {
            rewardCounter++; rewardCounter
        } else {
            viewCounter++; viewCounter
        }

        if (value >= 10) {
            timesCount = "10+"
        } else {
            timesCount = value.toString()
        }

        try {
            val eventParams = JSONObject()
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("Times Per Session", timesCount)
            eventParams.put("Unique Ad ID", mAdId ?: "NA")
            eventParams.put("location", mLocation ?: "NA")
            mAnalytics?.logEvent(1, text, eventParams, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, "Log Analytics Event :: $text adProvider=$mAdNetwork Times Per Session=$timesCount")
    }

    // Logs the named event and then a generic adClosed event with fixed placeholder values.
    private fun logAdEvent(eventName: String) {
        try {
            val eventParams = JSONObject()
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("Unique Ad ID", mAdId ?: "NA")
            eventParams.put("location", mLocation ?: "NA")
            mAnalytics?.logEvent(1, eventName, eventParams, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            val eventParams = JSONObject()
            eventParams.put("adClicked", false)
            eventParams.put("adEcpm", 0)
            eventParams.put("adLeftApplication", false)
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("adProviderVersion", "NA")
            eventParams.put("adSdkVersion", "NA")
            eventParams.put("adType", AD_TYPE)
            eventParams.put("adStatus", "NA")
            eventParams.put("platform", "ANDROID")
            mAnalytics?.logEvent(6, "adClosed", eventParams, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    // Keys in additionalParameters overwrite base keys of the same name; if the base params are
    // null, the additions are dropped and null is logged.
    internal fun sendAdShowEvent(eventTypes: Long, additionalParameters: JSONObject?) {
        //handle generic parameters
        val eventParams = getAdShowEventParams()
        if (additionalParameters != null) {
            for (key in additionalParameters.keys()) {
                try {
                    eventParams?.put(key, additionalParameters[key])
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
        }
        mAnalytics?.logEvent(eventTypes, "adShow", eventParams, false, true)

    }

    // Logs the readiness event and then the generic adIsReady event.
    internal fun logAdIsReady(isAdReady: Boolean) {
        try {
            val eventParams = JSONObject()
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("Ad Is Ready", isAdReady)
            mAnalytics?.logEvent(1, "Rewarded Interstitials Ad Is Ready", eventParams, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAdReadyEvent(isAdReady)
    }
    private fun sendAdReadyEvent(isReady: Boolean) {
        try {
            val eventParams = JSONObject()
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("adType", AD_TYPE)
            eventParams.put("isReady", isReady)
            mAnalytics?.logEvent(4, "adIsReady", eventParams, false, true)
        }catch (ex: JSONException) {
            Log.e(TAG, "failed to sendAdReadyEvent to log rewarded video. exception -$ex")
            ex.printStackTrace()
        }
    }


    // Ends any open popup timing event as not cancelled, then returns false only when isReady
    // rejects. After notifying PopupMgr it re-checks the status; if the ad is no longer cached,
    // listeners get onShowFailed and adIsNotReady, yet true is still returned.
    override fun show(location: String?, force: Boolean): Boolean {
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedInterstitialsImpl:show:adNetwork=$mAdNetwork location=$location")
        Log.d(TAG, "show: $location")
        mLocation = location
        endPopupEvent(false)
        if (!isReady(force)) {
            return false
        }

        mPopupMgr?.onRequestShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL)

        if (this.mStatus != CachingAdStatus.Cached) {
            Log.e(TAG, "show:: isLoaded returned false")
            for (delegate in mListeners) {
                delegate.onShowFailed()
            }
            //notify that there's no rv avail.
            for (delegate in mListeners) {
                delegate.adIsNotReady()
            }
            return true
        }

        // The show is posted to the UI thread with this object as reward listener; onShown then
        // notifies PopupMgr and pauses popups.
        mAppInfo.activity.runOnUiThread {
                mRewardedInterstitialAd?.show(
                        mAppInfo.activity,
                        this@TTPRewardedInterstitialsImpl
                )
            onShown()
        }

        //Store status
        synchronized(this)
        {
            // Marked Showing at once so isReady and handleCaching reject until dismissAds resets
            // it.
            mStatus = CachingAdStatus.Showing
        }

        //notify that there's no rv avail.
        for (delegate in mListeners) {
            // Listeners learn the cached ad is consumed.
            delegate.adIsNotReady()
        }

        return true
    }

    // force bypasses only the no-ads purchase; a missing PopupMgr counts as allowed because null
    // is not false. Example: Cached, online, no-ads bought, force false → false.
    override fun isReady(force: Boolean): Boolean {
        return mStatus == CachingAdStatus.Cached && mConnected && (mPopupMgr?.shouldShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL) != false)
                && (force || !mNoAdsPurchased)
    }

    // Marks the pre-show popup as shown, pauses other popups and starts the timed
    // rvInterPopupShown event that endPopupEvent closes.
    override fun popupShown() {
        Log.d(TAG, "popupShown: ")
        mPopupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP, mLocation, mAdNetwork ?: "admob-unknown")
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, TTPRewardedInterstitialsImpl::class.simpleName)
        startPopupEvent()
    }
    override fun popupCancelled() {
        Log.d(TAG, "popupCancelled: ")
        mPopupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP)
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, TTPRewardedInterstitialsImpl::class.simpleName)
        endPopupEvent(true)
    }
    private fun startPopupEvent() {
        mAnalytics?.logEvent(4, "rvInterPopupShown", null, true, true)
    }

    // Closed with cancelled true from popupCancelled and with false from show.
    private fun endPopupEvent(cancelled: Boolean) {
        try {
            val eventParams = JSONObject()
            eventParams.put("cancelled", cancelled)
            mAnalytics?.endLogEvent("rvInterPopupShown", eventParams)
        } catch (ex: JSONException) {
            Log.e(TAG, "failed to endPopupEvent. exception -$ex")
            ex.printStackTrace()
        }
    }
    // Re-runs SDK initialisation, whose completion retries caching.
    override fun onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate")
        initAdmob()
    }

    override fun onReceivedTTID(ttid: String?) {
        //nothing to do...
    }

    // disableAds defaults to the negation of mEnabled, so an absent flag keeps mEnabled unchanged;
    // an empty key or "disable" forces it off. Example: mEnabled true, flag absent → optBoolean
    // gives false → mEnabled stays true. A blank remote key keeps the current key.
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:parameters=$parameters")
        if (parameters != null) {

            val key = parameters.optString(ADMOB_KEY)
            if (!key.isNullOrBlank()) {
                mKey = key
            }
            mEnabled = !parameters.optBoolean("disableAds", !mEnabled)

            if (mKey != null) {
                if (mKey!!.isEmpty() || mKey == "disable") {
                    mEnabled = false
                }
            }

            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
            }
        }

        Log.v(TAG, "onRemoteConfigUpdate: key = $mKey")
        // Cleared even when parameters is null, which unblocks caching.
        mWaitForRemote = false
        handleCaching()
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME)
    }

    // Only isReady reads this flag; caching continues either way.
    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:value=$value")
        mNoAdsPurchased = value
    }

    // Tells PopupMgr the ad is on screen with location and network, and pauses other popups.
    override fun onShown() {
        mPopupMgr?.onShow(TTPsourceType.TTP_REWARDED_INTERSTITIAL, mLocation, mAdNetwork ?: "admob-unknown")
        mPopupNotifier?.requestPopupAction(
                PopupNotifier.Action.PAUSE,
                TTPRewardedInterstitialsImpl::class.simpleName
        )
    }

    // Every close, rewarded or not, closes the PopupMgr entry and resumes popups.
    override fun onClosedWithResult(ilrdData: JSONObject?) {
        mPopupMgr?.onClose(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        mPopupNotifier?.requestPopupAction(
                PopupNotifier.Action.RESUME,
                TTPRewardedInterstitialsImpl::class.simpleName
        )
    }

    override fun onShowFailed() {
        mPopupMgr?.onShowFailed(TTPsourceType.TTP_REWARDED_INTERSTITIAL)
    }

    override fun adIsReady() {
        //Nothing needs to be done
    }

    override fun adIsNotReady() {
        //Nothing needs to be done
    }

}
