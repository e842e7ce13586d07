package com.privotec.ttplugins.tt_plugins_rewardedinterstitials

/** Where the rewarded interstitial stands: none, loading, loaded, or on screen. */
internal enum class CachingAdStatus { NotCached, Caching, Cached, Showing }
