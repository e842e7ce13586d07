/*
 * Callbacks the rewarded interstitial service sends to its platform and internal listeners.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

import org.json.JSONObject

interface TTPRewardedInterstitialsDelegate {
    fun adIsNotReady()
    fun adIsReady()
    fun onShown()
    fun onClosedWithResult(ilrdData: JSONObject?)
    fun onShowFailed()
}
