/*
 * Forwards open-ad events to the Unity side as named messages through TTPUnityMessenger, while
 * onLoaded and onShowFailed only log. Only the close and loading-screen-close messages carry data.
 */
package com.privotec.ttplugins.tt_plugins_openads.unity

import android.util.Log
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

class TTPUnityOpenAdsDelegate(unityMessenger: TTPUnityMessenger) : TTPOpenAdsDelegate {
    private val TAG = "TTPUnityOpenAdsDelegate"
    private val mUnityMessenger = unityMessenger

    override fun onLoaded() {
        Log.d(TAG, "onLoaded")
    }

    override fun onShown() {
        Log.d(TAG, "onShown")
        mUnityMessenger.unitySendMessage("OnOpenAdShown", "")
    }

    override fun onShowFailed() {
        Log.d(TAG, "onShowFailed")
    }

    override fun onClosed(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosed")
        // The close message carries the ILRD JSON as text, or an empty string when none was given.
        mUnityMessenger.unitySendMessage("OnOpenAdClosed", ilrdData?.toString() ?: "")
    }

    override fun showLoadingScreen() {
        Log.d(TAG, "showLoadingScreen")
        mUnityMessenger.unitySendMessage("ShowLoadingScreen", "")
    }

    override fun closeLoadingScreen(result: Boolean) {
        Log.d(TAG, "closeLoadingScreen result: " + if (result) "YES" else "NO")
        // The payload is a JSON object with a boolean "result"; if the put fails, an empty object
        // is sent.
        val resultObj = JSONObject()
        try {
            resultObj.put("result", result)
        } catch (e: JSONException) {
        }
        mUnityMessenger.unitySendMessage("CloseLoadingScreen", resultObj.toString())
    }
}
