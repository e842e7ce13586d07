// Stand-in for the AppLovin SDK (not served here): keeps the privacy settings it is given.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static Boolean hasUserConsent;
    public static Boolean isAgeRestrictedUser;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
        isAgeRestrictedUser = ageRestricted;
    }
}
