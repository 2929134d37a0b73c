/*
 * Holds typed references to the views of a stacked chat-head layout: three avatar slots (back,
 * mid, front), each with a frame, an image, an initials label and a texture view, plus a badge
 * label and a stack-count label, each inside its own frame. inflate builds the view tree from the
 * layout resource and hands its root to bind. bind looks up all sixteen children by ID and calls
 * the private constructor only when every lookup succeeds; otherwise it throws. A caller either
 * inflates a new tree or binds a tree that is already inflated, and every field is set once and
 * never changes.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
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

public final class LayoutChatHeadStackedBinding implements ViewBinding {
  /**
   * The layout's outermost view, returned by getRoot. bind casts it to FrameLayout, so a root of
   * any other type fails with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout chatHeadBadgeCard;

  @NonNull
  public final FrameLayout chatHeadStackCountCard;

  @NonNull
  public final FrameLayout cvAvatarBack;

  @NonNull
  public final FrameLayout cvAvatarFront;

  @NonNull
  public final FrameLayout cvAvatarMid;

  @NonNull
  public final ImageView ivPicBack;

  @NonNull
  public final ImageView ivPicFront;

  @NonNull
  public final ImageView ivPicMid;

  @NonNull
  public final TextView tvChatHeadBadge;

  @NonNull
  public final TextView tvChatHeadStackCount;

  @NonNull
  public final TextView tvInitialsBack;

  @NonNull
  public final TextView tvInitialsFront;

  @NonNull
  public final TextView tvInitialsMid;

  @NonNull
  public final TextureView vvPicBack;

  @NonNull
  public final TextureView vvPicFront;

  @NonNull
  public final TextureView vvPicMid;

  /**
   * Only bind calls this, and only after all sixteen lookups have returned non-null, so no public
   * field can hold null.
   */
  private LayoutChatHeadStackedBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout chatHeadBadgeCard, @NonNull FrameLayout chatHeadStackCountCard,
      @NonNull FrameLayout cvAvatarBack, @NonNull FrameLayout cvAvatarFront,
      @NonNull FrameLayout cvAvatarMid, @NonNull ImageView ivPicBack, @NonNull ImageView ivPicFront,
      @NonNull ImageView ivPicMid, @NonNull TextView tvChatHeadBadge,
      @NonNull TextView tvChatHeadStackCount, @NonNull TextView tvInitialsBack,
      @NonNull TextView tvInitialsFront, @NonNull TextView tvInitialsMid,
      @NonNull TextureView vvPicBack, @NonNull TextureView vvPicFront,
      @NonNull TextureView vvPicMid) {
    this.rootView = rootView;
    this.chatHeadBadgeCard = chatHeadBadgeCard;
    this.chatHeadStackCountCard = chatHeadStackCountCard;
    this.cvAvatarBack = cvAvatarBack;
    this.cvAvatarFront = cvAvatarFront;
    this.cvAvatarMid = cvAvatarMid;
    this.ivPicBack = ivPicBack;
    this.ivPicFront = ivPicFront;
    this.ivPicMid = ivPicMid;
    this.tvChatHeadBadge = tvChatHeadBadge;
    this.tvChatHeadStackCount = tvChatHeadStackCount;
    this.tvInitialsBack = tvInitialsBack;
    this.tvInitialsFront = tvInitialsFront;
    this.tvInitialsMid = tvInitialsMid;
    this.vvPicBack = vvPicBack;
    this.vvPicFront = vvPicFront;
    this.vvPicMid = vvPicMid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChatHeadStackedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater has no parent to build the root's layout params from, and
    // the root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChatHeadStackedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and adds the view by hand, so the inflater returns the inflated root
    // rather than the parent. When attachToParent is true, parent must be non-null for the addView
    // call.
    View root = inflater.inflate(R.layout.layout_chat_head_stacked, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after the root has been added, so a lookup failure is thrown with the root
    // already inside the parent.
    return bind(root);
  }

  @NonNull
  public static LayoutChatHeadStackedBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so that a missing view can be named in the error.
    int id;
    // Every failed lookup breaks out of this labeled block with id still holding the ID that
    // failed. On success the block returns from inside, so the code after it runs only when a view
    // is missing.
    missingId: {
      id = R.id.chatHeadBadgeCard;
      // findChildViewById searches the views below rootView. A view of the right ID but the wrong
      // class would fail on the generic cast rather than return null.
      FrameLayout chatHeadBadgeCard = ViewBindings.findChildViewById(rootView, id);
      if (chatHeadBadgeCard == null) {
        break missingId;
      }

      // The order of lookups decides which ID is reported when several are missing. For example,
      // if both ivPicMid and vvPicBack are absent, the loop stops at ivPicMid and the error names
      // only that one.
      id = R.id.chatHeadStackCountCard;
      FrameLayout chatHeadStackCountCard = ViewBindings.findChildViewById(rootView, id);
      if (chatHeadStackCountCard == null) {
        break missingId;
      }

      id = R.id.cvAvatarBack;
      FrameLayout cvAvatarBack = ViewBindings.findChildViewById(rootView, id);
      if (cvAvatarBack == null) {
        break missingId;
      }

      id = R.id.cvAvatarFront;
      FrameLayout cvAvatarFront = ViewBindings.findChildViewById(rootView, id);
      if (cvAvatarFront == null) {
        break missingId;
      }

      id = R.id.cvAvatarMid;
      FrameLayout cvAvatarMid = ViewBindings.findChildViewById(rootView, id);
      if (cvAvatarMid == null) {
        break missingId;
      }

      id = R.id.ivPicBack;
      ImageView ivPicBack = ViewBindings.findChildViewById(rootView, id);
      if (ivPicBack == null) {
        break missingId;
      }

      id = R.id.ivPicFront;
      ImageView ivPicFront = ViewBindings.findChildViewById(rootView, id);
      if (ivPicFront == null) {
        break missingId;
      }

      id = R.id.ivPicMid;
      ImageView ivPicMid = ViewBindings.findChildViewById(rootView, id);
      if (ivPicMid == null) {
        break missingId;
      }

      id = R.id.tvChatHeadBadge;
      TextView tvChatHeadBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvChatHeadBadge == null) {
        break missingId;
      }

      id = R.id.tvChatHeadStackCount;
      TextView tvChatHeadStackCount = ViewBindings.findChildViewById(rootView, id);
      if (tvChatHeadStackCount == null) {
        break missingId;
      }

      id = R.id.tvInitialsBack;
      TextView tvInitialsBack = ViewBindings.findChildViewById(rootView, id);
      if (tvInitialsBack == null) {
        break missingId;
      }

      id = R.id.tvInitialsFront;
      TextView tvInitialsFront = ViewBindings.findChildViewById(rootView, id);
      if (tvInitialsFront == null) {
        break missingId;
      }

      id = R.id.tvInitialsMid;
      TextView tvInitialsMid = ViewBindings.findChildViewById(rootView, id);
      if (tvInitialsMid == null) {
        break missingId;
      }

      id = R.id.vvPicBack;
      TextureView vvPicBack = ViewBindings.findChildViewById(rootView, id);
      if (vvPicBack == null) {
        break missingId;
      }

      id = R.id.vvPicFront;
      TextureView vvPicFront = ViewBindings.findChildViewById(rootView, id);
      if (vvPicFront == null) {
        break missingId;
      }

      id = R.id.vvPicMid;
      TextureView vvPicMid = ViewBindings.findChildViewById(rootView, id);
      if (vvPicMid == null) {
        break missingId;
      }

      // Reached only when all sixteen locals are non-null. The root itself is not looked up by ID,
      // only cast.
      return new LayoutChatHeadStackedBinding((FrameLayout) rootView, chatHeadBadgeCard,
          chatHeadStackCountCard, cvAvatarBack, cvAvatarFront, cvAvatarMid, ivPicBack, ivPicFront,
          ivPicMid, tvChatHeadBadge, tvChatHeadStackCount, tvInitialsBack, tvInitialsFront,
          tvInitialsMid, vvPicBack, vvPicFront, vvPicMid);
    }
    // Turns the numeric ID into its full resource name, such as a package, type and entry string,
    // so the message is readable. getResourceName throws Resources.NotFoundException if the ID is
    // unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
