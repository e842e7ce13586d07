// Stand-in for the SDK core's AppsFlyer service interface.
package com.privotec.ttplugins.ttpcore.interfaces;

public interface AppsFlyer {
    void reportAdView(float revenue, String currency, String adType);
}
