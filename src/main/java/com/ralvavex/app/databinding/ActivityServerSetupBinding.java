/*
 * Binds the server setup layout, whose root is a ScrollView, to ten typed view fields. The
 * one-argument inflate delegates to the three-argument form. That form inflates
 * R.layout.activity_server_setup, optionally adds the root to a parent, and calls bind. bind
 * resolves each view by id in a fixed order, builds the instance only when all are found, and
 * otherwise throws naming the first absent id.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class ActivityServerSetupBinding implements ViewBinding {
  /**
   * The root is private and read through getRoot. bind's cast requires the passed view to be a
   * ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnSignIn;

  @NonNull
  public final TextInputEditText etServerAddress;

  @NonNull
  public final TextInputEditText etServerPassword;

  @NonNull
  public final ImageView ivFlame;

  @NonNull
  public final TextInputLayout tilServerAddress;

  @NonNull
  public final TextInputLayout tilServerPassword;

  @NonNull
  public final TextView tvAddressError;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private ActivityServerSetupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton btnSignIn,
      @NonNull TextInputEditText etServerAddress, @NonNull TextInputEditText etServerPassword,
      @NonNull ImageView ivFlame, @NonNull TextInputLayout tilServerAddress,
      @NonNull TextInputLayout tilServerPassword, @NonNull TextView tvAddressError,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnRegister = btnRegister;
    this.btnSignIn = btnSignIn;
    this.etServerAddress = etServerAddress;
    this.etServerPassword = etServerPassword;
    this.ivFlame = ivFlame;
    this.tilServerAddress = tilServerAddress;
    this.tilServerPassword = tilServerPassword;
    this.tvAddressError = tvAddressError;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the ScrollView given to bind, not a new lookup.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent, for callers that add the root themselves, for example
   * through setContentView.
   */
  @NonNull
  public static ActivityServerSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout parameters from that parent
    // without adding the view to it.
    View root = inflater.inflate(R.layout.activity_server_setup, parent, false);
    // addView runs only when asked, and then parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerSetupBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Example: if etServerPassword is missing, id holds R.id.etServerPassword when the break
    // fires. The six lookups for ivFlame through tvTitle are skipped.
    missingId: {
      id = R.id.btnRegister;
      // Lookups run in field order, so when several views are missing only the first one in this
      // sequence is named.
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      MaterialButton btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.etServerAddress;
      TextInputEditText etServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (etServerAddress == null) {
        break missingId;
      }

      id = R.id.etServerPassword;
      TextInputEditText etServerPassword = ViewBindings.findChildViewById(rootView, id);
      if (etServerPassword == null) {
        break missingId;
      }

      id = R.id.ivFlame;
      ImageView ivFlame = ViewBindings.findChildViewById(rootView, id);
      if (ivFlame == null) {
        break missingId;
      }

      id = R.id.tilServerAddress;
      TextInputLayout tilServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilServerAddress == null) {
        break missingId;
      }

      id = R.id.tilServerPassword;
      TextInputLayout tilServerPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilServerPassword == null) {
        break missingId;
      }

      id = R.id.tvAddressError;
      TextView tvAddressError = ViewBindings.findChildViewById(rootView, id);
      if (tvAddressError == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The ScrollView cast happens only after every child has been found, so a missing child is
      // reported before a wrong root type.
      return new ActivityServerSetupBinding((ScrollView) rootView, btnRegister, btnSignIn,
          etServerAddress, etServerPassword, ivFlame, tilServerAddress, tilServerPassword,
          tvAddressError, tvSubtitle, tvTitle);
    }
    // getResourceName turns the numeric id into package:type/name text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
