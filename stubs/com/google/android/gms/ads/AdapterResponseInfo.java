// Stand-in for the Google Mobile Ads SDK (not served here): how one mediated network answered a load.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final long latencyMillis;

    public AdapterResponseInfo(String adapterClassName, long latencyMillis) {
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
