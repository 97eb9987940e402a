/*
 * Collects the fourteen views of the image-size screen under a ConstraintLayout root: three seek
 * bars, three text views, a beauty layout with a switch, a divider, a SurfaceView, a RecyclerView,
 * two buttons and an image view. inflate creates the layout and forwards its root to bind. bind
 * resolves each view by id in declaration order and stops at the first missing one, throwing
 * NullPointerException with that id's resource name. Because the constructor is private and only
 * bind calls it, every public field of a returned instance is non-null.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welroza.idphoto.R;

public final class ImageSizeFragmentBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatSeekBar BeautySkinSeekBar;

    @NonNull
    public final AppCompatTextView appCompatTextView2;

    @NonNull
    public final AppCompatTextView appCompatTextView3;

    @NonNull
    public final AppCompatTextView appCompatTextView4;

    @NonNull
    public final LinearLayout beautyLayout;

    @NonNull
    public final SwitchCompat beautySwitch;

    /**
     * Typed as plain View, so only View methods are available on divider without a cast.
     */
    @NonNull
    public final View divider;

    /**
     * Despite its name, this field is a SurfaceView, not an ImageView, so content reaches it
     * through its surface holder rather than through image setters.
     */
    @NonNull
    public final SurfaceView imageView;

    @NonNull
    public final Button nexButton;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final AppCompatSeekBar rosySeekBar;

    @NonNull
    public final MaterialButton styleButton;

    @NonNull
    public final ImageView styleColorView;

    @NonNull
    public final AppCompatSeekBar whiteningSeekBar;

    private ImageSizeFragmentBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatSeekBar BeautySkinSeekBar,
            @NonNull AppCompatTextView appCompatTextView2,
            @NonNull AppCompatTextView appCompatTextView3,
            @NonNull AppCompatTextView appCompatTextView4, @NonNull LinearLayout beautyLayout,
            @NonNull SwitchCompat beautySwitch, @NonNull View divider,
            @NonNull SurfaceView imageView, @NonNull Button nexButton,
            @NonNull RecyclerView recyclerView, @NonNull AppCompatSeekBar rosySeekBar,
            @NonNull MaterialButton styleButton, @NonNull ImageView styleColorView,
            @NonNull AppCompatSeekBar whiteningSeekBar) {
        this.rootView = rootView;
        this.BeautySkinSeekBar = BeautySkinSeekBar;
        this.appCompatTextView2 = appCompatTextView2;
        this.appCompatTextView3 = appCompatTextView3;
        this.appCompatTextView4 = appCompatTextView4;
        this.beautyLayout = beautyLayout;
        this.beautySwitch = beautySwitch;
        this.divider = divider;
        this.imageView = imageView;
        this.nexButton = nexButton;
        this.recyclerView = recyclerView;
        this.rosySeekBar = rosySeekBar;
        this.styleButton = styleButton;
        this.styleColorView = styleColorView;
        this.whiteningSeekBar = whiteningSeekBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImageSizeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached and with no parent, leaving layout params to whoever adds the root
        // later.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImageSizeFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach set to false keeps the return value the root rather than the parent, while
        // parent, if given, shapes the layout params. If attachToParent is true, the addView call
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.image_size_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageSizeFragmentBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view; id then holds that view's id.
        int id;
        missingId: {
            // Example: with rosySeekBar absent, the ten earlier lookups succeed, id is
            // R.id.rosySeekBar at the break, and styleButton onward are never searched.
            id = R.id.BeautySkinSeekBar;
            AppCompatSeekBar BeautySkinSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (BeautySkinSeekBar == null) {
                break missingId;
            }

            id = R.id.appCompatTextView2;
            AppCompatTextView appCompatTextView2 = ViewBindings.findChildViewById(rootView, id);
            if (appCompatTextView2 == null) {
                break missingId;
            }

            id = R.id.appCompatTextView3;
            AppCompatTextView appCompatTextView3 = ViewBindings.findChildViewById(rootView, id);
            if (appCompatTextView3 == null) {
                break missingId;
            }

            id = R.id.appCompatTextView4;
            AppCompatTextView appCompatTextView4 = ViewBindings.findChildViewById(rootView, id);
            if (appCompatTextView4 == null) {
                break missingId;
            }

            id = R.id.beautyLayout;
            LinearLayout beautyLayout = ViewBindings.findChildViewById(rootView, id);
            if (beautyLayout == null) {
                break missingId;
            }

            id = R.id.beautySwitch;
            SwitchCompat beautySwitch = ViewBindings.findChildViewById(rootView, id);
            if (beautySwitch == null) {
                break missingId;
            }

            id = R.id.divider;
            // Any view type is accepted for divider since the target type is View; only its
            // absence fails.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = R.id.imageView;
            // The lookup's generic return type is inferred from the variable. A view under this id
            // that is not a SurfaceView therefore fails with ClassCastException here instead of
            // coming back as null.
            SurfaceView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.nexButton;
            Button nexButton = ViewBindings.findChildViewById(rootView, id);
            if (nexButton == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            // The RecyclerView is only located here; no adapter or layout manager is set, so
            // callers must supply those before it shows items.
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.rosySeekBar;
            AppCompatSeekBar rosySeekBar = ViewBindings.findChildViewById(rootView, id);
            if (rosySeekBar == null) {
                break missingId;
            }

            id = R.id.styleButton;
            MaterialButton styleButton = ViewBindings.findChildViewById(rootView, id);
            if (styleButton == null) {
                break missingId;
            }

            id = R.id.styleColorView;
            ImageView styleColorView = ViewBindings.findChildViewById(rootView, id);
            if (styleColorView == null) {
                break missingId;
            }

            id = R.id.whiteningSeekBar;
            AppCompatSeekBar whiteningSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (whiteningSeekBar == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups succeed; the ConstraintLayout cast throws
            // ClassCastException for any other root type.
            return new ImageSizeFragmentBinding((ConstraintLayout) rootView, BeautySkinSeekBar,
                    appCompatTextView2, appCompatTextView3, appCompatTextView4, beautyLayout,
                    beautySwitch, divider, imageView, nexButton, recyclerView, rosySeekBar,
                    styleButton, styleColorView, whiteningSeekBar);
        }
        // A missing divider, for instance, yields a message ending in id/divider, in the
        // package:type/entry form that getResourceName returns.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
