// Stand-in for the SDK core's privacy settings interface.
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import java.util.HashMap;

public interface PrivacySettings {
    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }

    ConsentType getConsent();

    String getConsentStr();

    HashMap<String, Object> getPrivacyMap();

    void addConsentFormListener(ConsentFormListener listener);
}
