/*
 * Binds the splash layout, with a ConstraintLayout root, to four typed view fields. inflate builds
 * R.layout.activity_splash and passes its root to bind, which looks up each view by id and creates
 * the instance only if all four are present.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivSplashLogo;

  @NonNull
  public final LinearLayout logoContainer;

  @NonNull
  public final TextView tvSplashTagline;

  @NonNull
  public final TextView tvSplashTitle;

  /**
   * The constructor is reachable only from bind, so every field is set from a successful lookup.
   */
  private ActivitySplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivSplashLogo, @NonNull LinearLayout logoContainer,
      @NonNull TextView tvSplashTagline, @NonNull TextView tvSplashTitle) {
    this.rootView = rootView;
    this.ivSplashLogo = ivSplashLogo;
    this.logoContainer = logoContainer;
    this.tvSplashTagline = tvSplashTagline;
    this.tvSplashTitle = tvSplashTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent, if given, only shapes the layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Example: if ivSplashLogo is missing, id stays R.id.ivSplashLogo. The three later lookups and
    // the return are skipped.
    missingId: {
      id = R.id.ivSplashLogo;
      ImageView ivSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivSplashLogo == null) {
        break missingId;
      }

      id = R.id.logoContainer;
      LinearLayout logoContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoContainer == null) {
        break missingId;
      }

      id = R.id.tvSplashTagline;
      TextView tvSplashTagline = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashTagline == null) {
        break missingId;
      }

      id = R.id.tvSplashTitle;
      TextView tvSplashTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast assumes the view passed in is the layout's top element.
      return new ActivitySplashBinding((ConstraintLayout) rootView, ivSplashLogo, logoContainer,
          tvSplashTagline, tvSplashTitle);
    }
    // For example, a missing logoContainer yields "Missing required view with ID:
    // com.ralvavex.app:id/logoContainer".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
