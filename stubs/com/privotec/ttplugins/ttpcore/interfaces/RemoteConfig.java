// Stand-in for the SDK core's remote config interface.
package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Set;
import org.json.JSONObject;

public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject parameters);
    }

    boolean isEnabled();

    void addListener(Listener listener, Set<String> parameters);
}
