// Stand-in for the MoPub SDK (not served here): keeps whether consent was granted or revoked.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    public Boolean consentGranted;

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
