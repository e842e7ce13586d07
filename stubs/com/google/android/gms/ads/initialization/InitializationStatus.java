// Stand-in for the Google Mobile Ads SDK (not served here): the state of the SDK once initialised.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
