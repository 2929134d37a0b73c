/*
 * Collects the views of the activity_main layout into final fields, with a FrameLayout as the
 * root. inflate inflates the layout detached, optionally adds it to a parent, then calls bind.
 * bind requires all five listed ids below the root and throws a NullPointerException naming the
 * first absent one before it constructs the binding.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageView ivTabImageBg;

  @NonNull
  public final LinearLayout layoutMainContent;

  /**
   * bind fills this field from the id nav_host_fragment, not from an id spelled like the field.
   */
  @NonNull
  public final FragmentContainerView navHostFragment;

  @NonNull
  public final SurfaceView svTabVideoBg;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull ImageView ivTabImageBg,
      @NonNull LinearLayout layoutMainContent, @NonNull FragmentContainerView navHostFragment,
      @NonNull SurfaceView svTabVideoBg) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.ivTabImageBg = ivTabImageBg;
    this.layoutMainContent = layoutMainContent;
    this.navHostFragment = navHostFragment;
    this.svTabVideoBg = svTabVideoBg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the returned view is the layout root that bind casts to FrameLayout.
    // Attachment to parent, if requested, happens in the next step.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups follow the order below, and a break leaves id holding the id that was not found. For
    // example, it holds nav_host_fragment when only that container is missing.
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.ivTabImageBg;
      ImageView ivTabImageBg = ViewBindings.findChildViewById(rootView, id);
      if (ivTabImageBg == null) {
        break missingId;
      }

      id = R.id.layoutMainContent;
      LinearLayout layoutMainContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutMainContent == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.svTabVideoBg;
      SurfaceView svTabVideoBg = ViewBindings.findChildViewById(rootView, id);
      if (svTabVideoBg == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The root must be a FrameLayout or this cast
      // throws ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, bottomNav, ivTabImageBg,
          layoutMainContent, navHostFragment, svTabVideoBg);
    }
    // Resolves the numeric id to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
