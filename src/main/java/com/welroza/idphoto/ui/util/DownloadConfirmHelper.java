package com.welroza.idphoto.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.qq.e.comm.compliance.DownloadConfirmListener;
import com.welroza.idphoto.databinding.DownloadConfirmDialogBinding;

/**
 * Second confirmation before a download ad starts its download: a dialog shows the app's download
 * information page, and its buttons answer the SDK's callback.
 **/
public class DownloadConfirmHelper {

    /** When true, download ads ask through DOWNLOAD_CONFIRM_LISTENER instead of the SDK's own dialog. **/
    public static boolean USE_CUSTOM_DIALOG = true;

    public static final DownloadConfirmListener DOWNLOAD_CONFIRM_LISTENER = new DownloadConfirmListener() {
        @Override
        public void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack callBack) {
            show(activity, infoUrl, callBack);
        }
    };

    /**
     * The page loads into the holder with the progress bar shown; a failed load offers the reload
     * button. Confirm answers onConfirm, close answers onCancel, and both dismiss the dialog.
     */
    static Dialog show(Activity activity, String infoUrl, DownloadConfirmCallBack callBack) {
        DownloadConfirmDialogBinding binding = DownloadConfirmDialogBinding.inflate(activity.getLayoutInflater());
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(binding.getRoot());
        dialog.setCancelable(false);
        WebView webView = new WebView(activity);
        binding.downloadConfirmHolder.addView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                binding.downloadConfirmProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                binding.downloadConfirmProgressBar.setVisibility(View.GONE);
                binding.downloadConfirmReloadButton.setVisibility(View.VISIBLE);
            }
        });
        View.OnClickListener load = v -> {
            binding.downloadConfirmReloadButton.setVisibility(View.GONE);
            binding.downloadConfirmProgressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(infoUrl);
        };
        binding.downloadConfirmReloadButton.setOnClickListener(load);
        binding.downloadConfirmConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            callBack.onConfirm();
        });
        binding.downloadConfirmClose.setOnClickListener(v -> {
            dialog.dismiss();
            callBack.onCancel();
        });
        load.onClick(null);
        dialog.show();
        return dialog;
    }
}
