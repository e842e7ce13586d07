package com.privotec.ttplugins.tt_plugins_openads

private const val TAG = "TTPOpenAdsImpl"
private const val OPEN_ADS = "openads"
private const val AD_TYPE = "APP_OPEN"
private const val ADMOB_KEY = "appOpenAdMobKey"
private const val TEST_OPEN_ADS_DEVICES = "testDevices"

// Delay before caching the next ad, in milliseconds
private const val OPENADS_CACHING_DELAY = 30000L

// Delay before showing an open ad, in milliseconds
private const val OPENADS_SHOW_DELAY = 10000L

private const val SHOULD_SHOW_STATUS = "should show"
private const val NUM_HOURS = 4

/**
 * Remote config keys this module reacts to; the set gives constant-time membership checks.
 */
private val mRemoteParameters = arrayOf("appOpenAdMobKey", "disableAds")
internal val mRemoteParametersSet = HashSet<String>(mutableListOf(*mRemoteParameters))
