/*
 * Wraps the privacy-policy dialog layout and exposes its four Material buttons as non-null public
 * fields. The two inflate overloads create the layout and hand its root to bind, which can also
 * take a view inflated elsewhere. bind finds each button below the root and calls the private
 * constructor only when all four are present; otherwise it throws.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welroza.idphoto.R;

public final class DialogPrivacyPolicyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton cancelButton;

    @NonNull
    public final MaterialButton okButton;

    @NonNull
    public final MaterialButton userAgreementButton;

    @NonNull
    public final MaterialButton viewPrivacyPolicyButton;

    private DialogPrivacyPolicyBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton cancelButton, @NonNull MaterialButton okButton,
            @NonNull MaterialButton userAgreementButton,
            @NonNull MaterialButton viewPrivacyPolicyButton) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.okButton = okButton;
        this.userAgreementButton = userAgreementButton;
        this.viewPrivacyPolicyButton = viewPrivacyPolicyButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach, because attaching would make it return the
        // parent rather than the inflated view. Passing parent still gives the root matching
        // layout params. Attaching is then done by hand, and attachToParent true with a null
        // parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.dialog_privacy_policy, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPrivacyPolicyBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's id.
        int id;
        missingId: {
            id = R.id.cancelButton;
            MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.okButton;
            MaterialButton okButton = ViewBindings.findChildViewById(rootView, id);
            if (okButton == null) {
                break missingId;
            }

            id = R.id.userAgreementButton;
            MaterialButton userAgreementButton = ViewBindings.findChildViewById(rootView, id);
            if (userAgreementButton == null) {
                break missingId;
            }

            id = R.id.viewPrivacyPolicyButton;
            MaterialButton viewPrivacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
            if (viewPrivacyPolicyButton == null) {
                break missingId;
            }

            // The LinearLayout cast runs only after all four buttons are found; a root of any
            // other type throws ClassCastException here.
            return new DialogPrivacyPolicyBinding((LinearLayout) rootView, cancelButton, okButton,
                    userAgreementButton, viewPrivacyPolicyButton);
        }
        // getResourceName gives the package:type/entry form, so a missing okButton yields a
        // message ending in id/okButton. If okButton and viewPrivacyPolicyButton are both missing,
        // only okButton is named because it is checked first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
