// Stand-in for the Google Mobile Ads SDK (not served here): how a load was answered, and by which network.
package com.google.android.gms.ads;

import java.util.List;

public class ResponseInfo {
    private final String mediationAdapterClassName;
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(String mediationAdapterClassName, List<AdapterResponseInfo> adapterResponses) {
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.adapterResponses = adapterResponses;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }
}
