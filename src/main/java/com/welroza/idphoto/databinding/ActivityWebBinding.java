/*
 * Builds the view binding for activity_web: inflate turns the layout into views and hands the root
 * to bind, which finds lollipopWebView by id and wraps the root and the web view. A missing web
 * view ends in a NullPointerException that names the resource.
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

import com.welroza.idphoto.R;
import com.welroza.idphoto.ui.LollipopFixedWebView;

/**
 * Binding for activity_web: a LinearLayout root holding the required lollipopWebView.
 */
public final class ActivityWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LollipopFixedWebView lollipopWebView;

  private ActivityWebBinding(@NonNull LinearLayout rootView,
      @NonNull LollipopFixedWebView lollipopWebView) {
    this.rootView = rootView;
    this.lollipopWebView = lollipopWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that root is the layout's own LinearLayout, which bind casts;
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_web, parent, false);
    if (attachToParent) {
      // attachToParent set to true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this labeled block by break skips the return and reaches the throw with id already
    // set.
    missingId: {
      id = R.id.lollipopWebView;
      LollipopFixedWebView lollipopWebView = ViewBindings.findChildViewById(rootView, id);
      if (lollipopWebView == null) {
        break missingId;
      }

      return new ActivityWebBinding((LinearLayout) rootView, lollipopWebView);
    }
    // getResourceName gives the full name, such as com.welroza.idphoto:id/lollipopWebView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
