// Stand-in for the SDK core's configuration: the app's bundled configuration, one JSON section a service.
package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

public class TTPConfiguration {
    private final JSONObject sections;

    public TTPConfiguration(JSONObject sections) {
        this.sections = sections;
    }

    public JSONObject getConfiguration(String name) {
        return sections.optJSONObject(name);
    }
}
