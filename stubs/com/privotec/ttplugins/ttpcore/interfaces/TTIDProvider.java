// Stand-in for the SDK core's TTID provider interface, through which consent updates also arrive.
package com.privotec.ttplugins.ttpcore.interfaces;

public interface TTIDProvider {
    interface Listener {
        void onReceivedTTID(String ttid);

        void onConsentUpdate();
    }

    void registerToTTID(Listener listener);
}
