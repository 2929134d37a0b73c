/*
 * Binds the shared-file row from R.layout.item_shared_file. Either inflate overload produces the
 * view tree and passes it to bind. bind finds six children by id and wraps them with the
 * LinearLayout root. A missing child ends binding with a NullPointerException naming the first
 * missing id.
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

public final class ItemSharedFileBinding implements ViewBinding {
  /**
   * Root view, the same object bind received, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDownloadFile;

  @NonNull
  public final ImageView ivFileThumbnail;

  @NonNull
  public final TextView tvFileIcon;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFileUploader;

  /**
   * Private constructor; instances come only from bind after all six lookups succeed.
   */
  private ItemSharedFileBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDownloadFile, @NonNull ImageView ivFileThumbnail,
      @NonNull TextView tvFileIcon, @NonNull TextView tvFileName, @NonNull TextView tvFileSize,
      @NonNull TextView tvFileUploader) {
    this.rootView = rootView;
    this.btnDownloadFile = btnDownloadFile;
    this.ivFileThumbnail = ivFileThumbnail;
    this.tvFileIcon = tvFileIcon;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
    this.tvFileUploader = tvFileUploader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSharedFileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is not attached and gets no container-specific layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSharedFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that parent only shapes the layout params; when attachToParent is
    // true, parent must be non-null before addView.
    View root = inflater.inflate(R.layout.item_shared_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSharedFileBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Each lookup stores its id first, so a break leaves id pointing at the first view found
    // missing; for example, a layout lacking tvFileSize fails with that id even though the views
    // before it resolved.
    missingId: {
      id = R.id.btnDownloadFile;
      MaterialButton btnDownloadFile = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadFile == null) {
        break missingId;
      }

      id = R.id.ivFileThumbnail;
      ImageView ivFileThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivFileThumbnail == null) {
        break missingId;
      }

      id = R.id.tvFileIcon;
      TextView tvFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvFileIcon == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tvFileUploader;
      TextView tvFileUploader = ViewBindings.findChildViewById(rootView, id);
      if (tvFileUploader == null) {
        break missingId;
      }

      // Every child was found; the cast requires the root to be a LinearLayout.
      return new ItemSharedFileBinding((LinearLayout) rootView, btnDownloadFile, ivFileThumbnail,
          tvFileIcon, tvFileName, tvFileSize, tvFileUploader);
    }
    // Only reached via break; the resource name of the saved id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
