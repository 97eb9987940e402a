package com.welroza.idphoto.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.splash.SplashAD;

/**
 * Shrinks a splash ad into a small window in a corner of the screen, and keeps the ad, its view and
 * the splash page's decor view for the page that takes the zoomed-out ad over.
 **/
public class SplashZoomOutManager {
    private static final int ANIMATION_TIME = 300;
    private static SplashZoomOutManager instance;
    private SplashAD splashAD;
    private View splashView;
    private View decorView;

    public static SplashZoomOutManager getInstance() {
        if (instance == null) {
            instance = new SplashZoomOutManager();
        }
        return instance;
    }

    public void setSplashInfo(SplashAD splashAD, View splashView, View decorView) {
        this.splashAD = splashAD;
        this.splashView = splashView;
        this.decorView = decorView;
    }

    /**
     * Moves the splash view into a holder on zoomOutContainer and scales it down to a third of the
     * container, at its bottom right corner. Returns the holder, or null without a view to move.
     */
    public ViewGroup startZoomOut(View splash, ViewGroup animationContainer, ViewGroup zoomOutContainer,
                                  AnimationCallBack callBack) {
        if (splash == null || zoomOutContainer == null) {
            return null;
        }
        ViewUtils.removeFromParent(splash);
        FrameLayout holder = new FrameLayout(zoomOutContainer.getContext());
        holder.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        zoomOutContainer.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        holder.setPivotX(zoomOutContainer.getWidth());
        holder.setPivotY(zoomOutContainer.getHeight());
        callBack.animationStart(ANIMATION_TIME);
        holder.animate().scaleX(1 / 3f).scaleY(1 / 3f).setDuration(ANIMATION_TIME)
                .withEndAction(callBack::animationEnd).start();
        return holder;
    }

    public interface AnimationCallBack {
        void animationStart(int animationTime);

        void animationEnd();
    }
}
