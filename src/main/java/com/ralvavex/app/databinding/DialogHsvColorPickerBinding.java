/*
 * Binds the views of the dialog_hsv_color_picker layout under a LinearLayout root: an
 * HsvWheelView, a SeekBar, a TextView and a plain View. inflate builds the tree and hands its root
 * to bind. bind looks up the four ids in field order and either throws naming the first missing
 * one or passes all of them to the private constructor.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.ralvavex.app.ui.common.HsvWheelView;

/**
 * A view binding for the {@code dialog_hsv_color_picker} layout.
 */
public final class DialogHsvColorPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * HsvWheelView is the app's own view class; the layout must declare that class, or a subclass,
   * for this id, otherwise the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final HsvWheelView hsvWheel;

  @NonNull
  public final SeekBar sbBrightness;

  @NonNull
  public final TextView tvHexValue;

  /**
   * Typed only as View, so any view class with this id satisfies the lookup.
   */
  @NonNull
  public final View viewColorPreview;

  private DialogHsvColorPickerBinding(@NonNull LinearLayout rootView,
      @NonNull HsvWheelView hsvWheel, @NonNull SeekBar sbBrightness, @NonNull TextView tvHexValue,
      @NonNull View viewColorPreview) {
    this.rootView = rootView;
    this.hsvWheel = hsvWheel;
    this.sbBrightness = sbBrightness;
    this.tvHexValue = tvHexValue;
    this.viewColorPreview = viewColorPreview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHsvColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHsvColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // root is the layout's LinearLayout, not the parent, because attachToRoot is false; bind
    // depends on that for its cast.
    View root = inflater.inflate(R.layout.dialog_hsv_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHsvColorPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.hsvWheel;
      HsvWheelView hsvWheel = ViewBindings.findChildViewById(rootView, id);
      if (hsvWheel == null) {
        break missingId;
      }

      id = R.id.sbBrightness;
      SeekBar sbBrightness = ViewBindings.findChildViewById(rootView, id);
      if (sbBrightness == null) {
        break missingId;
      }

      id = R.id.tvHexValue;
      TextView tvHexValue = ViewBindings.findChildViewById(rootView, id);
      if (tvHexValue == null) {
        break missingId;
      }

      id = R.id.viewColorPreview;
      View viewColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (viewColorPreview == null) {
        break missingId;
      }

      return new DialogHsvColorPickerBinding((LinearLayout) rootView, hsvWheel, sbBrightness,
          tvHexValue, viewColorPreview);
    }
    // id is the one assigned just before the failed lookup, e.g. R.id.tvHexValue if that TextView
    // is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
