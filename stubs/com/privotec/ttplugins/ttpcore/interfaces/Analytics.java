// Stand-in for the SDK core's analytics service interface.
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed);

    void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean internal);

    void endLogEvent(String eventName, JSONObject eventParams);

    void accumulateRevenue(float revenue);
}
