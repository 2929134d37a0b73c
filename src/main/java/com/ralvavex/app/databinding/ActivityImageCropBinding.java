/*
 * Inflates or binds the activity_image_crop layout and keeps typed references to its root
 * FrameLayout and four views found by ID under it. Both inflate paths end in bind, which returns a
 * binding only when every view is present and otherwise throws with the first missing ID.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.ralvavex.app.ui.media.ZoomableImageView;
import com.google.android.material.button.MaterialButton;

public final class ActivityImageCropBinding implements ViewBinding {
  /**
   * Read through getRoot, which returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCropApply;

  @NonNull
  public final MaterialButton btnCropCancel;

  /**
   * A plain View, so it needs no particular class in the layout, only this ID.
   */
  @NonNull
  public final View cropFrame;

  @NonNull
  public final ZoomableImageView ivCrop;

  /**
   * Argument order mirrors the lookups in bind; the two MaterialButtons could be swapped without a
   * compile error.
   */
  private ActivityImageCropBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCropApply, @NonNull MaterialButton btnCropCancel,
      @NonNull View cropFrame, @NonNull ZoomableImageView ivCrop) {
    this.rootView = rootView;
    this.btnCropApply = btnCropApply;
    this.btnCropCancel = btnCropCancel;
    this.cropFrame = cropFrame;
    this.ivCrop = ivCrop;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageCropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned root is the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.activity_image_crop, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageCropBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // Lookups stop at the first miss, leaving id at that view's ID for the message below.
    missingId: {
      id = R.id.btnCropApply;
      MaterialButton btnCropApply = ViewBindings.findChildViewById(rootView, id);
      if (btnCropApply == null) {
        break missingId;
      }

      id = R.id.btnCropCancel;
      MaterialButton btnCropCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCropCancel == null) {
        break missingId;
      }

      id = R.id.cropFrame;
      View cropFrame = ViewBindings.findChildViewById(rootView, id);
      if (cropFrame == null) {
        break missingId;
      }

      id = R.id.ivCrop;
      // The result is cast to ZoomableImageView, so a different view class under this ID fails
      // with ClassCastException, not with the missing-view message.
      ZoomableImageView ivCrop = ViewBindings.findChildViewById(rootView, id);
      if (ivCrop == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws.
      return new ActivityImageCropBinding((FrameLayout) rootView, btnCropApply, btnCropCancel,
          cropFrame, ivCrop);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
