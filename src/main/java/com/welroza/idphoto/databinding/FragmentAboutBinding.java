/*
 * Holds the about screen's views under a ConstraintLayout root: an icon, two text views and three
 * Material buttons. inflate creates the layout and passes its root to bind, and bind can also be
 * called on a view inflated elsewhere. bind locates the six children one by one, stops at the
 * first absent one and throws NullPointerException with that id's resource name, so a returned
 * instance never holds a null field.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welroza.idphoto.R;

public final class FragmentAboutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageView iconImageView;

    @NonNull
    public final TextView nameText;

    @NonNull
    public final MaterialButton privacyButton;

    @NonNull
    public final MaterialButton revokePrivacyButton;

    @NonNull
    public final TextView textView;

    @NonNull
    public final MaterialButton userButton;

    /**
     * Private, so the only route to an instance is bind, which has already checked each argument
     * for null.
     */
    private FragmentAboutBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView iconImageView, @NonNull TextView nameText,
            @NonNull MaterialButton privacyButton, @NonNull MaterialButton revokePrivacyButton,
            @NonNull TextView textView, @NonNull MaterialButton userButton) {
        this.rootView = rootView;
        this.iconImageView = iconImageView;
        this.nameText = nameText;
        this.privacyButton = privacyButton;
        this.revokePrivacyButton = revokePrivacyButton;
        this.textView = textView;
        this.userButton = userButton;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is passed as false so the call returns the inflated root and not the parent;
        // parent only provides layout params. If attachToParent is true, parent must be non-null
        // or addView throws.
        View root = inflater.inflate(R.layout.fragment_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAboutBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's id.
        int id;
        missingId: {
            // Lookups run in this order: icon, nameText, privacyButton, revokePrivacyButton,
            // textView, userButton. If both privacyButton and userButton are absent, only
            // privacyButton is reported.
            id = R.id.iconImageView;
            AppCompatImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
            if (iconImageView == null) {
                break missingId;
            }

            id = R.id.nameText;
            TextView nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.privacyButton;
            MaterialButton privacyButton = ViewBindings.findChildViewById(rootView, id);
            if (privacyButton == null) {
                break missingId;
            }

            id = R.id.revokePrivacyButton;
            MaterialButton revokePrivacyButton = ViewBindings.findChildViewById(rootView, id);
            if (revokePrivacyButton == null) {
                break missingId;
            }

            id = R.id.textView;
            TextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.userButton;
            MaterialButton userButton = ViewBindings.findChildViewById(rootView, id);
            if (userButton == null) {
                break missingId;
            }

            // The cast to ConstraintLayout is reached only after every child is found; any other
            // root type throws ClassCastException.
            return new FragmentAboutBinding((ConstraintLayout) rootView, iconImageView, nameText,
                    privacyButton, revokePrivacyButton, textView, userButton);
        }
        // getResourceName gives the package:type/entry form, so the message names the id by its
        // layout name rather than as a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
