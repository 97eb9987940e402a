package com.qq.e.ads.splash;

/** Stand-in for the ad SDK's splash callbacks with the zoom-out step. */
public interface SplashADZoomOutListener extends SplashADListener {
    void onZoomOut();

    void onZoomOutPlayFinish();

    boolean isSupportZoomOut();
}
