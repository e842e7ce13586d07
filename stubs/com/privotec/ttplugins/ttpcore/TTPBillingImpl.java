// Stand-in for the SDK core's billing service (no store here): the no-ads item is unpaid, and only a test's own call
// to setNoAdsItemPurchased changes that.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import java.util.ArrayList;
import java.util.List;

public class TTPBillingImpl implements Billing {
    private final List<TTPNoAdsItemPurchased> listeners = new ArrayList<>();
    private boolean noAdsItemPurchased;

    @Override
    public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isNoAdsItemPurchased() {
        return noAdsItemPurchased;
    }

    public void setNoAdsItemPurchased(boolean purchased) {
        noAdsItemPurchased = purchased;
        for (TTPNoAdsItemPurchased listener : listeners) listener.noAdsPurchased(purchased);
    }
}
