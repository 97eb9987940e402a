/*
 * Binds the download-confirm dialog layout and exposes its views as non-null fields: a close
 * image, confirm and reload buttons, a content area, a holder frame, a progress bar and the root
 * itself. Both inflate overloads funnel into bind. bind searches the root's descendants for six
 * views in a fixed order and builds the object only when all are present; otherwise it throws,
 * naming the first missing id. downloadConfirmRoot and rootView end up as the same LinearLayout,
 * so either name reaches the outermost view.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welroza.idphoto.R;

public final class DownloadConfirmDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView downloadConfirmClose;

    @NonNull
    public final Button downloadConfirmConfirm;

    @NonNull
    public final LinearLayout downloadConfirmContent;

    @NonNull
    public final FrameLayout downloadConfirmHolder;

    @NonNull
    public final ProgressBar downloadConfirmProgressBar;

    @NonNull
    public final Button downloadConfirmReloadButton;

    /**
     * Same object as rootView: bind takes it from the root argument instead of looking it up by
     * id.
     */
    @NonNull
    public final LinearLayout downloadConfirmRoot;

    private DownloadConfirmDialogBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView downloadConfirmClose, @NonNull Button downloadConfirmConfirm,
            @NonNull LinearLayout downloadConfirmContent,
            @NonNull FrameLayout downloadConfirmHolder,
            @NonNull ProgressBar downloadConfirmProgressBar,
            @NonNull Button downloadConfirmReloadButton, @NonNull LinearLayout downloadConfirmRoot) {
        this.rootView = rootView;
        this.downloadConfirmClose = downloadConfirmClose;
        this.downloadConfirmConfirm = downloadConfirmConfirm;
        this.downloadConfirmContent = downloadConfirmContent;
        this.downloadConfirmHolder = downloadConfirmHolder;
        this.downloadConfirmProgressBar = downloadConfirmProgressBar;
        this.downloadConfirmReloadButton = downloadConfirmReloadButton;
        this.downloadConfirmRoot = downloadConfirmRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DownloadConfirmDialogBinding inflate(@NonNull LayoutInflater inflater) {
        // Single-argument form with no parent and no attachment, so the root has no container
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DownloadConfirmDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false keeps the return value the layout root rather than
        // the parent, while the parent still supplies layout params. A true attachToParent needs a
        // non-null parent, or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.download_confirm_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DownloadConfirmDialogBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's id.
        int id;
        missingId: {
            id = R.id.download_confirm_close;
            // findChildViewById searches only the root's descendants, not the root itself, so each
            // of these six ids must sit below the root.
            ImageView downloadConfirmClose = ViewBindings.findChildViewById(rootView, id);
            if (downloadConfirmClose == null) {
                break missingId;
            }

            id = R.id.download_confirm_confirm;
            Button downloadConfirmConfirm = ViewBindings.findChildViewById(rootView, id);
            if (downloadConfirmConfirm == null) {
                break missingId;
            }

            id = R.id.download_confirm_content;
            LinearLayout downloadConfirmContent = ViewBindings.findChildViewById(rootView, id);
            if (downloadConfirmContent == null) {
                break missingId;
            }

            id = R.id.download_confirm_holder;
            FrameLayout downloadConfirmHolder = ViewBindings.findChildViewById(rootView, id);
            if (downloadConfirmHolder == null) {
                break missingId;
            }

            id = R.id.download_confirm_progress_bar;
            ProgressBar downloadConfirmProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (downloadConfirmProgressBar == null) {
                break missingId;
            }

            id = R.id.download_confirm_reload_button;
            Button downloadConfirmReloadButton = ViewBindings.findChildViewById(rootView, id);
            if (downloadConfirmReloadButton == null) {
                break missingId;
            }

            // The root is used directly instead of being searched for, since the child lookup
            // skips the root view. No null check is needed because rootView is the argument
            // itself.
            LinearLayout downloadConfirmRoot = (LinearLayout) rootView;

            return new DownloadConfirmDialogBinding((LinearLayout) rootView, downloadConfirmClose,
                    downloadConfirmConfirm, downloadConfirmContent, downloadConfirmHolder,
                    downloadConfirmProgressBar, downloadConfirmReloadButton, downloadConfirmRoot);
        }
        // Builds the message from the last id tried. For example, if download_confirm_holder is
        // absent, the text ends with id/download_confirm_holder, and the progress bar and reload
        // button are never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
