// Stand-in for the MoPub SDK (not served here): hands out its personal information manager.
package com.mopub.common;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static final PersonalInfoManager personalInformationManager = new PersonalInfoManager();

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInformationManager;
    }
}
