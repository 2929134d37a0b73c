/*
 * Holds typed references to the twelve views of the item_message_attachment_sent layout, whose
 * root is a LinearLayout. A caller either inflates the layout through one of the inflate overloads
 * or hands an already inflated view to bind. Both paths end in bind, which looks up every required
 * id and builds the instance only when all of them are found. Each view field is final and set
 * once by the private constructor, so a binding never points at a different view tree after it is
 * created.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;

public final class ItemMessageAttachmentSentBinding implements ViewBinding {
  /**
   * The root is private and exposed through getRoot, while the child views are public fields that
   * callers read directly.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDownloadAttachment;

  @NonNull
  public final LinearLayout bubbleAttachmentSent;

  @NonNull
  public final FrameLayout frameMediaPreview;

  @NonNull
  public final ImageView ivMediaPreview;

  @NonNull
  public final ProgressBar progressUpload;

  @NonNull
  public final LinearLayout rowFileInfo;

  @NonNull
  public final TextView tvAttachmentName;

  @NonNull
  public final TextView tvAttachmentSize;

  @NonNull
  public final TextView tvDeliveryStatus;

  @NonNull
  public final TextView tvFileEmoji;

  @NonNull
  public final TextView tvPlayOverlay;

  @NonNull
  public final TextView tvTimestamp;

  /**
   * Private so that bind is the only way to build an instance, which means every field was found
   * and is non-null.
   */
  private ItemMessageAttachmentSentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDownloadAttachment, @NonNull LinearLayout bubbleAttachmentSent,
      @NonNull FrameLayout frameMediaPreview, @NonNull ImageView ivMediaPreview,
      @NonNull ProgressBar progressUpload, @NonNull LinearLayout rowFileInfo,
      @NonNull TextView tvAttachmentName, @NonNull TextView tvAttachmentSize,
      @NonNull TextView tvDeliveryStatus, @NonNull TextView tvFileEmoji,
      @NonNull TextView tvPlayOverlay, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.btnDownloadAttachment = btnDownloadAttachment;
    this.bubbleAttachmentSent = bubbleAttachmentSent;
    this.frameMediaPreview = frameMediaPreview;
    this.ivMediaPreview = ivMediaPreview;
    this.progressUpload = progressUpload;
    this.rowFileInfo = rowFileInfo;
    this.tvAttachmentName = tvAttachmentName;
    this.tvAttachmentSize = tvAttachmentSize;
    this.tvDeliveryStatus = tvDeliveryStatus;
    this.tvFileEmoji = tvFileEmoji;
    this.tvPlayOverlay = tvPlayOverlay;
    this.tvTimestamp = tvTimestamp;
  }

  /**
   * Narrows the ViewBinding return type from View to LinearLayout, matching the cast made in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ItemMessageAttachmentSentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAttachmentSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; passing parent still lets the inflater build layout
    // params suited to that parent, and attaching is done separately below.
    View root = inflater.inflate(R.layout.item_message_attachment_sent, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads funnel into bind, so a layout missing any required id fails here with the
    // same exception.
    return bind(root);
  }

  @NonNull
  public static ItemMessageAttachmentSentBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Each lookup that returns null breaks out of this labeled block to the error path below, and
    // the return inside runs only when all twelve succeed. For example, if btnDownloadAttachment
    // is found but bubbleAttachmentSent is not, id still equals R.id.bubbleAttachmentSent at the
    // break, and the message names that view. Lookups run in this fixed order, so only the first
    // missing view is reported.
    missingId: {
      id = R.id.btnDownloadAttachment;
      MaterialButton btnDownloadAttachment = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadAttachment == null) {
        break missingId;
      }

      id = R.id.bubbleAttachmentSent;
      LinearLayout bubbleAttachmentSent = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAttachmentSent == null) {
        break missingId;
      }

      id = R.id.frameMediaPreview;
      FrameLayout frameMediaPreview = ViewBindings.findChildViewById(rootView, id);
      if (frameMediaPreview == null) {
        break missingId;
      }

      id = R.id.ivMediaPreview;
      ImageView ivMediaPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaPreview == null) {
        break missingId;
      }

      id = R.id.progressUpload;
      ProgressBar progressUpload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpload == null) {
        break missingId;
      }

      id = R.id.rowFileInfo;
      LinearLayout rowFileInfo = ViewBindings.findChildViewById(rootView, id);
      if (rowFileInfo == null) {
        break missingId;
      }

      id = R.id.tvAttachmentName;
      TextView tvAttachmentName = ViewBindings.findChildViewById(rootView, id);
      if (tvAttachmentName == null) {
        break missingId;
      }

      id = R.id.tvAttachmentSize;
      TextView tvAttachmentSize = ViewBindings.findChildViewById(rootView, id);
      if (tvAttachmentSize == null) {
        break missingId;
      }

      id = R.id.tvDeliveryStatus;
      TextView tvDeliveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeliveryStatus == null) {
        break missingId;
      }

      id = R.id.tvFileEmoji;
      TextView tvFileEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tvFileEmoji == null) {
        break missingId;
      }

      id = R.id.tvPlayOverlay;
      TextView tvPlayOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayOverlay == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the passed view is not a LinearLayout, and it runs
      // only after every child was found.
      return new ItemMessageAttachmentSentBinding((LinearLayout) rootView, btnDownloadAttachment,
          bubbleAttachmentSent, frameMediaPreview, ivMediaPreview, progressUpload, rowFileInfo,
          tvAttachmentName, tvAttachmentSize, tvDeliveryStatus, tvFileEmoji, tvPlayOverlay,
          tvTimestamp);
    }
    // Turns the numeric id into its resource name, so the exception message names the missing view
    // rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
