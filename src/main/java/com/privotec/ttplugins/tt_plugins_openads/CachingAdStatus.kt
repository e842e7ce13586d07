package com.privotec.ttplugins.tt_plugins_openads

/** Where the open ad stands: none, loading, or loaded and ready to show. */
internal enum class CachingAdStatus { NotCached, Caching, Cached }
