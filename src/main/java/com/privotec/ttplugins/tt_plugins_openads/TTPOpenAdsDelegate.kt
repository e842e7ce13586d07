/*
 * Callback contract through which the open-ad service reports loading-screen, load, show and close
 * events to its listeners.
 */
package com.privotec.ttplugins.tt_plugins_openads

import org.json.JSONObject

interface TTPOpenAdsDelegate {
    fun showLoadingScreen()
    fun closeLoadingScreen(result: Boolean)
    fun onLoaded()
    fun onShown()
    fun onShowFailed()
    fun onClosed(ilrdData: JSONObject?)
}
