// Stand-in for the SDK core's remote config (no server here): the host hands in the fetched values, and each
// listener gets those of the keys it asked for.
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPRemoteConfigImpl implements RemoteConfig {
    private final Map<Listener, Set<String>> listeners = new LinkedHashMap<>();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void addListener(Listener listener, Set<String> parameters) {
        listeners.put(listener, parameters);
    }

    public void onFetched(JSONObject values) throws JSONException {
        for (Map.Entry<Listener, Set<String>> entry : listeners.entrySet()) {
            JSONObject parameters = new JSONObject();
            for (String key : entry.getValue()) parameters.putOpt(key, values.opt(key));
            entry.getKey().onRemoteConfigReady(parameters);
        }
    }
}
