/*
 * Forwards rewarded interstitial events to the Unity side as named messages through
 * TTPUnityMessenger. Both readiness changes use the one OnRewardedInterstitialsReady message with
 * a boolean "loaded" payload, and a failed show is sent as a close whose payload has shouldReward
 * false.
 */
package com.privotec.ttplugins.tt_plugins_rewardedinterstitials.unity

import android.util.Log
import com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

class TTPUnityRewardedInterstitialsDelegate(private val mUnityMessenger: TTPUnityMessenger) :
    TTPRewardedInterstitialsDelegate {

    private val TAG = "TTPUnityRewardedInterstitialsDelegate"

    override fun adIsNotReady() {
        Log.d(TAG, "adIsNotReady")
        val dataObject = JSONObject()
        try {
            dataObject.put("loaded", false)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("OnRewardedInterstitialsReady", dataObject.toString())
    }

    override fun adIsReady() {
        Log.d(TAG, "adIsReady")
        val dataObject = JSONObject()
        try {
            dataObject.put("loaded", true)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("OnRewardedInterstitialsReady", dataObject.toString())
    }


    override fun onShown() {
        Log.d(TAG, "onShown")
        mUnityMessenger.unitySendMessage("OnRewardedInterstitialsShown", "")
    }

    override fun onClosedWithResult(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosedWithResult result: " + ilrdData)
        // String concatenation sends the text "null" when no payload is given.
        mUnityMessenger.unitySendMessage("OnRewardedInterstitialsClosed", "" + ilrdData)
    }

    override fun onShowFailed() {
        try {
            // Failure reaches the Unity side as an ordinary close that carries no reward.
            onClosedWithResult(JSONObject("{\"shouldReward\":false}"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
