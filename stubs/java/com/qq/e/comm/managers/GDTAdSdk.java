package com.qq.e.comm.managers;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry point (the ad service is not rebuilt): initialising it does
 * nothing, and the ads built after it serve nothing.
 */
public class GDTAdSdk {
    public static void init(Context context, String appId) {
    }
}
