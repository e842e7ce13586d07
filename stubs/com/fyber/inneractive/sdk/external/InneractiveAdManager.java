// Stand-in for the Fyber SDK (not served here): keeps the consent it is given.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static Boolean gdprConsent;
    public static String usPrivacyString;

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
