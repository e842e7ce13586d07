// Stand-in for the Google Mobile Ads SDK (not served here): what its app-open and rewarded interstitial ads share, and how they answer.
// A load answers on the main looper with a loaded ad, or with a no-fill while a test's own call has set noFill;
// a show reports, on the main looper, the ad shown, a paid event, the reward where the ad has a listener for
// one, and the close.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.Collections;

public abstract class FullScreenAdStandIn {
    private static final String ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    public static boolean noFill;

    private final ResponseInfo responseInfo =
            new ResponseInfo(ADAPTER, Collections.singletonList(new AdapterResponseInfo(ADAPTER, 120)));
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected static <T> void answer(AdLoadCallback<T> callback, T ad) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", null));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    protected void present(OnUserEarnedRewardListener rewardListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            // Every show pays a fixed 2500 micros (0.0025 USD) and never fails, unlike the SDK.
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(3, "USD", 2500));
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
            fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }
}
