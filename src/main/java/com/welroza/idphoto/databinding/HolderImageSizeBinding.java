/*
 * Binds a layout whose LinearLayout root holds a single RadioButton, exposed as radio. Both
 * inflate overloads end in bind, which finds the button under the root and throws
 * NullPointerException with its resource name if it is absent.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welroza.idphoto.R;

public final class HolderImageSizeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RadioButton radio;

    private HolderImageSizeBinding(@NonNull LinearLayout rootView, @NonNull RadioButton radio) {
        this.rootView = rootView;
        this.radio = radio;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static HolderImageSizeBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HolderImageSizeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach set to false keeps the returned view the root itself. Attaching afterwards by
        // hand needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.holder_image_size, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HolderImageSizeBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's id.
        int id;
        missingId: {
            id = R.id.radio;
            // The lookup covers the root's descendants only, so a RadioButton that is itself the
            // root would not be found.
            RadioButton radio = ViewBindings.findChildViewById(rootView, id);
            if (radio == null) {
                break missingId;
            }

            // The LinearLayout cast runs only after the radio lookup succeeds; a root of another
            // type throws ClassCastException.
            return new HolderImageSizeBinding((LinearLayout) rootView, radio);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
