package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.qq.e.comm.util.AdError;

/**
 * Stand-in for the ad SDK's splash ad (the ad service is not rebuilt): every fetch answers
 * onNoAD on the main thread, so the app goes on as it does when no ad is served.
 */
public class SplashAD {
    public static final int NO_AD = 5004;
    private final SplashADListener listener;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    public void fetchAdOnly() {
        noAd();
    }

    public void fetchFullScreenAdOnly() {
        noAd();
    }

    public void fetchAndShowIn(ViewGroup container) {
        noAd();
    }

    public void fetchFullScreenAndShowIn(ViewGroup container) {
        noAd();
    }

    private void noAd() {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(NO_AD, "no ad")));
        }
    }

    public void setDeveloperLogo(int logo) {
    }

    public int getECPMLevel() {
        return -1;
    }

    public Bitmap getZoomOutBitmap() {
        return null;
    }

    public void setDownloadConfirmListener(DownloadConfirmListener listener) {
    }

    public void zoomOutAnimationFinish() {
    }
}
