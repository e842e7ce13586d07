// Stand-in for the SDK core's monetization types.
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPMonetizationType { TTP_OPEN_ADS, TTP_REWARDED_INTER }
