/*
 * Binds the item_message_attachment_received layout, which has a LinearLayout root and nine child
 * views, including a media preview frame and a file-info row. inflate builds the view tree and
 * hands it to bind. bind resolves each id in order and either returns a complete binding or throws
 * for the first id it cannot find. The fields are final, so a holder keeps one binding per
 * inflated row and updates the views it exposes.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;

public final class ItemMessageAttachmentReceivedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDownloadAttachment;

  /**
   * Declared as a FrameLayout; a view of another class at this id throws ClassCastException in
   * bind rather than being reported as missing.
   */
  @NonNull
  public final FrameLayout frameMediaPreview;

  @NonNull
  public final ImageView ivMediaPreview;

  /**
   * Also a LinearLayout, like the root, but a separate view found by its own id; getRoot returns
   * the outer one.
   */
  @NonNull
  public final LinearLayout rowFileInfo;

  @NonNull
  public final TextView tvAttachmentName;

  @NonNull
  public final TextView tvAttachmentSize;

  @NonNull
  public final TextView tvFileEmoji;

  @NonNull
  public final TextView tvPlayOverlay;

  @NonNull
  public final TextView tvTimestamp;

  /**
   * Private, so bind is the only caller, and every argument comes from a lookup that succeeded.
   */
  private ItemMessageAttachmentReceivedBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDownloadAttachment, @NonNull FrameLayout frameMediaPreview,
      @NonNull ImageView ivMediaPreview, @NonNull LinearLayout rowFileInfo,
      @NonNull TextView tvAttachmentName, @NonNull TextView tvAttachmentSize,
      @NonNull TextView tvFileEmoji, @NonNull TextView tvPlayOverlay,
      @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.btnDownloadAttachment = btnDownloadAttachment;
    this.frameMediaPreview = frameMediaPreview;
    this.ivMediaPreview = ivMediaPreview;
    this.rowFileInfo = rowFileInfo;
    this.tvAttachmentName = tvAttachmentName;
    this.tvAttachmentSize = tvAttachmentSize;
    this.tvFileEmoji = tvFileEmoji;
    this.tvPlayOverlay = tvPlayOverlay;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageAttachmentReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the full form with a null parent and no attach, so the root gets no layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAttachmentReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only for layout params; when attachToParent is true, the
    // next step adds the view and requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_message_attachment_received, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageAttachmentReceivedBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup assigns id before it runs. If, say, tvFileEmoji is missing, the six views before
    // it have been found, id holds R.id.tvFileEmoji, and tvPlayOverlay and tvTimestamp are not
    // checked.
    missingId: {
      id = R.id.btnDownloadAttachment;
      MaterialButton btnDownloadAttachment = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadAttachment == null) {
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

      // The root must be a LinearLayout for this cast to succeed; if not, ClassCastException
      // follows even though all nine children were found.
      return new ItemMessageAttachmentReceivedBinding((LinearLayout) rootView, btnDownloadAttachment,
          frameMediaPreview, ivMediaPreview, rowFileInfo, tvAttachmentName, tvAttachmentSize,
          tvFileEmoji, tvPlayOverlay, tvTimestamp);
    }
    // Produces e.g. "Missing required view with ID: com.ralvavex.app:id/tvPlayOverlay". Only the
    // first missing view is named.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so nothing forces callers of bind or inflate to handle a
    // layout that lacks a view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
