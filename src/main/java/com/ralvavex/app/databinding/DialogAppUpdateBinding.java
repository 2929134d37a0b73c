/*
 * Binds the views of the dialog_app_update layout, a MaterialCardView holding two MaterialButtons
 * and two TextViews. The two inflate overloads differ only in whether a parent is given, and both
 * hand the inflated root to bind. bind requires all four ids to resolve, in field order, before it
 * calls the private constructor. Otherwise it throws with the resource name of the first one
 * missing.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * A view binding for the {@code dialog_app_update} layout.
 */
public final class DialogAppUpdateBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnUpdateDownload;

  @NonNull
  public final MaterialButton btnUpdateLater;

  @NonNull
  public final TextView tvUpdateMessage;

  @NonNull
  public final TextView tvUpdateTitle;

  private DialogAppUpdateBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnUpdateDownload, @NonNull MaterialButton btnUpdateLater,
      @NonNull TextView tvUpdateMessage, @NonNull TextView tvUpdateTitle) {
    this.rootView = rootView;
    this.btnUpdateDownload = btnUpdateDownload;
    this.btnUpdateLater = btnUpdateLater;
    this.tvUpdateMessage = tvUpdateMessage;
    this.tvUpdateTitle = tvUpdateTitle;
  }

  /**
   * Returns the root typed as MaterialCardView, narrowing the View declared by ViewBinding.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's XML layout params are not applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps root as the card itself rather than the parent; attaching, if asked for, is
    // done on the next lines.
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      // Lookups run download, later, message, title; the first absent one ends the block and
      // decides which id the error names.
      id = R.id.btnUpdateDownload;
      MaterialButton btnUpdateDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateDownload == null) {
        break missingId;
      }

      id = R.id.btnUpdateLater;
      MaterialButton btnUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateLater == null) {
        break missingId;
      }

      id = R.id.tvUpdateMessage;
      TextView tvUpdateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateMessage == null) {
        break missingId;
      }

      id = R.id.tvUpdateTitle;
      TextView tvUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTitle == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView fails this cast with ClassCastException even when
      // every child was found.
      return new DialogAppUpdateBinding((MaterialCardView) rootView, btnUpdateDownload,
          btnUpdateLater, tvUpdateMessage, tvUpdateTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
