package com.privotec.ttplugins.adproviders;

import androidx.annotation.Keep;

import com.google.android.gms.ads.RequestConfiguration;

import java.util.Map;

/**
 * The user's consent, read from the privacy settings' map. A missing flag reads as false and a
 * missing version as null.
 */
@Keep
public class TTPConsentData {
    private final boolean gotConsent;
    private final boolean isUA;
    private final boolean isInEU;
    private final boolean isCcpaJurisdiction;
    private final String version;

    /**
     * The map must not be null. It is read only here, so later changes to it are not seen.
     */
    public TTPConsentData(Map<String, Object> privacyMap) {
        // Only a Boolean true counts. A missing key, the string "true" or any other value reads as
        // false.
        gotConsent = Boolean.TRUE.equals(privacyMap.get("gotConsent"));
        isUA = Boolean.TRUE.equals(privacyMap.get("isUA"));
        isInEU = Boolean.TRUE.equals(privacyMap.get("isInEU"));
        isCcpaJurisdiction = Boolean.TRUE.equals(privacyMap.get("isCcpaJurisdiction"));
        Object versionValue = privacyMap.get("version");
        // Any non-null value is kept as its string. For example, an Integer 2 becomes "2".
        version = versionValue == null ? null : versionValue.toString();
    }

    public boolean getGotConsent() {
        return gotConsent;
    }

    public boolean isUA() {
        return isUA;
    }

    public boolean isInEU() {
        return isInEU;
    }

    public boolean isCcpaJurisdiction() {
        return isCcpaJurisdiction;
    }

    public String getVersion() {
        return version;
    }

    /** Mobile Ads' child-directed tag: set for an under-age user, else left unspecified. */
    public int getTagForChildDirectedTreatment() {
        return isUA ? RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                : RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
    }
}
