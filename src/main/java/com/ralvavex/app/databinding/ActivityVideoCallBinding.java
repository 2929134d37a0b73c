/*
 * Binds the video call layout, whose root is a FrameLayout, to twenty typed view fields. inflate
 * builds R.layout.activity_video_call, optionally adds it to a parent, and passes the root to
 * bind. bind finds each view by id in declaration order, stopping at the first one that is absent
 * and throwing with its resource name. Only when all twenty are found does it call the private
 * constructor, so every field of an instance refers to a live view under the same root.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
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
import com.google.android.material.card.MaterialCardView;

public final class ActivityVideoCallBinding implements ViewBinding {
  /**
   * The root is typed FrameLayout and read through getRoot. bind casts the incoming view to this
   * type, so another root class fails there.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The call buttons are MaterialCardView, not Button, so click listeners and visual state are set
   * on the card views.
   */
  @NonNull
  public final MaterialCardView btnAcceptCall;

  @NonNull
  public final MaterialCardView btnEndCall;

  @NonNull
  public final MaterialCardView btnFlipCamera;

  @NonNull
  public final MaterialCardView btnMute;

  @NonNull
  public final MaterialCardView btnRejectCall;

  @NonNull
  public final MaterialCardView btnSpeaker;

  @NonNull
  public final ImageView ivMuteIcon;

  @NonNull
  public final ImageView ivRemoteVideo;

  @NonNull
  public final ImageView ivSpeakerIcon;

  @NonNull
  public final LinearLayout layoutCallControls;

  @NonNull
  public final LinearLayout layoutIncomingButtons;

  @NonNull
  public final LinearLayout layoutTopBar;

  @NonNull
  public final MaterialCardView localPreviewBorder;

  /**
   * This field shares the FrameLayout type with the root but is found by its own id under the
   * root, so it is a different view from rootView.
   */
  @NonNull
  public final FrameLayout localPreviewContainer;

  /**
   * The local preview is a SurfaceView while the remote picture, ivRemoteVideo, is an ImageView,
   * so the two are drawn through different APIs.
   */
  @NonNull
  public final SurfaceView svLocalPreview;

  @NonNull
  public final TextView tvCallName;

  @NonNull
  public final TextView tvCallStatus;

  @NonNull
  public final TextView tvMuteLabel;

  @NonNull
  public final TextView tvNoVideoPlaceholder;

  @NonNull
  public final TextView tvSpeakerLabel;

  /**
   * Only bind calls this constructor, after all twenty lookups have returned non-null views. The
   * constructor itself stores the arguments without checking them.
   */
  private ActivityVideoCallBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView btnAcceptCall, @NonNull MaterialCardView btnEndCall,
      @NonNull MaterialCardView btnFlipCamera, @NonNull MaterialCardView btnMute,
      @NonNull MaterialCardView btnRejectCall, @NonNull MaterialCardView btnSpeaker,
      @NonNull ImageView ivMuteIcon, @NonNull ImageView ivRemoteVideo,
      @NonNull ImageView ivSpeakerIcon, @NonNull LinearLayout layoutCallControls,
      @NonNull LinearLayout layoutIncomingButtons, @NonNull LinearLayout layoutTopBar,
      @NonNull MaterialCardView localPreviewBorder, @NonNull FrameLayout localPreviewContainer,
      @NonNull SurfaceView svLocalPreview, @NonNull TextView tvCallName,
      @NonNull TextView tvCallStatus, @NonNull TextView tvMuteLabel,
      @NonNull TextView tvNoVideoPlaceholder, @NonNull TextView tvSpeakerLabel) {
    this.rootView = rootView;
    this.btnAcceptCall = btnAcceptCall;
    this.btnEndCall = btnEndCall;
    this.btnFlipCamera = btnFlipCamera;
    this.btnMute = btnMute;
    this.btnRejectCall = btnRejectCall;
    this.btnSpeaker = btnSpeaker;
    this.ivMuteIcon = ivMuteIcon;
    this.ivRemoteVideo = ivRemoteVideo;
    this.ivSpeakerIcon = ivSpeakerIcon;
    this.layoutCallControls = layoutCallControls;
    this.layoutIncomingButtons = layoutIncomingButtons;
    this.layoutTopBar = layoutTopBar;
    this.localPreviewBorder = localPreviewBorder;
    this.localPreviewContainer = localPreviewContainer;
    this.svLocalPreview = svLocalPreview;
    this.tvCallName = tvCallName;
    this.tvCallStatus = tvCallStatus;
    this.tvMuteLabel = tvMuteLabel;
    this.tvNoVideoPlaceholder = tvNoVideoPlaceholder;
    this.tvSpeakerLabel = tvSpeakerLabel;
  }

  /**
   * Returns the FrameLayout passed to bind.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root has no container layout parameters and is attached
   * nowhere.
   */
  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed with false so the inflater can build layout parameters for it while leaving
    // attachment to the explicit step below.
    View root = inflater.inflate(R.layout.activity_video_call, parent, false);
    // A true attachToParent with a null parent fails on this addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCallBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Example: if layoutTopBar is absent, id equals R.id.layoutTopBar at the break. The eight
    // lookups from localPreviewBorder to tvSpeakerLabel are skipped, along with the constructor
    // call.
    missingId: {
      id = R.id.btnAcceptCall;
      // The lookup's generic result is cast to the variable's type. A view with this id but a
      // different class throws ClassCastException instead of returning null.
      MaterialCardView btnAcceptCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAcceptCall == null) {
        break missingId;
      }

      id = R.id.btnEndCall;
      MaterialCardView btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.btnFlipCamera;
      MaterialCardView btnFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnFlipCamera == null) {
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

      id = R.id.ivMuteIcon;
      ImageView ivMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMuteIcon == null) {
        break missingId;
      }

      id = R.id.ivRemoteVideo;
      ImageView ivRemoteVideo = ViewBindings.findChildViewById(rootView, id);
      if (ivRemoteVideo == null) {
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

      id = R.id.layoutTopBar;
      LinearLayout layoutTopBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutTopBar == null) {
        break missingId;
      }

      // localPreviewBorder, like the buttons, is typed MaterialCardView, so a view with this id
      // must be a card or subclass.
      id = R.id.localPreviewBorder;
      MaterialCardView localPreviewBorder = ViewBindings.findChildViewById(rootView, id);
      if (localPreviewBorder == null) {
        break missingId;
      }

      id = R.id.localPreviewContainer;
      FrameLayout localPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (localPreviewContainer == null) {
        break missingId;
      }

      // A view with this id that is not a SurfaceView fails the cast on this assignment.
      id = R.id.svLocalPreview;
      SurfaceView svLocalPreview = ViewBindings.findChildViewById(rootView, id);
      if (svLocalPreview == null) {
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

      id = R.id.tvNoVideoPlaceholder;
      TextView tvNoVideoPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvNoVideoPlaceholder == null) {
        break missingId;
      }

      id = R.id.tvSpeakerLabel;
      TextView tvSpeakerLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeakerLabel == null) {
        break missingId;
      }

      // This runs only after all twenty views were found. The FrameLayout cast assumes rootView is
      // the layout's top element.
      return new ActivityVideoCallBinding((FrameLayout) rootView, btnAcceptCall, btnEndCall,
          btnFlipCamera, btnMute, btnRejectCall, btnSpeaker, ivMuteIcon, ivRemoteVideo,
          ivSpeakerIcon, layoutCallControls, layoutIncomingButtons, layoutTopBar,
          localPreviewBorder, localPreviewContainer, svLocalPreview, tvCallName, tvCallStatus,
          tvMuteLabel, tvNoVideoPlaceholder, tvSpeakerLabel);
    }
    // Reported as NullPointerException with the full resource name, e.g.
    // "com.ralvavex.app:id/tvSpeakerLabel", so the failure points at the layout rather than at
    // later use of a null field.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, means no caller can obtain a binding with any
    // field unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
