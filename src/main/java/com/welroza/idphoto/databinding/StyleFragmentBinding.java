/*
 * Binds the style_fragment layout, a LinearLayout root holding a spinner, a radio button and a
 * button, all of them required. inflate builds the tree detached, attaches it to the parent if
 * asked, and hands the root to bind. bind looks up the three children in the order dpiSpinner,
 * mmRadioButton, okButton and stops at the first one it cannot find.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welroza.idphoto.R;

public final class StyleFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner dpiSpinner;

  @NonNull
  public final AppCompatRadioButton mmRadioButton;

  @NonNull
  public final MaterialButton okButton;

  private StyleFragmentBinding(@NonNull LinearLayout rootView, @NonNull Spinner dpiSpinner,
      @NonNull AppCompatRadioButton mmRadioButton, @NonNull MaterialButton okButton) {
    this.rootView = rootView;
    this.dpiSpinner = dpiSpinner;
    this.mmRadioButton = mmRadioButton;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StyleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StyleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.style_fragment, parent, false);
    // When attachToParent is true the parent must be non-null, because the one-argument overload
    // is the only path that passes null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StyleFragmentBinding bind(@NonNull View rootView) {
    int id;
    // For example, if mmRadioButton is absent, dpiSpinner is found, id becomes R.id.mmRadioButton,
    // and the break skips the okButton lookup, so the exception names mmRadioButton.
    missingId: {
      id = R.id.dpiSpinner;
      // The result is assigned as a plain Spinner here, while MainFragmentBinding's dpiSpinner
      // field is an AppCompatSpinner. Each binding uses the type its own layout declares.
      Spinner dpiSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dpiSpinner == null) {
        break missingId;
      }

      id = R.id.mmRadioButton;
      AppCompatRadioButton mmRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (mmRadioButton == null) {
        break missingId;
      }

      id = R.id.okButton;
      MaterialButton okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // The cast relies on the layout's root being a LinearLayout; any other root fails with
      // ClassCastException.
      return new StyleFragmentBinding((LinearLayout) rootView, dpiSpinner, mmRadioButton, okButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
