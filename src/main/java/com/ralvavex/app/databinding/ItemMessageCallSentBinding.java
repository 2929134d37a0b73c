/*
 * Binds the seven views of the item_message_call_sent layout, whose root is a LinearLayout. It
 * holds the same call views as the received call binding, plus tvDeliveryStatus, which bind also
 * requires. The inflate overloads hand the new tree to bind. bind looks up every id in order and
 * constructs the binding only when none is missing.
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

public final class ItemMessageCallSentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCallBack;

  @NonNull
  public final LinearLayout bubbleCall;

  @NonNull
  public final ImageView ivCallIcon;

  @NonNull
  public final TextView tvCallDuration;

  @NonNull
  public final TextView tvCallLabel;

  @NonNull
  public final TextView tvDeliveryStatus;

  @NonNull
  public final TextView tvTimestamp;

  /**
   * A private constructor whose only caller is bind, which supplies seven views it has confirmed
   * are present.
   */
  private ItemMessageCallSentBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCallBack, @NonNull LinearLayout bubbleCall,
      @NonNull ImageView ivCallIcon, @NonNull TextView tvCallDuration,
      @NonNull TextView tvCallLabel, @NonNull TextView tvDeliveryStatus,
      @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.btnCallBack = btnCallBack;
    this.bubbleCall = bubbleCall;
    this.ivCallIcon = ivCallIcon;
    this.tvCallDuration = tvCallDuration;
    this.tvCallLabel = tvCallLabel;
    this.tvDeliveryStatus = tvDeliveryStatus;
    this.tvTimestamp = tvTimestamp;
  }

  /**
   * The same root that was cast to LinearLayout in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageCallSentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageCallSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false. Adding to parent is the explicit step below, and it requires
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_message_call_sent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any layout lacking a required id makes this call throw, so callers of inflate see the same
    // failure as callers of bind.
    return bind(root);
  }

  @NonNull
  public static ItemMessageCallSentBinding bind(@NonNull View rootView) {
    // Always holds the id of the last lookup attempted, which is the missing one if the block is
    // left by a break.
    int id;
    // Seven lookups run in a fixed order, and the first null breaks out. A layout with every view
    // except tvTimestamp would pass six checks and fail on the seventh, naming tvTimestamp.
    missingId: {
      id = R.id.btnCallBack;
      MaterialButton btnCallBack = ViewBindings.findChildViewById(rootView, id);
      if (btnCallBack == null) {
        break missingId;
      }

      id = R.id.bubbleCall;
      LinearLayout bubbleCall = ViewBindings.findChildViewById(rootView, id);
      if (bubbleCall == null) {
        break missingId;
      }

      id = R.id.ivCallIcon;
      ImageView ivCallIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCallIcon == null) {
        break missingId;
      }

      id = R.id.tvCallDuration;
      TextView tvCallDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvCallDuration == null) {
        break missingId;
      }

      id = R.id.tvCallLabel;
      TextView tvCallLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCallLabel == null) {
        break missingId;
      }

      id = R.id.tvDeliveryStatus;
      TextView tvDeliveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeliveryStatus == null) {
        break missingId;
      }

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // Reached only when all views are present; a root that is not a LinearLayout fails here with
      // ClassCastException.
      return new ItemMessageCallSentBinding((LinearLayout) rootView, btnCallBack, bubbleCall,
          ivCallIcon, tvCallDuration, tvCallLabel, tvDeliveryStatus, tvTimestamp);
    }
    // getResourceName gives the readable name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
