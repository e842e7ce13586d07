// Stand-in for the InMobi adapter of the Google Mobile Ads SDK (not served here): keeps the consent it is given.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public class InMobiConsent {
    public static JSONObject consent;

    public static void updateGDPRConsent(JSONObject consentObject) {
        consent = consentObject;
    }
}
