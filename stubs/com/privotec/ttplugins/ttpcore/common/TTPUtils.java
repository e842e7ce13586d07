// Stand-in for the SDK core's utilities, with the members the plug-ins call.
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Logs which mediated networks answered the ad request, and how fast. */
    public static void sendAdLoadedInfo(String adType, List<? extends Pair<?, ?>> responses, Analytics analytics) {
        JSONArray adapters = new JSONArray();
        try {
            for (Pair<?, ?> response : responses) {
                adapters.put(new JSONObject().put("network", convertAdMobMedName((String) response.first))
                        .put("latency", response.second));
            }
            if (analytics != null) {
                analytics.logEvent(4L, "adLoadedInfo", new JSONObject().put("adType", adType).put("adapters", adapters), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics) {
        sendAdLoadedInfo(adType, java.util.Collections.<Pair<String, Long>>emptyList(), analytics);
    }

    /** "com.google.ads.mediation.facebook.FacebookMediationAdapter" gives "facebook". */
    public static String convertAdMobMedName(String adapterClassName) {
        if (adapterClassName == null) return null;
        String name = adapterClassName.substring(adapterClassName.lastIndexOf('.') + 1);
        return name.replaceFirst("(Mediation)?Adapter$", "").toLowerCase();
    }

    public static String convertPrecisionType(int precisionType) {
        switch (precisionType) {
            case 1: return "ESTIMATED";
            case 2: return "PUBLISHER_PROVIDED";
            case 3: return "PRECISE";
            default: return "UNKNOWN";
        }
    }

    /** The numeric part of a version name: "1.2.3-beta" gives "1.2.3". */
    public static String parseServiceVersion(String versionName) {
        Matcher matcher = Pattern.compile("^\\d+(\\.\\d+)*").matcher(versionName);
        return matcher.find() ? matcher.group() : versionName;
    }
}
