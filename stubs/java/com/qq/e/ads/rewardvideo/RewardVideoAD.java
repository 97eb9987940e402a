package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the ad SDK's reward video (the ad service is not rebuilt): loading answers onError
 * on the main thread, nothing is ever shown, so hasShown() stays false.
 */
public class RewardVideoAD {
    public static final int NO_AD = 5004;
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onError(new AdError(NO_AD, "no ad")));
    }

    public boolean hasShown() {
        return false;
    }

    public void showAD() {
    }
}
