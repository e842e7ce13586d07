// Stand-in for the SDK core's analytics service: keeps and prints each event as "targets name params".
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import org.json.JSONObject;

public class TTPAnalyticsImpl extends TTPRecordingService implements Analytics {
    public TTPAnalyticsImpl() {
        super("analytics");
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed) {
        logEvent(targets, eventName, eventParams, timed, false);
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject eventParams, boolean timed, boolean internal) {
        record(targets + " " + eventName + " " + eventParams);
    }

    @Override
    public void endLogEvent(String eventName, JSONObject eventParams) {
        record("end " + eventName + " " + eventParams);
    }

    @Override
    public void accumulateRevenue(float revenue) {
        record("revenue " + revenue);
    }
}
