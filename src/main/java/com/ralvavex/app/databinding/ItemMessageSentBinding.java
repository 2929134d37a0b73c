/*
 * Binds the sent-message row from R.layout.item_message_sent to ten typed view fields. It has no
 * sender name or download button and adds tvDeliveryStatus. inflate builds the tree and delegates
 * to bind. bind resolves each id in turn and either returns a fully populated instance or throws
 * NullPointerException for the first id it cannot find.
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

public final class ItemMessageSentBinding implements ViewBinding {
  /**
   * The LinearLayout root taken from bind's argument and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bubbleSent;

  @NonNull
  public final ImageView ivLinkPreviewImage;

  @NonNull
  public final LinearLayout layoutLinkPreview;

  @NonNull
  public final TextView tvDeliveryStatus;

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
  public final TextView tvTimestamp;

  /**
   * Only bind calls this, once every reference is known to be non-null, so no field of a built
   * instance is ever null.
   */
  private ItemMessageSentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bubbleSent,
      @NonNull ImageView ivLinkPreviewImage, @NonNull LinearLayout layoutLinkPreview,
      @NonNull TextView tvDeliveryStatus, @NonNull TextView tvLinkDescription,
      @NonNull TextView tvLinkDomain, @NonNull TextView tvLinkTitle, @NonNull TextView tvMessageText,
      @NonNull TextView tvReplyQuote, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.bubbleSent = bubbleSent;
    this.ivLinkPreviewImage = ivLinkPreviewImage;
    this.layoutLinkPreview = layoutLinkPreview;
    this.tvDeliveryStatus = tvDeliveryStatus;
    this.tvLinkDescription = tvLinkDescription;
    this.tvLinkDomain = tvLinkDomain;
    this.tvLinkTitle = tvLinkTitle;
    this.tvMessageText = tvMessageText;
    this.tvReplyQuote = tvReplyQuote;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater) {
    // A convenience overload with no parent: the row is inflated detached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives the root layout params matching that
    // parent but leaves adding it to the explicit addView below. parent may be null only when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.item_message_sent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageSentBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // The ten lookups run in field order; each assignment to id comes before its lookup. So if
    // layoutLinkPreview is the first absent view, the break leaves id as R.id.layoutLinkPreview,
    // even if later views are missing too.
    missingId: {
      id = R.id.bubbleSent;
      LinearLayout bubbleSent = ViewBindings.findChildViewById(rootView, id);
      if (bubbleSent == null) {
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

      id = R.id.tvDeliveryStatus;
      TextView tvDeliveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeliveryStatus == null) {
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

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // All ten views exist at this point; casting rootView fails with ClassCastException unless
      // it is a LinearLayout.
      return new ItemMessageSentBinding((LinearLayout) rootView, bubbleSent, ivLinkPreviewImage,
          layoutLinkPreview, tvDeliveryStatus, tvLinkDescription, tvLinkDomain, tvLinkTitle,
          tvMessageText, tvReplyQuote, tvTimestamp);
    }
    // Runs only after a break, converting the saved id into its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
