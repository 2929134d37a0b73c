/*
 * Binds the item_contact layout, which has a LinearLayout root and six child views, exposing them
 * as final fields. inflate creates the view tree and hands it to bind. bind finds each child by id
 * in a fixed order and throws on the first one that is absent. Because the fields are fixed once
 * bind returns, a holder can keep one instance per inflated row and reuse its fields on every
 * rebind.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;

public final class ItemContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView avatarCircle;

  @NonNull
  public final ImageView ivContactPic;

  @NonNull
  public final CardView onlineIndicator;

  @NonNull
  public final TextView tvContactName;

  @NonNull
  public final TextView tvInitials;

  @NonNull
  public final TextView tvOnlineStatus;

  /**
   * Only bind calls this, after every lookup has returned non-null, so no field is ever null.
   */
  private ItemContactBinding(@NonNull LinearLayout rootView, @NonNull CardView avatarCircle,
      @NonNull ImageView ivContactPic, @NonNull CardView onlineIndicator,
      @NonNull TextView tvContactName, @NonNull TextView tvInitials,
      @NonNull TextView tvOnlineStatus) {
    this.rootView = rootView;
    this.avatarCircle = avatarCircle;
    this.ivContactPic = ivContactPic;
    this.onlineIndicator = onlineIndicator;
    this.tvContactName = tvContactName;
    this.tvInitials = tvInitials;
    this.tvOnlineStatus = tvOnlineStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach; the root then gets no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, since the view is added here rather
    // than by the inflater.
    View root = inflater.inflate(R.layout.item_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break leaves it naming the first missing view,
    // such as R.id.onlineIndicator when avatarCircle and ivContactPic were found.
    missingId: {
      id = R.id.avatarCircle;
      // The declared type, CardView, is checked when the lookup result is assigned, so another
      // view class at this id throws ClassCastException instead of breaking out.
      CardView avatarCircle = ViewBindings.findChildViewById(rootView, id);
      if (avatarCircle == null) {
        break missingId;
      }

      id = R.id.ivContactPic;
      ImageView ivContactPic = ViewBindings.findChildViewById(rootView, id);
      if (ivContactPic == null) {
        break missingId;
      }

      id = R.id.onlineIndicator;
      CardView onlineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (onlineIndicator == null) {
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

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast, even when every child id was found.
      return new ItemContactBinding((LinearLayout) rootView, avatarCircle, ivContactPic,
          onlineIndicator, tvContactName, tvInitials, tvOnlineStatus);
    }
    // This line runs only after a break, and the message it builds names the resource of the id
    // that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
