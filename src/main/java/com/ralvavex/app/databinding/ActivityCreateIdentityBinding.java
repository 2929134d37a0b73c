/*
 * Inflates or binds the activity_create_identity layout and keeps typed references to its root
 * ScrollView and nine views found by ID inside it. The inflate overloads delegate to bind, which
 * looks up every view before calling the private constructor, so an instance holds only non-null
 * views. If a view is missing, the failure surfaces as an exception naming the first absent ID.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityCreateIdentityBinding implements ViewBinding {
  /**
   * Private, and read through getRoot, which returns it as a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * These public final fields are assigned only in the constructor and only with views that bind
   * found.
   */
  @NonNull
  public final MaterialButton btnCreate;

  @NonNull
  public final MaterialButton btnGoToLogin;

  @NonNull
  public final TextInputEditText etConfirmPassword;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etServerPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final ProgressBar progressCreate;

  @NonNull
  public final ProgressBar strengthIndicator;

  @NonNull
  public final TextView tvStrengthLabel;

  /**
   * Parameter order matches the lookups in bind. Two of these are ProgressBars and four are
   * TextInputEditTexts, so a swap within a type would compile but bind the wrong view.
   */
  private ActivityCreateIdentityBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCreate, @NonNull MaterialButton btnGoToLogin,
      @NonNull TextInputEditText etConfirmPassword, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etServerPassword, @NonNull TextInputEditText etUsername,
      @NonNull ProgressBar progressCreate, @NonNull ProgressBar strengthIndicator,
      @NonNull TextView tvStrengthLabel) {
    this.rootView = rootView;
    this.btnCreate = btnCreate;
    this.btnGoToLogin = btnGoToLogin;
    this.etConfirmPassword = etConfirmPassword;
    this.etPassword = etPassword;
    this.etServerPassword = etServerPassword;
    this.etUsername = etUsername;
    this.progressCreate = progressCreate;
    this.strengthIndicator = strengthIndicator;
    this.tvStrengthLabel = tvStrengthLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Leaves the root unattached and its layout parameters unresolved against any parent.
   */
  @NonNull
  public static ActivityCreateIdentityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateIdentityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done below by hand, so the inflated root, not the parent, is what gets bound
    // and returned.
    View root = inflater.inflate(R.layout.activity_create_identity, parent, false);
    // A true flag needs a non-null parent; otherwise addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateIdentityBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // A miss breaks to the throw with id set to the failing lookup. With etPassword and etUsername
    // both absent, etPassword is reported because its lookup comes first.
    missingId: {
      id = R.id.btnCreate;
      MaterialButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnGoToLogin;
      MaterialButton btnGoToLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToLogin == null) {
        break missingId;
      }

      id = R.id.etConfirmPassword;
      TextInputEditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etServerPassword;
      TextInputEditText etServerPassword = ViewBindings.findChildViewById(rootView, id);
      if (etServerPassword == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.progressCreate;
      ProgressBar progressCreate = ViewBindings.findChildViewById(rootView, id);
      if (progressCreate == null) {
        break missingId;
      }

      id = R.id.strengthIndicator;
      ProgressBar strengthIndicator = ViewBindings.findChildViewById(rootView, id);
      if (strengthIndicator == null) {
        break missingId;
      }

      id = R.id.tvStrengthLabel;
      TextView tvStrengthLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStrengthLabel == null) {
        break missingId;
      }

      // The cast to ScrollView throws ClassCastException if the bound root is another view type.
      return new ActivityCreateIdentityBinding((ScrollView) rootView, btnCreate, btnGoToLogin,
          etConfirmPassword, etPassword, etServerPassword, etUsername, progressCreate,
          strengthIndicator, tvStrengthLabel);
    }
    // The numeric ID is turned back into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
