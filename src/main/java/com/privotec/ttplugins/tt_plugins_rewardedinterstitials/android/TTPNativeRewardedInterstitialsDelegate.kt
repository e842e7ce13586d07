/*
 * Relays rewarded interstitial events to the host app as local broadcasts named after each method,
 * with a fixed "message" extra. A close carries only the shouldReward flag as the boolean "result"
 * extra, and a failed show is reported as a close with shouldReward false, so receivers see one
 * close path for both cases.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.android

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import org.json.JSONException
import org.json.JSONObject

class TTPNativeRewardedInterstitialsDelegate(private val context: Context) :
    TTPRewardedInterstitialsDelegate {

    private val TAG: String = "TTPNativeRewardedInterstitialsDelegate"

    override fun adIsNotReady() {
        Log.d(TAG, "adIsNotReady")

        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("adIsNotReady").putExtra("message", "adIsNotReady"))

    }

    override fun adIsReady() {
        Log.d(TAG, "adIsReady")

        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("adIsReady").putExtra("message", "adIsReady"))

    }

    override fun onShown() {
        Log.d(TAG, "onShown")
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("onShown").putExtra("message", "onShown"))
    }

    override fun onClosedWithResult(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosedWithResult")

        // A payload without shouldReward counts as false.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("onClosedWithResult").putExtra("result", ilrdData?.optBoolean("shouldReward", false)))
    }

    override fun onShowFailed() {
        try {
            onClosedWithResult(JSONObject("{\"shouldReward\":false}"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
