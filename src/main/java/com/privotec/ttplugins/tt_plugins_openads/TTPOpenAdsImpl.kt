/*
 * Loads and shows a single app-open ad through the Google Mobile Ads SDK when the app comes to the
 * foreground in a new session that is not the first one. The constructor collects services from
 * the service map and reads the ad key from configuration, or from a key stored by an earlier
 * remote-config response, before a first caching attempt. Caching is retried on connectivity,
 * resume, consent, remote-config, purchase and dismissal events, and 30 seconds after a failed
 * load while in the foreground. If a show is wanted but no ad is cached, listeners are told to
 * show a loading screen and a 10-second timer bounds the wait; a load that finishes while
 * mTimeOutPassed is still false shows the ad at once. Loading-screen and close events go to
 * mListeners, which holds the platform delegate first and this object second, so the service
 * pauses and resumes popups through the same callbacks.
 */
package com.privotec.ttplugins.tt_plugins_openads

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback
import com.privotec.ttplugins.adproviders.TTPAdProviders
import com.privotec.ttplugins.adproviders.TTPConsentData
import com.privotec.ttplugins.tt_plugins_openads.android.TTPNativeOpenAdsDelegate
import com.privotec.ttplugins.tt_plugins_openads.unity.TTPUnityOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "TTPOpenAdsImpl"
private const val OPEN_ADS = "openads"
private const val AD_TYPE = "APP_OPEN"
private const val ADMOB_KEY = "appOpenAdMobKey"
/**
 * Key in the global configuration whose array lists test device ids handed to the ad SDK
 * configuration.
 */
private const val TEST_OPEN_ADS_DEVICES = "testDevices"

// Delay before caching the next ad, in milliseconds
private const val OPENADS_CACHING_DELAY = 30000L

// Delay before showing an open ad, in milliseconds
private const val OPENADS_SHOW_DELAY = 10000L

/**
 * Fallback popupMgrDecision value reported in analytics when no PopupMgr is registered.
 */
private const val SHOULD_SHOW_STATUS = "should show"
/**
 * A loaded ad older than this many hours counts as unavailable in isAdAvailable.
 */
private const val NUM_HOURS = 4

/**
 * Remote-config parameters this service subscribes to; onRemoteConfigReady reads both of them.
 */
private val mRemoteParameters = arrayOf("appOpenAdMobKey", "disableAds")
internal val mRemoteParametersSet = HashSet<String>(mutableListOf(*mRemoteParameters))

private const val UI_ACTION_IMPRESSION = "Location Manager Pop Ups - Impression"
private const val OPEN_ADS_AD_REQUEST = "OpenAds Ad Request"
private const val OPEN_ADS_AD_IS_READY = "OpenAds Ad Is Ready"
private const val OPEN_ADS_AD_IMPRESSION = "OpenAds Ad Impression"
private const val OPEN_ADS_AD_CLICK = "OpenAds Ad Click"
/**
 * Local-storage keys that keep consent, the remote ad key and the remote disableAds flag across
 * launches, so a restart can cache before remote config answers.
 */
private const val CONSENT_CACHED = "openAdsCachedConsent"
private const val OPEN_ADS_CACHED_KEY = "openAdsCachedKey"
private const val TTPOPEN_ADS_DISABLE_ALL_ADS = "TTPOpenAdsDisableAllAds"

