/*
 * Binds the chat-head layout from R.layout.layout_chat_head, whose root is a FrameLayout. inflate
 * creates the tree and passes it to bind. bind resolves five children by id and only then builds
 * the binding. If a child is missing, it throws NullPointerException naming the first id not
 * found.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;

public final class LayoutChatHeadBinding implements ViewBinding {
  /**
   * Root FrameLayout returned by getRoot; it is the view given to bind, not a copy.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout chatHeadAvatar;

  @NonNull
  public final FrameLayout chatHeadBadgeCard;

  @NonNull
  public final ImageView ivChatHeadPic;

  @NonNull
  public final TextView tvChatHeadBadge;

  @NonNull
  public final TextView tvChatHeadInitials;

  /**
   * Private so a binding exists only after bind has found all five children.
   */
  private LayoutChatHeadBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout chatHeadAvatar, @NonNull FrameLayout chatHeadBadgeCard,
      @NonNull ImageView ivChatHeadPic, @NonNull TextView tvChatHeadBadge,
      @NonNull TextView tvChatHeadInitials) {
    this.rootView = rootView;
    this.chatHeadAvatar = chatHeadAvatar;
    this.chatHeadBadgeCard = chatHeadBadgeCard;
    this.ivChatHeadPic = ivChatHeadPic;
    this.tvChatHeadBadge = tvChatHeadBadge;
    this.tvChatHeadInitials = tvChatHeadInitials;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChatHeadBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent here, so the chat head is inflated detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChatHeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params because attachToRoot is false; when attachToParent is
    // true, addView does the attaching, and a null parent would throw NullPointerException.
    View root = inflater.inflate(R.layout.layout_chat_head, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutChatHeadBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Lookups follow field order, and id is updated before each one. If chatHeadBadgeCard is
    // absent, the break leaves id at R.id.chatHeadBadgeCard no matter what follows it.
    missingId: {
      id = R.id.chatHeadAvatar;
      FrameLayout chatHeadAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatHeadAvatar == null) {
        break missingId;
      }

      id = R.id.chatHeadBadgeCard;
      FrameLayout chatHeadBadgeCard = ViewBindings.findChildViewById(rootView, id);
      if (chatHeadBadgeCard == null) {
        break missingId;
      }

      id = R.id.ivChatHeadPic;
      ImageView ivChatHeadPic = ViewBindings.findChildViewById(rootView, id);
      if (ivChatHeadPic == null) {
        break missingId;
      }

      id = R.id.tvChatHeadBadge;
      TextView tvChatHeadBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvChatHeadBadge == null) {
        break missingId;
      }

      id = R.id.tvChatHeadInitials;
      TextView tvChatHeadInitials = ViewBindings.findChildViewById(rootView, id);
      if (tvChatHeadInitials == null) {
        break missingId;
      }

      // All five children exist; the cast throws ClassCastException if the root is not a
      // FrameLayout.
      return new LayoutChatHeadBinding((FrameLayout) rootView, chatHeadAvatar, chatHeadBadgeCard,
          ivChatHeadPic, tvChatHeadBadge, tvChatHeadInitials);
    }
    // Only a break gets here, so id names the missing view in the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
