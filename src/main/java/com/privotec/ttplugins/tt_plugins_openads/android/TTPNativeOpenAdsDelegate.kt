/*
 * Relays open-ad events to the host app as local broadcasts whose action names match the method
 * names, while onLoaded, onShown and onShowFailed only log. closeLoadingScreen carries its flag as
 * a boolean "result" extra; the other broadcasts carry a fixed "message" string.
 */
package com.privotec.ttplugins.tt_plugins_openads.android

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsDelegate
import org.json.JSONObject

class TTPNativeOpenAdsDelegate(context: Context) : TTPOpenAdsDelegate {
    
    private val TAG = "TTPNativeOpenAdsDelegate"
    private val mContext = context

    override fun onLoaded() {
        Log.d(TAG, "onLoaded")
    }

    override fun onShown() {
        Log.d(TAG, "onShown")
    }

    override fun onShowFailed() {
        Log.d(TAG, "onShowFailed")
    }

    override fun onClosed(ilrdData: JSONObject?) {
        Log.d(TAG, "onClosed")
        // Sent for every close; the ILRD data is not forwarded to the host app.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("onClosed").putExtra("message", "onClosed"))
    }

    override fun showLoadingScreen() {
        Log.d(TAG, "showLoadingScreen")
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("showLoadingScreen").putExtra("message", "showLoadingScreen"))
    }

    override fun closeLoadingScreen(result: Boolean) {
        Log.d(TAG, "closeLoadingScreen")
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("closeLoadingScreen").putExtra("result", result))
    }
}
