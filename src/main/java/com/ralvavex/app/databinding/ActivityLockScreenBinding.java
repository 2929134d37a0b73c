/*
 * Collects the views of the activity_lock_screen layout into final fields, so callers reach each
 * view directly instead of looking it up by id. Either inflate overload inflates the layout
 * detached, optionally adds it to a parent, and hands the new root to bind. bind looks up every
 * required id in a fixed order and stops at the first one that is absent. The private constructor
 * runs only when all lookups succeed, so an instance never holds a null view, and a missing id
 * surfaces as a NullPointerException naming the resource.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Each public field is set once in the constructor from a lookup in bind and is final, so
 * references taken from an instance stay tied to the view tree that was bound.
 */
public final class ActivityLockScreenBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed from View to
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBiometric;

  @NonNull
  public final MaterialButton btnPin0;

  @NonNull
  public final MaterialButton btnPin1;

  @NonNull
  public final MaterialButton btnPin2;

  @NonNull
  public final MaterialButton btnPin3;

  @NonNull
  public final MaterialButton btnPin4;

  @NonNull
  public final MaterialButton btnPin5;

  @NonNull
  public final MaterialButton btnPin6;

  @NonNull
  public final MaterialButton btnPin7;

  @NonNull
  public final MaterialButton btnPin8;

  @NonNull
  public final MaterialButton btnPin9;

  @NonNull
  public final MaterialButton btnPinConfirm;

  @NonNull
  public final MaterialButton btnPinDelete;

  @NonNull
  public final MaterialButton btnPinUsePassword;

  @NonNull
  public final MaterialButton btnUnlock;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout layoutPinDots;

  @NonNull
  public final LinearLayout layoutPinMode;

  /**
   * The six dot fields are typed as plain View, so bind accepts any view class under these ids.
   * The button fields need a MaterialButton or a subclass, and a view of another class under a
   * button id fails with ClassCastException at the assignment in bind rather than with the
   * missing-view exception.
   */
  @NonNull
  public final View pinDot1;

  @NonNull
  public final View pinDot2;

  @NonNull
  public final View pinDot3;

  @NonNull
  public final View pinDot4;

  @NonNull
  public final View pinDot5;

  @NonNull
  public final View pinDot6;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvLockoutTimer;

  private ActivityLockScreenBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBiometric, @NonNull MaterialButton btnPin0,
      @NonNull MaterialButton btnPin1, @NonNull MaterialButton btnPin2,
      @NonNull MaterialButton btnPin3, @NonNull MaterialButton btnPin4,
      @NonNull MaterialButton btnPin5, @NonNull MaterialButton btnPin6,
      @NonNull MaterialButton btnPin7, @NonNull MaterialButton btnPin8,
      @NonNull MaterialButton btnPin9, @NonNull MaterialButton btnPinConfirm,
      @NonNull MaterialButton btnPinDelete, @NonNull MaterialButton btnPinUsePassword,
      @NonNull MaterialButton btnUnlock, @NonNull TextInputEditText etPassword,
      @NonNull ImageView ivLogo, @NonNull LinearLayout layoutPinDots,
      @NonNull LinearLayout layoutPinMode, @NonNull View pinDot1, @NonNull View pinDot2,
      @NonNull View pinDot3, @NonNull View pinDot4, @NonNull View pinDot5, @NonNull View pinDot6,
      @NonNull TextInputLayout tilPassword, @NonNull TextView tvAppName,
      @NonNull TextView tvLockoutTimer) {
    this.rootView = rootView;
    this.btnBiometric = btnBiometric;
    this.btnPin0 = btnPin0;
    this.btnPin1 = btnPin1;
    this.btnPin2 = btnPin2;
    this.btnPin3 = btnPin3;
    this.btnPin4 = btnPin4;
    this.btnPin5 = btnPin5;
    this.btnPin6 = btnPin6;
    this.btnPin7 = btnPin7;
    this.btnPin8 = btnPin8;
    this.btnPin9 = btnPin9;
    this.btnPinConfirm = btnPinConfirm;
    this.btnPinDelete = btnPinDelete;
    this.btnPinUsePassword = btnPinUsePassword;
    this.btnUnlock = btnUnlock;
    this.etPassword = etPassword;
    this.ivLogo = ivLogo;
    this.layoutPinDots = layoutPinDots;
    this.layoutPinMode = layoutPinMode;
    this.pinDot1 = pinDot1;
    this.pinDot2 = pinDot2;
    this.pinDot3 = pinDot3;
    this.pinDot4 = pinDot4;
    this.pinDot5 = pinDot5;
    this.pinDot6 = pinDot6;
    this.tilPassword = tilPassword;
    this.tvAppName = tvAppName;
    this.tvLockoutTimer = tvLockoutTimer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must place getRoot() into a hierarchy
   * itself, for example with an activity's setContentView.
   */
  @NonNull
  public static ActivityLockScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, the layout still gets layout params generated from that parent while
   * being inflated detached. attachToParent then decides whether the root is appended to the
   * parent's children with addView.
   */
  @NonNull
  public static ActivityLockScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which is
    // the view bind must search and cast to ScrollView.
    View root = inflater.inflate(R.layout.activity_lock_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a root inflated elsewhere, as long as it is a ScrollView containing every
   * required id. ViewBindings.findChildViewById searches the views inside rootView, not rootView
   * itself, so each id must belong to a descendant. Lookups run in field order, so when several
   * views are missing only the first in that order is reported.
   */
  @NonNull
  public static ActivityLockScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The labeled block stands in for a flag or nested ifs. Each failed lookup jumps straight past
    // the return to the error path below, and id still holds the id of the view that was not
    // found.
    missingId: {
      id = R.id.btnBiometric;
      MaterialButton btnBiometric = ViewBindings.findChildViewById(rootView, id);
      if (btnBiometric == null) {
        break missingId;
      }

      id = R.id.btnPin0;
      MaterialButton btnPin0 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin0 == null) {
        break missingId;
      }

      id = R.id.btnPin1;
      MaterialButton btnPin1 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin1 == null) {
        break missingId;
      }

      id = R.id.btnPin2;
      MaterialButton btnPin2 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin2 == null) {
        break missingId;
      }

      id = R.id.btnPin3;
      MaterialButton btnPin3 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin3 == null) {
        break missingId;
      }

      id = R.id.btnPin4;
      MaterialButton btnPin4 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin4 == null) {
        break missingId;
      }

      id = R.id.btnPin5;
      MaterialButton btnPin5 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin5 == null) {
        break missingId;
      }

      id = R.id.btnPin6;
      MaterialButton btnPin6 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin6 == null) {
        break missingId;
      }

      id = R.id.btnPin7;
      MaterialButton btnPin7 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin7 == null) {
        break missingId;
      }

      id = R.id.btnPin8;
      MaterialButton btnPin8 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin8 == null) {
        break missingId;
      }

      id = R.id.btnPin9;
      MaterialButton btnPin9 = ViewBindings.findChildViewById(rootView, id);
      if (btnPin9 == null) {
        break missingId;
      }

      id = R.id.btnPinConfirm;
      MaterialButton btnPinConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnPinConfirm == null) {
        break missingId;
      }

      id = R.id.btnPinDelete;
      MaterialButton btnPinDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnPinDelete == null) {
        break missingId;
      }

      id = R.id.btnPinUsePassword;
      MaterialButton btnPinUsePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnPinUsePassword == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      MaterialButton btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.layoutPinDots;
      LinearLayout layoutPinDots = ViewBindings.findChildViewById(rootView, id);
      if (layoutPinDots == null) {
        break missingId;
      }

      id = R.id.layoutPinMode;
      LinearLayout layoutPinMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutPinMode == null) {
        break missingId;
      }

      id = R.id.pinDot1;
      View pinDot1 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot1 == null) {
        break missingId;
      }

      id = R.id.pinDot2;
      View pinDot2 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot2 == null) {
        break missingId;
      }

      id = R.id.pinDot3;
      View pinDot3 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot3 == null) {
        break missingId;
      }

      id = R.id.pinDot4;
      View pinDot4 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot4 == null) {
        break missingId;
      }

      id = R.id.pinDot5;
      View pinDot5 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot5 == null) {
        break missingId;
      }

      id = R.id.pinDot6;
      View pinDot6 = ViewBindings.findChildViewById(rootView, id);
      if (pinDot6 == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvLockoutTimer;
      TextView tvLockoutTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvLockoutTimer == null) {
        break missingId;
      }

      // Reached only when all lookups returned non-null. The ScrollView cast is not checked
      // beforehand, so a root of any other class passes the id checks and then throws
      // ClassCastException here.
      return new ActivityLockScreenBinding((ScrollView) rootView, btnBiometric, btnPin0, btnPin1,
          btnPin2, btnPin3, btnPin4, btnPin5, btnPin6, btnPin7, btnPin8, btnPin9, btnPinConfirm,
          btnPinDelete, btnPinUsePassword, btnUnlock, etPassword, ivLogo, layoutPinDots,
          layoutPinMode, pinDot1, pinDot2, pinDot3, pinDot4, pinDot5, pinDot6, tilPassword, tvAppName,
          tvLockoutTimer);
    }
    // getResourceName turns the numeric id into its full resource name in package:type/entry form.
    // For example, if only the tvLockoutTimer lookup fails, the message ends with
    // id/tvLockoutTimer instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a
    // partially built binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
