// Stand-in for the Vungle adapter (not served here): keeps the GDPR consent and its message version.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    public static Vungle.Consent consent;
    public static String consentMessageVersion;

    public static void updateConsentStatus(Vungle.Consent status, String version) {
        consent = status;
        consentMessageVersion = version;
    }
}
