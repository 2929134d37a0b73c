/*
 * Holds the views of the activity_call layout in sixteen typed final fields, so callers reach them
 * without looking them up by id each time. Callers get an instance from inflate, which builds the
 * layout and hands its root to bind, or from bind directly when the view tree already exists. bind
 * resolves every id before the constructor runs, so a returned binding never holds a null field.
 * getRoot gives back the top ConstraintLayout, for example to pass to setContentView or to a
 * parent.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.card.MaterialCardView;

public final class ActivityCallBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public view field below, this is set once by the constructor from a lookup in bind
   * that already rejected null.
   */
  @NonNull
  public final MaterialCardView btnAcceptCall;

  @NonNull
  public final ImageButton btnCallBack;

  @NonNull
  public final MaterialCardView btnEndCall;

  @NonNull
  public final MaterialCardView btnMute;

  @NonNull
  public final MaterialCardView btnRejectCall;

  @NonNull
  public final MaterialCardView btnSpeaker;

  @NonNull
  public final MaterialCardView cardAvatar;

  @NonNull
  public final ImageView ivMuteIcon;

  @NonNull
  public final ImageView ivSpeakerIcon;

  @NonNull
  public final LinearLayout layoutCallControls;

  @NonNull
  public final LinearLayout layoutIncomingButtons;

  @NonNull
  public final TextView tvAvatarInitial;

  @NonNull
  public final TextView tvCallName;

  @NonNull
  public final TextView tvCallStatus;

  @NonNull
  public final TextView tvMuteLabel;

  @NonNull
  public final TextView tvSpeakerLabel;

  /**
   * Private so instances come only through bind, where the null checks happen; the constructor
   * itself checks nothing and only stores its arguments.
   */
  private ActivityCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView btnAcceptCall, @NonNull ImageButton btnCallBack,
      @NonNull MaterialCardView btnEndCall, @NonNull MaterialCardView btnMute,
      @NonNull MaterialCardView btnRejectCall, @NonNull MaterialCardView btnSpeaker,
      @NonNull MaterialCardView cardAvatar, @NonNull ImageView ivMuteIcon,
      @NonNull ImageView ivSpeakerIcon, @NonNull LinearLayout layoutCallControls,
      @NonNull LinearLayout layoutIncomingButtons, @NonNull TextView tvAvatarInitial,
      @NonNull TextView tvCallName, @NonNull TextView tvCallStatus, @NonNull TextView tvMuteLabel,
      @NonNull TextView tvSpeakerLabel) {
    this.rootView = rootView;
    this.btnAcceptCall = btnAcceptCall;
    this.btnCallBack = btnCallBack;
    this.btnEndCall = btnEndCall;
    this.btnMute = btnMute;
    this.btnRejectCall = btnRejectCall;
    this.btnSpeaker = btnSpeaker;
    this.cardAvatar = cardAvatar;
    this.ivMuteIcon = ivMuteIcon;
    this.ivSpeakerIcon = ivSpeakerIcon;
    this.layoutCallControls = layoutCallControls;
    this.layoutIncomingButtons = layoutIncomingButtons;
    this.tvAvatarInitial = tvAvatarInitial;
    this.tvCallName = tvCallName;
    this.tvCallStatus = tvCallStatus;
    this.tvMuteLabel = tvMuteLabel;
    this.tvSpeakerLabel = tvSpeakerLabel;
  }

  /**
   * Returns the root view, typed as ConstraintLayout instead of the interface's plain View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree with no parent, so the inflater has no container to build layout params
   * for the root, and nothing is attached.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so the parent only shapes the root's layout params
    // here; the attach is done separately by addView.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end in bind, so a layout missing any required id fails here rather than
    // later at a field access.
    return bind(root);
  }

  /**
   * Throws instead of returning null, so a binding either has all its views or is never created.
   */
  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching, so when a null result breaks out of the block, id still
    // holds the id that failed. Lookups run in the order listed, so if several views are absent
    // only the first one is reported.
    missingId: {
      id = R.id.btnAcceptCall;
      // findChildViewById searches below rootView, not rootView itself; the result is assigned to
      // the declared type, so a view of a different class under this id throws ClassCastException
      // instead of breaking out.
      MaterialCardView btnAcceptCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptCall == null) {
        break missingId;
      }

      id = R.id.btnCallBack;
      ImageButton btnCallBack = ViewBindings.findChildViewById(rootView, id);
      if (btnCallBack == null) {
        break missingId;
      }

      id = R.id.btnEndCall;
      MaterialCardView btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.btnMute;
      MaterialCardView btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnRejectCall;
      MaterialCardView btnRejectCall = ViewBindings.findChildViewById(rootView, id);
      if (btnRejectCall == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      MaterialCardView btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.cardAvatar;
      MaterialCardView cardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardAvatar == null) {
        break missingId;
      }

      id = R.id.ivMuteIcon;
      ImageView ivMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteIcon == null) {
        break missingId;
      }

      id = R.id.ivSpeakerIcon;
      ImageView ivSpeakerIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeakerIcon == null) {
        break missingId;
      }

      id = R.id.layoutCallControls;
      LinearLayout layoutCallControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutCallControls == null) {
        break missingId;
      }

      id = R.id.layoutIncomingButtons;
      LinearLayout layoutIncomingButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutIncomingButtons == null) {
        break missingId;
      }

      id = R.id.tvAvatarInitial;
      TextView tvAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarInitial == null) {
        break missingId;
      }

      id = R.id.tvCallName;
      TextView tvCallName = ViewBindings.findChildViewById(rootView, id);
      if (tvCallName == null) {
        break missingId;
      }

      id = R.id.tvCallStatus;
      TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCallStatus == null) {
        break missingId;
      }

      id = R.id.tvMuteLabel;
      TextView tvMuteLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMuteLabel == null) {
        break missingId;
      }

      id = R.id.tvSpeakerLabel;
      TextView tvSpeakerLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeakerLabel == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeeded; the cast requires the root to be a
      // ConstraintLayout and throws ClassCastException otherwise.
      return new ActivityCallBinding((ConstraintLayout) rootView, btnAcceptCall, btnCallBack,
          btnEndCall, btnMute, btnRejectCall, btnSpeaker, cardAvatar, ivMuteIcon, ivSpeakerIcon,
          layoutCallControls, layoutIncomingButtons, tvAvatarInitial, tvCallName, tvCallStatus,
          tvMuteLabel, tvSpeakerLabel);
    }
    // Turns the numeric id into its full resource name, for example
    // com.ralvavex.app:id/btnCallBack if btnAcceptCall was found but btnCallBack was not.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix plus that name, so the failure names the missing view
    // instead of a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
