package com.privotec.ttplugins.tt_plugins_rewardedinterstitials;

/** The build's version, as an Android build would generate it. */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0";
}
