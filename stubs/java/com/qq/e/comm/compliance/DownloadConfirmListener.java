package com.qq.e.comm.compliance;

import android.app.Activity;

/** Stand-in for the ad SDK's hook that asks the app to confirm a download ad. */
public interface DownloadConfirmListener {
    void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack callBack);
}
