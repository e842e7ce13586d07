// Stand-in for the AdColony SDK (not served here): its app options keep the consent they are given.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    public static final String CCPA = "CCPA";

    public String gdprConsentString;
    public boolean gdprRequired;
    public final Map<String, Boolean> privacyFrameworkRequired = new HashMap<>();
    public final Map<String, String> privacyConsentStrings = new HashMap<>();

    public AdColonyAppOptions setGDPRConsentString(String consentString) {
        gdprConsentString = consentString;
        return this;
    }

    public AdColonyAppOptions setGDPRRequired(boolean required) {
        gdprRequired = required;
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        privacyFrameworkRequired.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consentString) {
        privacyConsentStrings.put(framework, consentString);
        return this;
    }
}
