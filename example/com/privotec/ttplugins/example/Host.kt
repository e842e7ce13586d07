package com.privotec.ttplugins.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl
import com.privotec.ttplugins.ttpcore.TTPAnalyticsImpl
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPAppsFlyerImpl
import com.privotec.ttplugins.ttpcore.TTPBillingImpl
import com.privotec.ttplugins.ttpcore.TTPPopupMgrImpl
import com.privotec.ttplugins.ttpcore.TTPPopupNotifierImpl
import com.privotec.ttplugins.ttpcore.TTPPrivacySettingsImpl
import com.privotec.ttplugins.ttpcore.TTPRemoteConfigImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.TTPUnityMessengerImpl
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The actions of the intents that the native delegates broadcast. */
private val NATIVE_ACTIONS = listOf("showLoadingScreen", "closeLoadingScreen", "onClosed",
        "adIsReady", "adIsNotReady", "onShown", "onClosedWithResult")

/** GDPR consent given (or not) by an adult in the EU, as the privacy settings' map holds it. */
fun gdprConsent(gotConsent: Boolean): HashMap<String, Any> = hashMapOf("gotConsent" to gotConsent,
        "isUA" to false, "isInEU" to true, "isCcpaJurisdiction" to false, "version" to "2")

/**
 * The host's part, under Robolectric: an app's activity and the SDK core's services (stand-ins) in
 * the map that the core hands to each plug-in, a receiver that keeps and prints the intents that
 * the native delegates broadcast, and the app's life: network, start, pause, resume.
 */
class Host(unity: Boolean = false,
           consent: ConsentType = ConsentType.ACCEPTED,
           privacyMap: HashMap<String, Any> = gdprConsent(true)) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val storage = TTPLocalStorage(activity)
    val sessions = TTPSessionMgr(1)
    val lifecycle = TTPAppLifeCycleMgr()
    val privacy = TTPPrivacySettingsImpl(consent, privacyMap)
    val remoteConfig = TTPRemoteConfigImpl()
    val billing = TTPBillingImpl()
    val analytics = TTPAnalyticsImpl()
    val appsFlyer = TTPAppsFlyerImpl()
    val popupMgr = TTPPopupMgrImpl()
    val popupNotifier = TTPPopupNotifierImpl()
    // Null unless reporting to Unity; it is still put in the map under its interface.
    val unityMessenger = if (unity) TTPUnityMessengerImpl() else null
    // Each plug-in reads its ad unit key from its own section. Tests remove a key here to run
    // without one.
    val configuration = JSONObject().put("openads", JSONObject().put("appOpenAdMobKey", "open-ad-unit"))
            .put("rewardedInterstitials", JSONObject().put("rewardedInterAdMobKey", "rewarded-inter-unit"))
    val globalConfig = JSONObject().put("testDevices", JSONArray().put("TEST-DEVICE"))
    val serviceMap = TTPServiceManager.ServiceMap()
    /** The native broadcasts, each as "action {extras}". */
    val intents = CopyOnWriteArrayList<String>()
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
    // Kept before any change, so setNetwork(true) can restore the network after setNetwork(false)
    // cleared it.
    private val connectedNetwork = connectivity.activeNetworkInfo

    init {
        serviceMap.putService(TTPAppInfo::class.java, TTPAppInfo(activity))
        serviceMap.putService(TTPLocalStorage::class.java, storage)
        serviceMap.putService(TTPConfiguration::class.java, TTPConfiguration(configuration))
        serviceMap.putService(TTPSessionMgr::class.java, sessions)
        serviceMap.putService(TTPAppLifeCycleMgr::class.java, lifecycle)
        serviceMap.putService(PrivacySettings::class.java, privacy)
        serviceMap.putService(RemoteConfig::class.java, remoteConfig)
        serviceMap.putService(Billing::class.java, billing)
        serviceMap.putService(Analytics::class.java, analytics)
        serviceMap.putService(AppsFlyer::class.java, appsFlyer)
        serviceMap.putService(PopupMgr::class.java, popupMgr)
        serviceMap.putService(PopupNotifier::class.java, popupNotifier)
        // Both services are built on this one map, so they share every instance in it.
        serviceMap.putService(TTPUnityMessenger::class.java, unityMessenger)

        // Only these actions are kept. A broadcast with any other action is not recorded.
        val filter = IntentFilter()
        NATIVE_ACTIONS.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras
                // For example, action "closeLoadingScreen" with extra result=false becomes
                // "closeLoadingScreen {result=false}". With no extras the part after the space
                // reads "null".
                val received = "${intent.action} ${extras?.keySet()?.associateWith { extras.get(it) }}"
                intents.add(received)
                println("[intent] $received")
            }
        }, filter)
    }

    // Each call builds a new service on the same map and storage; a test's second call plays the
    // app's next run.
    fun openAds() = TTPOpenAdsImpl(serviceMap, globalConfig)

    fun rewardedInterstitials() = TTPRewardedInterstitialsImpl(serviceMap, globalConfig)

    /** The network goes up or down, and the system broadcasts the change. */
    fun setNetwork(connected: Boolean) {
        // A null active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(if (connected) connectedNetwork else null)
        @Suppress("DEPRECATION")
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Delivers the broadcast before returning, so the services see the change at once.
        idle()
    }

    /** The app comes to the foreground: in a new session, or back into the current one. */
    fun start(newSession: Boolean = true) {
        lifecycle.onStart()
        // startNewSession() gives a new session's state. SAME_SESSION resumes into the current
        // one.
        lifecycle.onResume(if (newSession) sessions.startNewSession() else TTPSessionMgr.SessionState.SAME_SESSION)
    }

    /** The app's first start: session 1, which shows no open ad. */
    fun appStart() {
        lifecycle.onStart()
        // APP_START marks the first session without calling startNewSession().
        lifecycle.onResume(TTPSessionMgr.SessionState.APP_START)
    }

    /** Runs what is due on the main looper, after its clock moves on by millis. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /** Runs the main looper until done() holds, for at most timeoutMillis (other threads post to it too). */
    fun runUntil(timeoutMillis: Long = 5000, done: () -> Boolean): Boolean {
        // The deadline uses the wall clock, because idle() here never moves the looper's clock.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            // Gives other threads time to post before the next pass.
            Thread.sleep(10)
        }
        // False when done() never held within the timeout.
        return false
    }
}
