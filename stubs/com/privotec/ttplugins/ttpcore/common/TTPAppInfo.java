// Stand-in for the SDK core's app info: the app's current activity.
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

public class TTPAppInfo {
    private final Activity activity;

    public TTPAppInfo(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
