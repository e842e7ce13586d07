// Stand-in for the SDK core's no-ads purchase listener.
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPNoAdsItemPurchased {
    void noAdsPurchased(boolean value);
}
