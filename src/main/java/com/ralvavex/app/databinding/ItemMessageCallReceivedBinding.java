/*
 * Binds the six views of the item_message_call_received layout, including a MaterialButton
 * btnCallBack and an ImageView ivCallIcon, under a LinearLayout root. Views come in through
 * inflate or bind. The inflate overloads build the tree and hand it to bind, which checks each
 * required id before constructing the binding. There is no tvDeliveryStatus here, unlike the sent
 * call binding below.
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

public final class ItemMessageCallReceivedBinding implements ViewBinding {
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
  public final TextView tvTimestamp;

  /**
   * Called only from bind, which passes views it has already found, so no field is ever null.
   */
  private ItemMessageCallReceivedBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCallBack, @NonNull LinearLayout bubbleCall,
      @NonNull ImageView ivCallIcon, @NonNull TextView tvCallDuration,
      @NonNull TextView tvCallLabel, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.btnCallBack = btnCallBack;
    this.bubbleCall = bubbleCall;
    this.ivCallIcon = ivCallIcon;
    this.tvCallDuration = tvCallDuration;
    this.tvCallLabel = tvCallLabel;
    this.tvTimestamp = tvTimestamp;
  }

  /**
   * Returns the root typed as LinearLayout, the same object that bind cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageCallReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // A shortcut for inflating without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageCallReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view; when parent is non-null it only supplies layout
    // params, and the optional attach happens next.
    View root = inflater.inflate(R.layout.item_message_call_received, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageCallReceivedBinding bind(@NonNull View rootView) {
    // The id of the current lookup, kept outside the block so the error path can report it.
    int id;
    // Lookups run in a fixed order, and any null breaks out. For instance, if ivCallIcon is
    // missing, id is R.id.ivCallIcon at the break, and the later views are never looked up.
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

      id = R.id.tvTimestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // Runs only after all six views were found; the cast throws ClassCastException for a
      // non-LinearLayout root.
      return new ItemMessageCallReceivedBinding((LinearLayout) rootView, btnCallBack, bubbleCall,
          ivCallIcon, tvCallDuration, tvCallLabel, tvTimestamp);
    }
    // Reports the missing view by its resource name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
