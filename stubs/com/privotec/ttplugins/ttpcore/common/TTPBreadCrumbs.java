// Stand-in for the SDK core's breadcrumbs (a trail for crash reports): here they go to the log.
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

public class TTPBreadCrumbs {
    public static void writeBreadCrumb(String breadCrumb) {
        Log.i("TTPBreadCrumbs", breadCrumb);
    }
}
