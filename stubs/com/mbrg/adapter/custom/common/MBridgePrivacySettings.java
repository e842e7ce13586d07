// Stand-in for the Mintegral adapter (not served here): keeps the consent it is given.
package com.mbrg.adapter.custom.common;

import android.content.Context;

public class MBridgePrivacySettings {
    public static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }
}
