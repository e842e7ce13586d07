package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

/**
 * Remote config keys this module reacts to; duplicates collapse in the set below.
 */
private val mRemoteParameters = arrayOf(
    "rewardedInterAdMobKey",
    "disableAds"
)
internal val mRemoteParametersSet: MutableSet<String> =
    HashSet<String>(mutableListOf(*mRemoteParameters))
private const val TAG = "TTPRewardedInterImpl"
private const val CONFIG_NAME = "rewardedInterstitials"
private const val AD_TYPE = "REWARDED_INTERSTITIAL"
private const val ADMOB_KEY = "rewardedInterAdMobKey"
private const val TEST_DEVICES = "testDevices"

// Delay before caching the next ad, in milliseconds
private const val CACHING_DELAY = 30000L
