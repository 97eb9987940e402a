/*
 * Wraps the main_fragment layout, whose root is a ScrollView, and holds nine required child views
 * as final fields. The inflate overloads build the view tree from the layout and pass its root to
 * bind. bind looks up each child by id in a fixed order, then either builds the binding with all
 * nine or throws on the first id that is not found. Callers use getRoot as the content view and
 * the public fields to reach individual widgets.
 */
package com.welroza.idphoto.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.welroza.idphoto.R;

public final class MainFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView adImageView;

  @NonNull
  public final LinearLayout adLayout;

  @NonNull
  public final MaterialButton cameraButton;

  @NonNull
  public final AppCompatSpinner dpiSpinner;

  @NonNull
  public final TextView outImageSizeText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialButton selectImageButton;

  @NonNull
  public final LinearLayout selectImageLayout;

  @NonNull
  public final MaterialButton styleButton;

  private MainFragmentBinding(@NonNull ScrollView rootView, @NonNull ImageView adImageView,
      @NonNull LinearLayout adLayout, @NonNull MaterialButton cameraButton,
      @NonNull AppCompatSpinner dpiSpinner, @NonNull TextView outImageSizeText,
      @NonNull RecyclerView recyclerView, @NonNull MaterialButton selectImageButton,
      @NonNull LinearLayout selectImageLayout, @NonNull MaterialButton styleButton) {
    this.rootView = rootView;
    this.adImageView = adImageView;
    this.adLayout = adLayout;
    this.cameraButton = cameraButton;
    this.dpiSpinner = dpiSpinner;
    this.outImageSizeText = outImageSizeText;
    this.recyclerView = recyclerView;
    this.selectImageButton = selectImageButton;
    this.selectImageLayout = selectImageLayout;
    this.styleButton = styleButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToParent false, even when a parent is given, so the
    // parent only supplies layout params. Attaching happens separately below, so bind always
    // receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.main_fragment, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent. The one-argument overload avoids this by
      // passing null with false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainFragmentBinding bind(@NonNull View rootView) {
    // id keeps the last id tried, so after a break out of the labelled block it names the view
    // that was not found.
    int id;
    // Each lookup leaves this block on its first null, which skips the constructor and every later
    // lookup. For example, if cameraButton is absent, adImageView and adLayout are found, id is
    // left at R.id.cameraButton, and the exception names cameraButton.
    missingId: {
      id = R.id.adImageView;
      // findChildViewById searches below rootView for a view with this id and gives null when none
      // matches.
      ImageView adImageView = ViewBindings.findChildViewById(rootView, id);
      if (adImageView == null) {
        break missingId;
      }

      id = R.id.adLayout;
      LinearLayout adLayout = ViewBindings.findChildViewById(rootView, id);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.cameraButton;
      MaterialButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.dpiSpinner;
      AppCompatSpinner dpiSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dpiSpinner == null) {
        break missingId;
      }

      id = R.id.outImageSizeText;
      TextView outImageSizeText = ViewBindings.findChildViewById(rootView, id);
      if (outImageSizeText == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.selectImageButton;
      MaterialButton selectImageButton = ViewBindings.findChildViewById(rootView, id);
      if (selectImageButton == null) {
        break missingId;
      }

      id = R.id.selectImageLayout;
      LinearLayout selectImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectImageLayout == null) {
        break missingId;
      }

      id = R.id.styleButton;
      MaterialButton styleButton = ViewBindings.findChildViewById(rootView, id);
      if (styleButton == null) {
        break missingId;
      }

      // The cast relies on the layout's root being a ScrollView. Any other root type fails here
      // with ClassCastException rather than with the missing-view message.
      return new MainFragmentBinding((ScrollView) rootView, adImageView, adLayout, cameraButton,
          dpiSpinner, outImageSizeText, recyclerView, selectImageButton, selectImageLayout,
          styleButton);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows a
    // readable view name instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
