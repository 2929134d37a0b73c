/*
 * Holds typed references to the views of the received-message row, built from
 * R.layout.item_message_received. Both inflate overloads end in bind. bind looks up eleven child
 * views by id and only then calls the private constructor, so an instance exists only when every
 * view was found. If any view is absent, bind throws a NullPointerException naming that view's
 * resource id. Callers then read the public final fields instead of repeating findViewById.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;

public final class ItemMessageReceivedBinding implements ViewBinding {
  /**
   * The same object the caller passed to bind, cast to LinearLayout; getRoot hands it back so the
   * row can be added to a list or container.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnApkDownload;

  @NonNull
  public final LinearLayout bubbleReceived;

  @NonNull
  public final ImageView ivLinkPreviewImage;

  @NonNull
  public final LinearLayout layoutLinkPreview;

  @NonNull
  public final TextView tvLinkDescription;

  @NonNull
  public final TextView tvLinkDomain;

  @NonNull
  public final TextView tvLinkTitle;

  @NonNull
  public final TextView tvMessageText;

  @NonNull
  public final TextView tvReplyQuote;

  @NonNull
  public final TextView tvSenderName;

  @NonNull
  public final TextView tvTimestamp;

  /**
   * Private, so only bind can create an instance, and only after all eleven lookups have
   * succeeded; it stores the references without checking them again.
   */
  private ItemMessageReceivedBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnApkDownload, @NonNull LinearLayout bubbleReceived,
      @NonNull ImageView ivLinkPreviewImage, @NonNull LinearLayout layoutLinkPreview,
      @NonNull TextView tvLinkDescription, @NonNull TextView tvLinkDomain,
      @NonNull TextView tvLinkTitle, @NonNull TextView tvMessageText,
      @NonNull TextView tvReplyQuote, @NonNull TextView tvSenderName, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.btnApkDownload = btnApkDownload;
    this.bubbleReceived = bubbleReceived;
    this.ivLinkPreviewImage = ivLinkPreviewImage;
    this.layoutLinkPreview = layoutLinkPreview;
    this.tvLinkDescription = tvLinkDescription;
    this.tvLinkDomain = tvLinkDomain;
    this.tvLinkTitle = tvLinkTitle;
    this.tvMessageText = tvMessageText;
    this.tvReplyQuote = tvReplyQuote;
    this.tvSenderName = tvSenderName;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while passing false for attachToRoot lets LayoutInflater build layout params
    // that suit parent without adding the view yet; attaching is done just below. If
    // attachToParent is true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_message_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageReceivedBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Lookups run in field order, and each one writes its id before it is tried. For example, if
    // tvLinkTitle and tvTimestamp are both absent, the block breaks at tvLinkTitle with id equal
    // to R.id.tvLinkTitle, so the error names only that view, and the views already found are
    // dropped.
    missingId: {
      id = R.id.btnApkDownload;
      MaterialButton btnApkDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnApkDownload == null) {
        break missingId;
      }

      id = R.id.bubbleReceived;
      LinearLayout bubbleReceived = ViewBindings.findChildViewById(rootView, id);
      if (bubbleReceived == null) {
        break missingId;
      }

      id = R.id.ivLinkPreviewImage;
      ImageView ivLinkPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (ivLinkPreviewImage == null) {
        break missingId;
      }

      id = R.id.layoutLinkPreview;
      LinearLayout layoutLinkPreview = ViewBindings.findChildViewById(rootView, id);
      if (layoutLinkPreview == null) {
        break missingId;
      }

      id = R.id.tvLinkDescription;
      TextView tvLinkDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkDescription == null) {
        break missingId;
      }

      id = R.id.tvLinkDomain;
      TextView tvLinkDomain = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkDomain == null) {
        break missingId;
      }

      id = R.id.tvLinkTitle;
      TextView tvLinkTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLinkTitle == null) {
        break missingId;
      }

      id = R.id.tvMessageText;
      TextView tvMessageText = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageText == null) {
        break missingId;
      }

      id = R.id.tvReplyQuote;
      TextView tvReplyQuote = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyQuote == null) {
        break missingId;
      }

      id = R.id.tvSenderName;
      TextView tvSenderName = ViewBindings.findChildViewById(rootView, id);
      if (tvSenderName == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null. The cast throws ClassCastException
      // if rootView is not a LinearLayout.
      return new ItemMessageReceivedBinding((LinearLayout) rootView, btnApkDownload, bubbleReceived,
          ivLinkPreviewImage, layoutLinkPreview, tvLinkDescription, tvLinkDomain, tvLinkTitle,
          tvMessageText, tvReplyQuote, tvSenderName, tvTimestamp);
    }
    // Reached only through a break, so id holds the missing view's id; getResourceName turns it
    // into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
