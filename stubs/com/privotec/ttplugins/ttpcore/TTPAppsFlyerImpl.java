// Stand-in for the SDK core's AppsFlyer service: keeps and prints each ad view it is told of.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;

public class TTPAppsFlyerImpl extends TTPRecordingService implements AppsFlyer {
    public TTPAppsFlyerImpl() {
        super("appsflyer");
    }

    @Override
    public void reportAdView(float revenue, String currency, String adType) {
        record("adView " + revenue + " " + currency + " " + adType);
    }
}
