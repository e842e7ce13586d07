// Stand-in for the SDK core's privacy settings, which are also its TTID provider: holds the user's consent and
// privacy map, tells the registered services when they change, and when the consent form is about to show.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TTPPrivacySettingsImpl implements PrivacySettings, TTIDProvider {
    private final List<ConsentFormListener> consentFormListeners = new ArrayList<>();
    private final List<TTIDProvider.Listener> listeners = new ArrayList<>();
    private ConsentType consent;
    private HashMap<String, Object> privacyMap;

    public TTPPrivacySettingsImpl(ConsentType consent, HashMap<String, Object> privacyMap) {
        this.consent = consent;
        this.privacyMap = privacyMap;
    }

    @Override
    public ConsentType getConsent() {
        return consent;
    }

    @Override
    public String getConsentStr() {
        return consent.toString();
    }

    @Override
    public HashMap<String, Object> getPrivacyMap() {
        return privacyMap;
    }

    @Override
    public void addConsentFormListener(ConsentFormListener listener) {
        consentFormListeners.add(listener);
    }

    @Override
    public void registerToTTID(TTIDProvider.Listener listener) {
        listeners.add(listener);
    }

    public void showConsentForm() {
        for (ConsentFormListener listener : consentFormListeners) listener.onConsentFormWillBeShown();
    }

    public void updateConsent(ConsentType consent, HashMap<String, Object> privacyMap) {
        this.consent = consent;
        this.privacyMap = privacyMap;
        for (TTIDProvider.Listener listener : listeners) listener.onConsentUpdate();
    }
}
