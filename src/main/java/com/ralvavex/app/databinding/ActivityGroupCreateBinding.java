/*
 * Inflates or binds the activity_group_create layout and keeps typed references to its root
 * LinearLayout and five views found by ID under it. Inflation hands the new tree to bind, which
 * looks up each view in order and builds the binding only when all five exist; otherwise it
 * throws, naming the first ID not found.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityGroupCreateBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCreateGroup;

  /**
   * The edit field and its TextInputLayout wrapper are bound separately, and each needs its own ID
   * in the layout.
   */
  @NonNull
  public final TextInputEditText etGroupName;

  @NonNull
  public final LinearLayout layoutMembers;

  @NonNull
  public final TextInputLayout tilGroupName;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters follow the lookup order in bind; the root and layoutMembers are both LinearLayouts,
   * so their order matters.
   */
  private ActivityGroupCreateBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCreateGroup, @NonNull TextInputEditText etGroupName,
      @NonNull LinearLayout layoutMembers, @NonNull TextInputLayout tilGroupName,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnCreateGroup = btnCreateGroup;
    this.etGroupName = etGroupName;
    this.layoutMembers = layoutMembers;
    this.tilGroupName = tilGroupName;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupCreateBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root; the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Adding the root to it happens below, so the
    // root, not the parent, is what gets bound.
    View root = inflater.inflate(R.layout.activity_group_create, parent, false);
    // Needs a non-null parent when true, or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupCreateBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // Breaking out of the block skips the return and leaves id at the failing lookup. If only
    // toolbar is absent, the first four lookups succeed, and the message then names toolbar.
    missingId: {
      id = R.id.btnCreateGroup;
      Button btnCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGroup == null) {
        break missingId;
      }

      id = R.id.etGroupName;
      TextInputEditText etGroupName = ViewBindings.findChildViewById(rootView, id);
      if (etGroupName == null) {
        break missingId;
      }

      id = R.id.layoutMembers;
      LinearLayout layoutMembers = ViewBindings.findChildViewById(rootView, id);
      if (layoutMembers == null) {
        break missingId;
      }

      id = R.id.tilGroupName;
      TextInputLayout tilGroupName = ViewBindings.findChildViewById(rootView, id);
      if (tilGroupName == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all lookups
      // pass.
      return new ActivityGroupCreateBinding((LinearLayout) rootView, btnCreateGroup, etGroupName,
          layoutMembers, tilGroupName, toolbar);
    }
    // The failing ID is reported by its resource name, not its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
