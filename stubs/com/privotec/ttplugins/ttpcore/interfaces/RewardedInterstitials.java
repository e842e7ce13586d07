// Stand-in for the SDK core's rewarded-interstitials service interface, called by the game.
package com.privotec.ttplugins.ttpcore.interfaces;

public interface RewardedInterstitials {
    boolean show(String location, boolean force);

    boolean isReady(boolean force);

    void popupShown();

    void popupCancelled();
}
