/*
 * Binds a small color item layout: a FrameLayout root holding a MaterialCardView and an image
 * view. Callers get an instance through inflate, which delegates to bind, or by calling bind
 * directly on an existing root. bind fails with NullPointerException unless both children exist.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.welroza.idphoto.R;

public final class HolderColorItemBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final MaterialCardView bgView;

    @NonNull
    public final AppCompatImageView colorItem;

    private HolderColorItemBinding(@NonNull FrameLayout rootView,
            @NonNull MaterialCardView bgView, @NonNull AppCompatImageView colorItem) {
        this.rootView = rootView;
        this.bgView = bgView;
        this.colorItem = colorItem;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HolderColorItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HolderColorItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false gives the root the parent's layout params while
        // still returning the root itself. If attachToParent is true and parent is null, addView
        // throws.
        View root = inflater.inflate(R.layout.holder_color_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HolderColorItemBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's id.
        int id;
        missingId: {
            // bgView is checked first, so if both children are missing the message names bgView.
            id = R.id.bgView;
            MaterialCardView bgView = ViewBindings.findChildViewById(rootView, id);
            if (bgView == null) {
                break missingId;
            }

            id = R.id.colorItem;
            AppCompatImageView colorItem = ViewBindings.findChildViewById(rootView, id);
            if (colorItem == null) {
                break missingId;
            }

            // If the root is not a FrameLayout, this cast throws ClassCastException after both
            // lookups have succeeded.
            return new HolderColorItemBinding((FrameLayout) rootView, bgView, colorItem);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