@Keep
class TTPOpenAdsImpl(
        serviceMap: TTPServiceManager.ServiceMap,
        globalConfig: JSONObject?): TTPService, OpenAds, TTIDProvider.Listener, RemoteConfig.Listener, TTPNoAdsItemPurchased,
    TTPOpenAdsDelegate {

    /**
     * Pending caching retry after a failed load; each failure cancels and replaces it, so at most
     * one retry is scheduled.
     */
    internal var mTimerCaching: Timer? = null
    /**
     * True once the current show attempt has ended by timeout, close, dismissal or refusal; it
     * blocks canShowAd and the auto-show in onAdLoaded until tryToShow clears it.
     */
    internal var mTimeOutPassed = false
    private var mTimerShowing: Timer? = null
    /**
     * Set only when the SDK reports the ad on screen and cleared in dismissAds; it blocks a second
     * show and the closeLoadingScreen notification while the ad is up.
     */
    internal var isShowingAd: Boolean = false
    /**
     * Refreshed on onStart, onResume and every connectivity broadcast; it starts false, so the
     * caching attempt made by the constructor stops at the connectivity guard.
     */
    private var mConnected: Boolean = false
    internal var mApplicationInBG: Boolean = false
    /**
     * Set when an ad is dismissed while the app is in the background, so the next onResume caches
     * instead.
     */
    private var mShouldCacheNewAd: Boolean = false
    /**
     * Lets the onResume that follows onStart attempt a show even when the session state is not
     * APP_START; that onResume consumes it.
     */
    private var mOnStartCalled: Boolean = false

    internal val mAppInfo: TTPAppInfo
    private val mPopupMgr: PopupMgr?
    private val mPopupNotifier: PopupNotifier?
    private val mEcpm: ECPMService?
    internal val mAnalytics: Analytics?
    private val mLocalStorage: TTPLocalStorage
    internal val mAppsFlyer: AppsFlyer?
    private val mSessionMgr: TTPSessionMgr

    private val mTestDevices: MutableList<String> = mutableListOf()

    private val mPrivacySettings: PrivacySettings?
    private var mCachedConsentMode: ConsentType = ConsentType.UNKNOWN
    private var mNoAdsPurchased: Boolean = false

    /**
     * True from construction until onRemoteConfigReady when remote config is enabled; caching
     * waits for it unless a stored key exists.
     */
    private var mWaitForRemote: Boolean = false
    /**
     * True when a key from an earlier remote-config response was found in storage; cleared when
     * remote config returns a blank key.
     */
    private var mCachedKeyExists: Boolean = false
    /**
     * Starts true; it is recomputed by changeEnabledStatus only when a stored key exists or remote
     * config answers.
     */
    private var mEnabled: Boolean

    /**
     * Ad unit key used by cacheAd; the configured value, replaced by a stored or remote one.
     */
    internal var mKey: String
    /**
     * Collects the network name reported by paid events for the current ad; dismissAds copies it
     * into the onClosed payload and then resets it.
     */
    private var mIlrdData: JSONObject = JSONObject()
    private var mListeners: MutableList<TTPOpenAdsDelegate>
    /**
     * The Unity or native delegate; receives onShown directly from the show callback, unlike this
     * object.
     */
    private val externalListener: TTPOpenAdsDelegate

    internal var mAppOpenAd: AppOpenAd? = null
    internal var mAdNetwork: String? = null
    /**
     * Guards caching and showing: Caching blocks a second load, and only Cached together with a
     * fresh, non-null ad makes isAdAvailable true.
     */
    internal var mStatus: CachingAdStatus
    /**
     * Wall-clock millis of the last successful load, compared against NUM_HOURS; 0 until an ad
     * loads.
     */
    internal var loadTime: Long = 0

    /**
     * Holds the callback object of the most recent load request.
     */
    internal var loadCallback: AppOpenAdLoadCallback? = null

    /**
     * Attached to every loaded ad; dismissal and show failure both go through dismissAds, so state
     * is reset and a new ad is requested either way.
     */
    val fullScreenContentCallback = object: FullScreenContentCallback(){
        override fun onAdDismissedFullScreenContent() {
            dismissAds()
        }

        @SuppressLint("LongLogTag")
        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
            Log.d(TAG, "onAdFailedToShowFullScreenContent:adNetwork=${mAdNetwork} " +
                    " code=${adError}")
            TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToShowFullScreenContent:adNetwork=${mAdNetwork} error=${adError}")
            dismissAds()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(TAG, "onAdShowedFullScreenContent")
            TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdShowedFullScreenContent:adNetwork=${mAdNetwork}")
            // Setting isShowingAd first makes stopShowingLoadingScreen skip closeLoadingScreen,
            // and passing false skips the gameAdLocation event already sent by showAdIfAvailable.
            isShowingAd = true
            stopShowingLoadingScreen(false)
            sendUiInteractionEvent(UI_ACTION_IMPRESSION)
            logAnalytics(OPEN_ADS_AD_IMPRESSION)
            Log.v(TAG,"local log - adShow , params - ${getAdShowEventParams()}")
            Log.v(TAG,"local log - custom_ad_impression params - ${createFirebaseAdImpressionEvent(null)}")
            // Only the platform delegate is notified here; this object's own onShown is called by
            // showAdIfAvailable after it posts the show.
            externalListener.onShown()
            mPopupMgr?.onDidShow(TTPsourceType.TTP_OPENADS)
        }
    }

    init {
        Log.d(TAG, "OpenAds starts.")
        // Enabled by default; only a stored key in this constructor or a remote-config response
        // can switch it off.
        mEnabled = true

        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mPopupMgr = serviceMap.getService(PopupMgr::class.java)
        mPopupNotifier = serviceMap.getService(PopupNotifier::class.java)
        mEcpm = serviceMap.getService(ECPMService::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)
        mAppsFlyer = serviceMap.getService(AppsFlyer::class.java)

        mSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)
        val appLifeCycleMgr: TTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        // Lifecycle hooks keep mConnected and mApplicationInBG current and drive both deferred
        // caching and the show-on-resume decision.
        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener {
            override fun onStart() {
                mAnalytics?.logEvent(4L, "openAdsOnStart", null, false)
                Log.d(TAG, "onStart")
                mConnected =  TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false
                mOnStartCalled = true
            }

            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                Log.d(TAG, "onResume")
                val eventParams = JSONObject().put("appStart",sessionState == TTPSessionMgr.SessionState.APP_START)
                mAnalytics?.logEvent(4L, "openAdsOnResume", eventParams, false)

                mConnected =  TTPUtils.isNetworkAvailable(mAppInfo.activity)
                mApplicationInBG = false

                // Caching that was deferred because an ad closed in the background happens here.
                if (mShouldCacheNewAd) {
                    mShouldCacheNewAd = false
                    handleCaching("onResume")
                }

                // A show is attempted on a cold start, or on any resume that followed onStart; a
                // resume without onStart does not try.
                if (sessionState == TTPSessionMgr.SessionState.APP_START || mOnStartCalled) {
                    mOnStartCalled = false
                    tryToShow(sessionState)
                }
            }

            override fun onPaused() {
                Log.d(TAG,"onPaused")
                mApplicationInBG = true
            }
        })

        // The purchase state is read once here and then kept current through noAdsPurchased.
        val billing: Billing? = serviceMap.getService(Billing::class.java)
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this)
            mNoAdsPurchased = billing.isNoAdsItemPurchased()
        }

        val remoteConfig: RemoteConfig? = serviceMap.getService(RemoteConfig::class.java)
        // Caching then waits for onRemoteConfigReady unless a key stored by an earlier response
        // exists.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true
            remoteConfig.addListener(this, mRemoteParametersSet)
        }

        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        // Live consent wins and is stored for the next launch; when it is UNKNOWN, a stored value
        // from an earlier launch is used instead.
        if(mPrivacySettings != null) {
            mCachedConsentMode = mPrivacySettings.consent
            if ( mCachedConsentMode == ConsentType.UNKNOWN) {
                val privacySettingsRaw = mLocalStorage.getString(CONSENT_CACHED)
                if (!TextUtils.isEmpty(privacySettingsRaw)) {
                    mCachedConsentMode = ConsentType.fromString(privacySettingsRaw)
                }
            } else {
                mLocalStorage.setString(CONSENT_CACHED, mCachedConsentMode.toString())
            }
            (mPrivacySettings as TTIDProvider).registerToTTID(this)

            // Any pending loading screen is closed before a consent form appears, which also ends
            // the current show attempt.
            mPrivacySettings.addConsentFormListener(object : PrivacySettings.ConsentFormListener {
                override fun onConsentFormWillBeShown() {
                    Log.d(TAG,"onConsentFormWillBeShown: ")
                    stopShowingLoadingScreen()
                }
            })
        }

        // The platform delegate is added before this object, so it hears each loading-screen and
        // close event before popups are paused or resumed.
        mListeners = ArrayList()
        val unityMessenger : TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java)
        val delegate : TTPOpenAdsDelegate
        if (unityMessenger != null) {
            delegate = TTPUnityOpenAdsDelegate(unityMessenger)
        }else {
            delegate = TTPNativeOpenAdsDelegate(mAppInfo.activity)
        }
        externalListener = delegate
        mListeners.add(delegate)
        mListeners.add(this)

        val configuration: TTPConfiguration = serviceMap.getService(TTPConfiguration::class.java)
        val openAdsConfiguration = configuration.getConfiguration(OPEN_ADS)
        // A key stored by an earlier remote-config response overrides the configured key, and its
        // stored disableAds flag is applied only in that case.
        mKey = openAdsConfiguration.optString(ADMOB_KEY)
        val cachedOpenAdMobKey = mLocalStorage.getString(OPEN_ADS_CACHED_KEY)
        if (cachedOpenAdMobKey != null) {
            Log.v(TAG, "using cached key = $cachedOpenAdMobKey")
            mKey = cachedOpenAdMobKey
            mCachedKeyExists = true
            changeEnabledStatus(mLocalStorage.getBoolean(TTPOPEN_ADS_DISABLE_ALL_ADS, false))
        }

        Log.v(TAG, "initOpenAdsService:key=$mKey")

        val testDevices = globalConfig?.optJSONArray(TEST_OPEN_ADS_DEVICES)
        if (testDevices != null) {
            for (n in 0 until testDevices.length()) {
                val testDevice = testDevices.optString(n, null)
                if (testDevice != null) {
                    mTestDevices.add(testDevice)
                }
            }
        }

        mStatus = CachingAdStatus.NotCached

        // Each connectivity broadcast refreshes mConnected and, when online, retries caching;
        // handleCaching returns early while a load is running or an ad is cached.
        mAppInfo.activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.activity)
                Log.d(TAG, "onConnectivityChanged:: connected - $mConnected")
                if (mConnected) {
                    handleCaching("onConnectivityChanged")
                }
            }
        }, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        // Consent flags and test devices are passed to the ad SDK before any load is requested.
        setGlobalConsentFlags()
        handleCaching("init")
    }

    /**
     * Example: a resume that starts a new session in the second session gives true, clears
     * mTimeOutPassed and attempts a show; in the first session, or when the session continues,
     * gameAdLocation is logged and listeners get onClosed(null).
     */
    private fun tryToShow(sessionState: TTPSessionMgr.SessionState) {
        val shouldShowAdOnResume: Boolean = TTPSessionMgr.isNewSession(sessionState) && !mSessionMgr.isFirstSession()
        Log.d(TAG,"tryToShow::${shouldShowAdOnResume}")

        if(shouldShowAdOnResume) {
            mTimeOutPassed = false
            if (!isShowingAd) {
                showAdIfAvailable()
            }
        }else {
            forceSendGameAdLocationEvent()
            closeAndNotify()
        }
    }

    /**
     * Logs gameAdLocation with the PopupMgr decision, or the fallback status when no PopupMgr
     * exists, together with whether an ad is currently cached.
     */
    private fun forceSendGameAdLocationEvent() {
        val popupMgrDecision = mPopupMgr?.shouldShowStatus(TTPsourceType.TTP_OPENADS, "")?.toString() ?: SHOULD_SHOW_STATUS
        sendGameAdLocation(popupMgrDecision, mStatus == CachingAdStatus.Cached)
    }

    /**
     * Example: key "disable" with disableAds false still gives mEnabled false, and so does an
     * empty key.
     */
    private fun changeEnabledStatus(disableAllAds: Boolean) {
        mEnabled = !disableAllAds && mKey.isNotEmpty() && mKey != "disable"
        Log.v(TAG, "changeEnabledStatus:: $mEnabled")
    }

    /**
     * Returns at once when no show timer is running, so it only acts on a pending loading screen;
     * it ends the attempt through mTimeOutPassed, which also stops a later load from showing by
     * itself.
     */
    private fun stopShowingLoadingScreen(shouldSendGameLocationEvent: Boolean = true) {
        Log.d(TAG, "stopShowingLoadingScreen:")
        if (mTimerShowing == null) {
            return
        }

        if(shouldSendGameLocationEvent){
            forceSendGameAdLocationEvent()
        }

        mTimeOutPassed = true

        mTimerShowing?.cancel()
        mTimerShowing = null
        // While the ad itself is on screen, listeners are not told that the loading screen closed.
        if (!isShowingAd) {
            for (listener in mListeners) {
                listener.closeLoadingScreen(true)
            }
        }

    }

    /**
     * Starts a timed openAdsLoadAd event; after OPENADS_SHOW_DELAY (10 s) without the ad
     * appearing, the timer thread ends the attempt through stopShowingLoadingScreen(false).
     */
    private fun startTimerShowingOpenAds() {
        Log.d(TAG, "startTimerShowingOpenAds")

        mAnalytics?.logEvent(4L, "openAdsLoadAd", null, true)
        mTimerShowing = Timer()

        mTimerShowing?.schedule(object : TimerTask() {
            override fun run() {
                mAnalytics?.logEvent(4L, "openAdsReachedTimeout", null, false)
                stopShowingLoadingScreen(false)
            }
        }, OPENADS_SHOW_DELAY)
    }

    /**
     * Returns live consent unless it is UNKNOWN, then the cached mode. With no PrivacySettings the
     * safe call yields null, which is not UNKNOWN, so null is returned and isConsentReady reports
     * true.
     */
    private fun getConsent(): ConsentType? {
        if (mPrivacySettings?.consent != ConsentType.UNKNOWN) {
            return mPrivacySettings?.consent
        } else {
            return mCachedConsentMode
        }
    }

    /**
     * With no PrivacySettings an empty privacy map is used to build the consent data.
     */
    private fun  setGlobalConsentFlags() {
        val privacyMap = mPrivacySettings?.privacyMap ?: kotlin.collections.HashMap()
        val consentData = TTPConsentData(privacyMap)
        TTPAdProviders.setMobileAdsConfig(consentData.getTagForChildDirectedTreatment(),consentData.isUA(), mTestDevices)
    }

    private fun isConsentReady(): Boolean {
        return getConsent() != ConsentType.UNKNOWN
    }

    /**
     * Guards run in order: consent, an in-flight load, then the combined state check. The
     * remote-config term reduces to mWaitForRemote && !mCachedKeyExists, so with a stored key
     * caching proceeds before remote config answers. Example: online, foreground, enabled, remote
     * pending, no stored key → no load.
     */
    @Throws(JSONException::class)
    internal fun handleCaching(caller: String) {
        val eventParams: JSONObject = JSONObject()
        eventParams.put("caller", caller)
        mAnalytics?.logEvent(4L, "handleCachingCalled", eventParams, false)

        Log.d(TAG, "handleCaching")
        if (!isConsentReady()) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.")
            return
        }
        if (mStatus == CachingAdStatus.Caching) {
            Log.d(TAG, "handleCaching - caching already.")
            return
        }
        if (isAdAvailable() || mApplicationInBG || !mConnected || !mEnabled || (mWaitForRemote && !(mWaitForRemote && mCachedKeyExists)) || mNoAdsPurchased) {
            Log.w(TAG, "handleCaching:: will not cache:\n" +
                    " mApplicationInBG=$mApplicationInBG\n" +
                    "mConnected=$mConnected\n" +
                    "mEnabled=$mEnabled\n" +
                    "mWaitForRemote=$mWaitForRemote\n" +
                    "mCachedKeyExists=$mCachedKeyExists\n" +
                    "mNoAdsPurchased=$mNoAdsPurchased")
            return
        }

        cacheAd(eventParams)
    }

    /**
     * An empty key returns with status unchanged; otherwise status becomes Caching before the load
     * is posted to the UI thread, so handleCaching calls in between return early.
     */
    @SuppressLint("LongLogTag")
    private fun cacheAd(callerParams: JSONObject) {
        mAnalytics?.logEvent(4L, "cacheAdCalled", callerParams, false)
        Log.d(TAG, "cacheAd")
        TTPBreadCrumbs.writeBreadCrumb("$TAG::cacheAd")
        if (TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Missing openAds key - ad will not load")
            return
        }

        val request = TTPAdProviders.createAdRequestWithExtras()
        mStatus = CachingAdStatus.Caching

        mAppInfo.activity.runOnUiThread {

            val loadCallback = object : AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    mAppOpenAd = ad
                    val responseInfoList = ArrayList<Pair<String, Long>>()
                    // Adapter class names and latencies from the response are sent as load
                    // diagnostics.
                    mAppOpenAd?.responseInfo!!.adapterResponses.forEach {info: AdapterResponseInfo ->
                        responseInfoList.add(Pair(info.adapterClassName,info.latencyMillis))
                    }
                    TTPUtils.sendAdLoadedInfo(AD_TYPE,responseInfoList,mAnalytics)

                    mAppOpenAd?.fullScreenContentCallback = fullScreenContentCallback
                    // Revenue arrives in micros and is divided by 1,000,000, e.g. 1,500,000 micros
                    // → 1.5; adShow is then sent twice, once with the network field and once
                    // without, followed by custom_ad_impression.
                    mAppOpenAd?.onPaidEventListener =
                        OnPaidEventListener { adValue ->
                            Log.d(TAG, "onAppOpenAdLoaded: paidEventHandler block called")
                            var revenue = (adValue.valueMicros.toDouble()) / 1000000
                            mAppsFlyer?.reportAdView(revenue.toFloat(), "USD", "appopen");
                            mAnalytics?.accumulateRevenue(revenue.toFloat())

                            sendAdShowEvent(4L, createILRDParametersFor(adValue, true))
                            sendAdShowEvent(2L, createILRDParametersFor(adValue,false))
                            sendFirebaseAdImpressionEvent(adValue)

                        }

                    // Load time is stamped before status becomes Cached, so isAdAvailable sees a
                    // fresh ad.
                    loadTime = Date().time
                    mAdNetwork = TTPUtils.convertAdMobMedName(ad.responseInfo.mediationAdapterClassName)
                    Log.d(TAG, ": onAppOpenAdLoaded:adNetwork=${mAdNetwork}")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAppOpenAdLoaded:adNetwork=${mAdNetwork}")
                    synchronized(this) { mStatus = CachingAdStatus.Cached }

                    sendAdReadyEvent(true)
                    // An ad that arrives while a show attempt is still open is shown right away.
                    if (!isShowingAd && !mTimeOutPassed) {
                        showAdIfAvailable()
                    }
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    if(loadAdError.responseInfo != null) {
                        val responseInfo = loadAdError.responseInfo
                        val responseInfoList = ArrayList<Pair<String, Long>>()
                        responseInfo?.adapterResponses?.forEach { info: AdapterResponseInfo? ->
                            responseInfoList.add(Pair(info!!.adapterClassName, info.latencyMillis))
                        }
                        TTPUtils.sendAdLoadedInfo(AD_TYPE,responseInfoList,mAnalytics)
                    }else {
                        Log.d(TAG, "onAppOpenAdFailedToLoad: empty response info")
                        TTPUtils.sendEmptyAdLoadedInfo(AD_TYPE,mAnalytics)
                    }
                    Log.d(TAG, "onAppOpenAdFailedToLoad: ${loadAdError.message}")
                    TTPBreadCrumbs.writeBreadCrumb("$TAG:onAdFailedToLoad:onAppOpenAdFailedToLoad=${mAdNetwork} error=${loadAdError.message}")
                    synchronized(this) { mStatus = CachingAdStatus.NotCached }
                    sendAdReadyEvent(false)

                    // Closes any pending loading screen, which also logs gameAdLocation and ends
                    // the current attempt.
                    stopShowingLoadingScreen()

                    // In the background no retry is scheduled; the next resume or connectivity
                    // change caches again.
                    if (!mApplicationInBG) {
                        mTimerCaching?.cancel()
                        mTimerCaching = null
                        mTimerCaching = Timer()
                        mTimerCaching?.schedule(object : TimerTask() {
                            override fun run() {
                                handleCaching( "onAppOpenAdFailedToLoad")
                            }
                        }, OPENADS_CACHING_DELAY)
                    }
                }
            }
            this.loadCallback=loadCallback
            sendAdRequestEvent()
            // The ad is requested for portrait orientation only.
            AppOpenAd.load(mAppInfo.activity, mKey, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        }
    }


    /**
     * Defaults to true when no PopupMgr is registered.
     */
    private fun popupMgrShouldShow(): Boolean {
        var shouldShow = true
        if (mPopupMgr != null) {
            shouldShow = mPopupMgr.shouldShow(TTPsourceType.TTP_OPENADS)
        }
        return shouldShow
    }

    /**
     * Ends the attempt and sends onClosed(null) to both listeners, so the platform side is told
     * and popups resume even though no ad was shown.
     */
    private fun closeAndNotify() {
        Log.d(TAG,"closeAndNotify: ")
        mTimeOutPassed = true
        for(delegate in mListeners){
                delegate.onClosed(null)
        }
    }

    /**
     * All five conditions must hold; mTimeOutPassed and mApplicationInBG stop a show after the
     * attempt ended or the app left the foreground.
     */
    private fun canShowAd(): Boolean {
        return !isShowingAd && isAdAvailable() && popupMgrShouldShow() && !mTimeOutPassed && !mApplicationInBG
    }

    /**
     * Disabled, no-ads and empty-key cases end the attempt at once. Otherwise a ready ad is shown;
     * if none is ready, caching starts and, when online, allowed and still inside the attempt, a
     * loading screen and 10-second timer wait for onAdLoaded to call back in. Example: nothing
     * cached, online, popup allowed → handleCaching, timer, showLoadingScreen.
     */
    internal fun showAdIfAvailable() {
        Log.d(TAG, "showAdIfAvailable:isShowingAd=${isShowingAd}, isAdAvailable=${isAdAvailable()}")
        val popupMgrDecision = if (mPopupMgr != null) mPopupMgr.shouldShowStatus(TTPsourceType.TTP_OPENADS, "").toString() else SHOULD_SHOW_STATUS

        if (!mEnabled) {
            Log.v(TAG, "showAdIfAvailable: will not show: enabled=$mEnabled")
            sendWillNotShowEvent(popupMgrDecision)
            closeAndNotify()
            return
        }

        if (mNoAdsPurchased) {
            sendWillNotShowEvent(popupMgrDecision)
            Log.d(TAG, "showAdIfAvailable: will not show:mNoAdsPurchased=$mNoAdsPurchased")
            closeAndNotify()
            return
        }

        if (mKey.isEmpty()) {
            sendWillNotShowEvent(popupMgrDecision)
            Log.d(TAG, "showAdIfAvailable: will not show: missing key")
            closeAndNotify()
            return
        }

        if (canShowAd()) {
            Log.d(TAG, "showAdIfAvailable:Will show ad.")
            sendGameAdLocation(popupMgrDecision, mStatus == CachingAdStatus.Cached)

            // The show is posted to the UI thread from a new thread; onShown then notifies
            // PopupMgr and pauses popups through this object.
            Thread { mAppInfo.activity.runOnUiThread {
                mAppOpenAd?.show(mAppInfo.activity)
                onShown()
            } }.start()
            return
        }

        // Caching is started even when the ad exists but is stale or not marked Cached.
        if (!isAdAvailable()) {
            Log.d(TAG, "showAdIfAvailable:Can not show ad. Try cache a new one.")
            handleCaching("showAdIfAvailable")
        }

        // Online, allowed and still within the attempt: wait for a load behind a loading screen;
        // otherwise give up and close.
        if (mConnected && popupMgrShouldShow() && !mTimeOutPassed) {
            startTimerShowingOpenAds()
            for(delegate in mListeners){
                delegate.showLoadingScreen()
            }
        } else {
            sendWillNotShowEvent(popupMgrDecision)
            closeAndNotify()
        }
    }

    /** Check if ad was loaded less than n hours ago. */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Int): Boolean {
        // Example: NUM_HOURS 4 gives a 14,400,000 ms limit; with loadTime 0, before any load, the
        // difference is far larger, so the result is false.
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /** Check if ad exists and can be shown. */
    private fun isAdAvailable(): Boolean {
        return mAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(NUM_HOURS) && mStatus == CachingAdStatus.Cached
    }

    /**
     * Runs on close or show failure: clears the ad, ends the attempt, copies the ILRD data into a
     * new object for listeners before resetting it, then caches again now or, in the background,
     * on the next resume.
     */
    private fun dismissAds() {
        mAppOpenAd = null
        isShowingAd = false
        mTimeOutPassed = true
        synchronized(this) { mStatus = CachingAdStatus.NotCached }
        val ilrdData = JSONObject()

        try {
            val it = mIlrdData.keys()
            while (it.hasNext()) {
                val key = it.next()
                ilrdData.put(key, mIlrdData.get(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        mPopupMgr?.onClose(TTPsourceType.TTP_OPENADS)
        for(delegate in mListeners){
            delegate.onClosed(ilrdData)
        }
        mIlrdData = JSONObject()

        if (mApplicationInBG) {
            mShouldCacheNewAd = true
        } else {
            handleCaching("dismissAds")
        }
    }

    /**
     * Logs which conditions blocked the show and then gameAdLocation; a JSON failure is rethrown
     * to the caller.
     */
    @Throws(JSONException::class)
    private fun sendWillNotShowEvent(popupMgrDecision: String) {
        val eventParams: JSONObject = JSONObject()
        try {
            eventParams.put("noAdsPurchased", mNoAdsPurchased)
            eventParams.put("timeoutPassed", mTimeOutPassed)
            val shouldShow = popupMgrShouldShow()
            eventParams.put("popUpMgrDidntAllow", !shouldShow)
            eventParams.put("notConnected", !mConnected)
            eventParams.put("enabled", mEnabled)

            mAnalytics?.logEvent(4L, "openAdsWillNotShow", eventParams, false)

            sendGameAdLocation(popupMgrDecision, mStatus == CachingAdStatus.Cached)
        } catch (e: JSONException) {
            throw e
        }
    }

    /**
     * Fixed flags mark this as an open-ad impression; ecpm is 0 when no ECPMService exists, and a
     * JSON failure returns whatever was filled in so far.
     */
    private fun getAdShowEventParams(): JSONObject {
        val eventParams = JSONObject()
        try {
            eventParams.put("location", "NA")
            eventParams.put("adProvider", mAdNetwork ?: "admob-unknown")
            eventParams.put("adStatus", "SHOWN")
            eventParams.put("adType", AD_TYPE)
            eventParams.put("rvShown", 0)
            eventParams.put("interShown", 0)
            eventParams.put("bannerShown", 0)
            eventParams.put("openAdShown", 1)
            eventParams.put("rewardedInterShown", 0)
            eventParams.put("incentivizedAd", false)
            eventParams.put("ecpm", mEcpm?.getECPM(TTPMonetizationType.TTP_OPEN_ADS) ?: 0)
            eventParams.put("sessionIndex", mSessionMgr.getSessionNumber())
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create params for adShow event. exception - $e")
            e.printStackTrace()
        }
        return eventParams
    }

    /**
     * With a null adValue, as used for local logging at show time, value and currency are "NA".
     */
    private fun createFirebaseAdImpressionEvent(adValue: AdValue?): JSONObject{
        val eventParams = JSONObject()

        try {
            eventParams.put("value", if (adValue != null) (adValue.valueMicros.toDouble()) / 1000000 else "NA")
            eventParams.put("currency", if (adValue != null) adValue.currencyCode else "NA")
            eventParams.put("ad_format", "appopen")
            eventParams.put("ad_platform", "admob")
            eventParams.put("ad_source", mAdNetwork ?: "admob-unknown")
            eventParams.put("ad_unit_name", "NA")
        } catch (e: JSONException) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }

        return eventParams
    }

    /**
     * Besides returning the parameters, it records the network in mIlrdData for the close payload.
     */
    internal fun createILRDParametersFor(adValue: AdValue, getNetwork: Boolean): JSONObject {
        val parameters = JSONObject()
        try {
            if (getNetwork) {
                parameters.put("network", mAdNetwork ?: "admob-unknown")
            }
            mIlrdData.put("network", mAdNetwork ?: "admob-unknown")
            parameters.put("ilrd_publisher_revenue", (adValue.valueMicros.toDouble()) / 1000000)
            parameters.put("ilrd_precision", TTPUtils.convertPrecisionType(adValue.precisionType))
        } catch (e: JSONException) {
            Log.e(TAG, "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return parameters
    }

    /**
     * Keys in additionalParameters overwrite base keys of the same name; a failed copy of one key
     * skips only that key.
     */
    internal fun sendAdShowEvent(targets: Long, additionalParameters: JSONObject?){
        val eventParams = getAdShowEventParams()
        if (additionalParameters != null) {
            val it: Iterator<String> = additionalParameters.keys()

            while (it.hasNext()) {
                val key = it.next()
                try {
                    eventParams.put(key, additionalParameters.get(key))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        mAnalytics?.logEvent(targets, "adShow", eventParams, false, true)
    }

    internal fun sendFirebaseAdImpressionEvent(adValue: AdValue) {
        mAnalytics?.logEvent(4L, "custom_ad_impression", createFirebaseAdImpressionEvent(adValue), false, true)
    }

    @Throws(JSONException::class)
    private fun sendUiInteractionEvent(uiAction: String) {
        val eventParams = JSONObject()
        try {
            eventParams.put("UIAction", uiAction)
            eventParams.put("UILocation", "NA")
            eventParams.put("UIName", "openAds")
            eventParams.put("UIType", "Popup")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        mAnalytics?.logEvent(6L, "uiInteraction", eventParams, false, true)
    }

    internal fun sendAdRequestEvent() {
        try {
            val params = JSONObject()
            params.put("adType", AD_TYPE)
            mAnalytics?.logEvent(4L, "adRequest", params, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log openAd. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * Only the three named events are logged, the request event without params; any other name is
     * dropped, and nothing is logged without Analytics.
     */
    @Throws(JSONException::class)
    private fun logAnalytics(analyticsEventName: String?) {
        if (analyticsEventName == null) {
            return
        }
        if (mAnalytics == null) {
            return
        }
        try {
            if (analyticsEventName == OPEN_ADS_AD_REQUEST) {
                mAnalytics.logEvent(1L, analyticsEventName, null, false, true)
            }
            val params: JSONObject = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            if (analyticsEventName == OPEN_ADS_AD_IS_READY) {
                mAnalytics.logEvent(1L, analyticsEventName, params, false, true)
            }
            if (analyticsEventName == OPEN_ADS_AD_IMPRESSION || analyticsEventName == OPEN_ADS_AD_CLICK) {
                params.put("location", "NA")
                mAnalytics.logEvent(1L, analyticsEventName, params, false, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    internal fun sendAdReadyEvent(isReady: Boolean) {
        if (mAnalytics == null) {
            return
        }
        try {
            val params: JSONObject = JSONObject()
            params.put("adProvider", mAdNetwork ?: "admob-unknown")
            params.put("adType", AD_TYPE)
            params.put("isReady", isReady)
            mAnalytics.logEvent(4L, "adIsReady", params, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdReadyEvent to log open ads. exception -$e")
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    private fun sendGameAdLocation(popupMgrDecision: String, cached: Boolean) {
        if (mAnalytics != null) {
            try {
                val eventParams: JSONObject = JSONObject()
                eventParams.put("adType", AD_TYPE)
                eventParams.put("location", "NA")
                eventParams.put("popupMgrDecision", popupMgrDecision)
                eventParams.put("cached", cached)
                mAnalytics.logEvent(4L, "gameAdLocation", eventParams, false, true)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME)
    }

    //TTIDProvider
    override fun onReceivedTTID(ttid: String?) {

    }
    //TTIDProvider

    //PrivacySettings
    override fun onConsentUpdate() {
        // Stores the new consent for later launches, reapplies SDK flags and retries caching,
        // which returns early while consent is still UNKNOWN.
        Log.d(TAG,"onConsentUpdate: ")
        mLocalStorage.setString(CONSENT_CACHED, mPrivacySettings?.consentStr)
        setGlobalConsentFlags()
        handleCaching("onConsentUpdate")
    }
    //PrivacySettings


    //RemoteConfig
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        // A blank key keeps the current mKey but drops the stored key; mWaitForRemote is cleared
        // even when parameters is null, which unblocks caching.
        Log.d(TAG,"onRemoteConfigReady:parameters=${parameters}")
        if (parameters != null) {
            val remoteConfigCachedKey = parameters.optString(ADMOB_KEY)
            if (remoteConfigCachedKey.isNotBlank()) { // did not return an empty key
                mKey = remoteConfigCachedKey
                mLocalStorage.setString(OPEN_ADS_CACHED_KEY, mKey)
            } else {
                mCachedKeyExists = false
                mLocalStorage.delete(OPEN_ADS_CACHED_KEY)
            }
            val disableAllAds = parameters.optBoolean("disableAds", false)
            mLocalStorage.setBoolean(TTPOPEN_ADS_DISABLE_ALL_ADS, disableAllAds)

            // A disable from remote config also ends any pending show attempt.
            changeEnabledStatus(disableAllAds)
            if (!mEnabled) {
                Log.v(TAG, "disabling due to remote configuration")
                closeAndNotify()
            }
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = $mKey")
        mWaitForRemote = false
        handleCaching("onRemoteConfigReady")
    }
    //RemoteConfig


    //Billing
    override fun noAdsPurchased(value: Boolean) {
        // Caching resumes when the purchase is reported false; handleCaching and showAdIfAvailable
        // refuse while it is true.
        Log.d(TAG,"noAdsPurchased:value=${value}")
        mNoAdsPurchased = value
        if (!mNoAdsPurchased) {
            handleCaching("noAdsPurchased")
        } else {
            Log.v(TAG,"disabling OpenAds service due to noAds purchase")
        }
    }
    //Billing


    //TTPOpenAdsDelegate
    override fun onShown() {
        // Tells PopupMgr an open ad is on screen and pauses other popups; runs after the show is
        // posted.
        mPopupMgr?.onShow(TTPsourceType.TTP_OPENADS, "NA", mAdNetwork ?: "admob-unknown")
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE,TTPOpenAdsImpl::class.simpleName)
    }

    override fun onShowFailed() {
        mPopupMgr?.onShowFailed(TTPsourceType.TTP_OPENADS)
    }

    /**
     * Every close, with or without an ad, resumes popups.
     */
    override fun onClosed(ilrdData: JSONObject?) {
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME,TTPOpenAdsImpl::class.simpleName)
    }

    override fun showLoadingScreen() {
        mPopupMgr?.onShow(TTPsourceType.TTP_LOADING_SCREEN)
        mPopupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE,TTPOpenAdsImpl::class.simpleName)
    }

    /**
     * Only a true flag closes the loading-screen popup and resumes popups;
     * stopShowingLoadingScreen always passes true.
     */
    override fun closeLoadingScreen(canceledDuringShowing: Boolean) {
        if(canceledDuringShowing){
            mPopupMgr?.onClose(TTPsourceType.TTP_LOADING_SCREEN)
            mPopupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME,TTPOpenAdsImpl::class.simpleName)
        }
    }

    override fun onLoaded() {
    }
    //TTPOpenAdsDelegate

}
