/*
 * Plays one scripted app life through Host as a Robolectric test and prints each step. The unity
 * system property picks where the delegates report: either the Unity messenger's received list or
 * the host's intent list. game holds whichever one is picked, so every later check reads it. The
 * order matters: the network and remote config come first so that an open ad can be cached. The
 * first start must also come before the new-session return, since only a new session shows the ad.
 */
package com.privotec.ttplugins.example

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays an app's life with both services, as the SDK's core would host them, and prints
 * each step and what comes back. `mvn -B test -Dtest=ExampleHost` runs it; add `-Dunity=true` to
 * report to a Unity game instead of through the native broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private fun step(text: String) = println("\n== $text")

    @Test
    fun run() {
        // Only the exact value true selects Unity; a missing or other value keeps the native
        // broadcasts.
        val unity = System.getProperty("unity") == "true"
        step("1. The core's services: app info, storage, configuration, sessions, lifecycle, privacy " +
                "(GDPR, consent given), remote config, billing (unpaid), analytics, AppsFlyer, popups" +
                if (unity) ", Unity messenger" else "")
        val host = Host(unity)
        val game = unity.let { if (it) host.unityMessenger!!.received else host.intents }

        step("2. The core creates the open ads and rewarded interstitials services")
        val openAds = host.openAds()
        val rewarded = host.rewardedInterstitials()
        host.idle()

        step("3. The network comes up")
        host.setNetwork(true)

        step("4. Remote config arrives")
        host.remoteConfig.onFetched(JSONObject().put("appOpenAdMobKey", "open-ad-unit-remote")
                .put("rewardedInterAdMobKey", "rewarded-inter-unit-remote").put("disableAds", false))

        step("5. The app starts, in its first session: no open ad")
        host.appStart()
        host.idle()

        step("6. The app goes to the background, and returns in a new session: the open ad shows")
        // The first start already closed the flow once, so the wait below looks only past this
        // index; without it the earlier close would satisfy the wait at once.
        val before = game.size
        host.lifecycle.onPaused()
        host.start()
        assertTrue(host.runUntil { game.drop(before).any { it.startsWith("onClosed") || it.startsWith("OnOpenAdClosed") } })
        host.idle()

        step("7. The game shows its pre-ad popup, asks whether the rewarded interstitial is ready, and shows it")
        rewarded.popupShown()
        val ready = rewarded.isReady(false)
        println("isReady(false) = $ready")
        println("show(\"level_end\", false) = ${rewarded.show("level_end", false)}")
        host.idle()
        // Either the Unity payload or the native result intent counts as a reward.
        assertTrue(ready && game.any { it.contains("\"shouldReward\":true") || it == "onClosedWithResult {result=true}" })

        step("8. A second after the close, a new rewarded interstitial is cached")
        host.idle(1000)
        println("\nopen ad service version ${openAds.getServiceVersion()}, rewarded interstitials ${rewarded.getServiceVersion()}")
    }
}
