/*
 * Binds the item_conversation layout, which has a LinearLayout root and ten child views, as final
 * fields. inflate builds the view tree and passes it to bind. bind looks up each id in turn and
 * returns a binding only when all ten are found. The fields never change after that, so one
 * binding can be reused for the life of its row view. A missing id, or a view whose class does not
 * match its field, ends bind with an exception and not with a partial binding.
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

public final class ItemConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView avatarCircle;

  @NonNull
  public final ImageView ivContactPic;

  @NonNull
  public final CardView onlineDot;

  @NonNull
  public final TextView tvContactName;

  @NonNull
  public final TextView tvInitials;

  @NonNull
  public final TextView tvLastMessage;

  @NonNull
  public final TextView tvOnlineStatus;

  @NonNull
  public final TextView tvTimestamp;

  /**
   * Holds a CardView, not a TextView: the assignment in bind checks the class and throws
   * ClassCastException if the layout puts another view type at this id.
   */
  @NonNull
  public final CardView tvUnreadCount;

  @NonNull
  public final TextView tvUnreadText;

  /**
   * Private; only bind builds instances, and only after all ten lookups have succeeded.
   */
  private ItemConversationBinding(@NonNull LinearLayout rootView, @NonNull CardView avatarCircle,
      @NonNull ImageView ivContactPic, @NonNull CardView onlineDot,
      @NonNull TextView tvContactName, @NonNull TextView tvInitials,
      @NonNull TextView tvLastMessage, @NonNull TextView tvOnlineStatus,
      @NonNull TextView tvTimestamp, @NonNull CardView tvUnreadCount,
      @NonNull TextView tvUnreadText) {
    this.rootView = rootView;
    this.avatarCircle = avatarCircle;
    this.ivContactPic = ivContactPic;
    this.onlineDot = onlineDot;
    this.tvContactName = tvContactName;
    this.tvInitials = tvInitials;
    this.tvLastMessage = tvLastMessage;
    this.tvOnlineStatus = tvOnlineStatus;
    this.tvTimestamp = tvTimestamp;
    this.tvUnreadCount = tvUnreadCount;
    this.tvUnreadText = tvUnreadText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only to shape the root's layout params; attaching
    // happens in the following step, and that step requires parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    int id;
    // Lookups follow the field order. Each one sets id first, so when a lookup returns null the
    // break leaves id pointing at that view; views further down the list are not checked.
    missingId: {
      id = R.id.avatarCircle;
      CardView avatarCircle = ViewBindings.findChildViewById(rootView, id);
      if (avatarCircle == null) {
        break missingId;
      }

      id = R.id.ivContactPic;
      ImageView ivContactPic = ViewBindings.findChildViewById(rootView, id);
      if (ivContactPic == null) {
        break missingId;
      }

      id = R.id.onlineDot;
      // onlineDot and tvUnreadCount share the CardView type, but each is found by its own id, so
      // swapping them in the layout would not be caught here.
      CardView onlineDot = ViewBindings.findChildViewById(rootView, id);
      if (onlineDot == null) {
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

      id = R.id.tvLastMessage;
      TextView tvLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLastMessage == null) {
        break missingId;
      }

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      id = R.id.tvUnreadCount;
      CardView tvUnreadCount = ViewBindings.findChildViewById(rootView, id);
      if (tvUnreadCount == null) {
        break missingId;
      }

      id = R.id.tvUnreadText;
      TextView tvUnreadText = ViewBindings.findChildViewById(rootView, id);
      if (tvUnreadText == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a LinearLayout; otherwise it throws
      // ClassCastException after the children have been found.
      return new ItemConversationBinding((LinearLayout) rootView, avatarCircle, ivContactPic,
          onlineDot, tvContactName, tvInitials, tvLastMessage, tvOnlineStatus, tvTimestamp,
          tvUnreadCount, tvUnreadText);
    }
    // getResourceName gives package:type/entry, e.g. "com.ralvavex.app:id/tvTimestamp" when that
    // lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // This is an unchecked exception, so callers of bind and inflate get no compile-time prompt; a
    // layout that lacks a view fails at run time when the binding is first built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
