/*
 * Binds the item_invite layout, which has a LinearLayout root, two buttons and three other child
 * views, as final fields. inflate builds the view tree and passes the root to bind. bind checks
 * every id in a fixed order and throws on the first absent one. Once built, the binding is
 * read-only, and getRoot returns the row view to place in a list.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;

public final class ItemInviteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView avatarCircle;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final MaterialButton btnDecline;

  @NonNull
  public final TextView tvContactName;

  @NonNull
  public final TextView tvInitials;

  /**
   * Private, so the only instances come from bind, with every argument found and non-null.
   */
  private ItemInviteBinding(@NonNull LinearLayout rootView, @NonNull CardView avatarCircle,
      @NonNull MaterialButton btnAccept, @NonNull MaterialButton btnDecline,
      @NonNull TextView tvContactName, @NonNull TextView tvInitials) {
    this.rootView = rootView;
    this.avatarCircle = avatarCircle;
    this.btnAccept = btnAccept;
    this.btnDecline = btnDecline;
    this.tvContactName = tvContactName;
    this.tvInitials = tvInitials;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a null parent and no attach; the caller must add getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent set to true adds the view here and needs a non-null parent; false leaves the
    // root unattached but sized for parent.
    View root = inflater.inflate(R.layout.item_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInviteBinding bind(@NonNull View rootView) {
    int id;
    // id changes before each lookup. If btnDecline is missing, avatarCircle and btnAccept have
    // already been found, id equals R.id.btnDecline, and the lookups for tvContactName and
    // tvInitials are skipped.
    missingId: {
      id = R.id.avatarCircle;
      CardView avatarCircle = ViewBindings.findChildViewById(rootView, id);
      if (avatarCircle == null) {
        break missingId;
      }

      id = R.id.btnAccept;
      // btnAccept and btnDecline have the same type and are told apart only by id, so the layout
      // must give them different ids for each field to get its own button.
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnDecline;
      MaterialButton btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.tvContactName;
      TextView tvContactName = ViewBindings.findChildViewById(rootView, id);
      if (tvContactName == null) {
        break missingId;
      }

      id = R.id.tvInitials;
      TextView tvInitials = ViewBindings.findChildViewById(rootView, id);
      if (tvInitials == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; another root class throws ClassCastException here.
      return new ItemInviteBinding((LinearLayout) rootView, avatarCircle, btnAccept, btnDecline,
          tvContactName, tvInitials);
    }
    // Only reached through a break, this names the failing id in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
