/*
 * Binds the activity_camera_capture layout to seventeen typed final fields, with a FrameLayout as
 * its root. inflate builds the layout, optionally attaches it to a parent, and always finishes in
 * bind. bind looks up every required id under the root and either returns a complete binding or
 * throws, naming the first id it could not find. Callers then use the fields directly and getRoot
 * for the top-level view.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;

public final class ActivityCameraCaptureBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot; holds the view passed to bind after its cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * This and each public field below get a non-null view found by bind; btnModePhoto and
   * btnModeVideo are typed as TextView, since that is the type their lookups assign to.
   */
  @NonNull
  public final ImageButton btnCamClose;

  @NonNull
  public final ImageButton btnCamFlip;

  @NonNull
  public final ImageButton btnCamSettings;

  @NonNull
  public final TextView btnModePhoto;

  @NonNull
  public final TextView btnModeVideo;

  @NonNull
  public final ImageButton btnShutter;

  @NonNull
  public final LinearLayout camSettingsPanel;

  /**
   * A CameraX PreviewView, found by id like the other fields.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final LinearLayout rowCamFps;

  @NonNull
  public final LinearLayout rowCamIso;

  @NonNull
  public final LinearLayout rowCamRes;

  @NonNull
  public final LinearLayout rowCamWb;

  @NonNull
  public final SeekBar seekCamEv;

  @NonNull
  public final TextView tvCamCapsHint;

  @NonNull
  public final TextView tvCamEv;

  @NonNull
  public final TextView tvCamRecTimer;

  @NonNull
  public final TextView tvCamZoom;

  /**
   * The only constructor, private, so bind is the single way to build an instance; it stores its
   * arguments without checking them.
   */
  private ActivityCameraCaptureBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnCamClose, @NonNull ImageButton btnCamFlip,
      @NonNull ImageButton btnCamSettings, @NonNull TextView btnModePhoto,
      @NonNull TextView btnModeVideo, @NonNull ImageButton btnShutter,
      @NonNull LinearLayout camSettingsPanel, @NonNull PreviewView previewView,
      @NonNull LinearLayout rowCamFps, @NonNull LinearLayout rowCamIso,
      @NonNull LinearLayout rowCamRes, @NonNull LinearLayout rowCamWb, @NonNull SeekBar seekCamEv,
      @NonNull TextView tvCamCapsHint, @NonNull TextView tvCamEv, @NonNull TextView tvCamRecTimer,
      @NonNull TextView tvCamZoom) {
    this.rootView = rootView;
    this.btnCamClose = btnCamClose;
    this.btnCamFlip = btnCamFlip;
    this.btnCamSettings = btnCamSettings;
    this.btnModePhoto = btnModePhoto;
    this.btnModeVideo = btnModeVideo;
    this.btnShutter = btnShutter;
    this.camSettingsPanel = camSettingsPanel;
    this.previewView = previewView;
    this.rowCamFps = rowCamFps;
    this.rowCamIso = rowCamIso;
    this.rowCamRes = rowCamRes;
    this.rowCamWb = rowCamWb;
    this.seekCamEv = seekCamEv;
    this.tvCamCapsHint = tvCamCapsHint;
    this.tvCamEv = tvCamEv;
    this.tvCamRecTimer = tvCamRecTimer;
    this.tvCamZoom = tvCamZoom;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching.
   */
  @NonNull
  public static ActivityCameraCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches (false), even when attachToParent is true; parent, if given,
    // only supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_camera_capture, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the ids in a fixed order and gives up at the first missing one, so nothing is built
   * from a partial layout.
   */
  @NonNull
  public static ActivityCameraCaptureBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before every lookup; breaking out leaves it on the id that returned null,
    // which the code after the block reports.
    missingId: {
      id = R.id.btnCamClose;
      // Searches the views under rootView, not rootView itself; a view of another class under this
      // id throws ClassCastException at this assignment instead of breaking out.
      ImageButton btnCamClose = ViewBindings.findChildViewById(rootView, id);
      if (btnCamClose == null) {
        break missingId;
      }

      id = R.id.btnCamFlip;
      ImageButton btnCamFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnCamFlip == null) {
        break missingId;
      }

      id = R.id.btnCamSettings;
      ImageButton btnCamSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCamSettings == null) {
        break missingId;
      }

      id = R.id.btnModePhoto;
      TextView btnModePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnModePhoto == null) {
        break missingId;
      }

      id = R.id.btnModeVideo;
      TextView btnModeVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnModeVideo == null) {
        break missingId;
      }

      id = R.id.btnShutter;
      ImageButton btnShutter = ViewBindings.findChildViewById(rootView, id);
      if (btnShutter == null) {
        break missingId;
      }

      id = R.id.camSettingsPanel;
      LinearLayout camSettingsPanel = ViewBindings.findChildViewById(rootView, id);
      if (camSettingsPanel == null) {
        break missingId;
      }

      id = R.id.previewView;
      // Found in the same way as the plain widgets; a missing PreviewView fails bind like any
      // other absent view.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.rowCamFps;
      LinearLayout rowCamFps = ViewBindings.findChildViewById(rootView, id);
      if (rowCamFps == null) {
        break missingId;
      }

      id = R.id.rowCamIso;
      LinearLayout rowCamIso = ViewBindings.findChildViewById(rootView, id);
      if (rowCamIso == null) {
        break missingId;
      }

      id = R.id.rowCamRes;
      LinearLayout rowCamRes = ViewBindings.findChildViewById(rootView, id);
      if (rowCamRes == null) {
        break missingId;
      }

      id = R.id.rowCamWb;
      LinearLayout rowCamWb = ViewBindings.findChildViewById(rootView, id);
      if (rowCamWb == null) {
        break missingId;
      }

      id = R.id.seekCamEv;
      SeekBar seekCamEv = ViewBindings.findChildViewById(rootView, id);
      if (seekCamEv == null) {
        break missingId;
      }

      id = R.id.tvCamCapsHint;
      TextView tvCamCapsHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCamCapsHint == null) {
        break missingId;
      }

      id = R.id.tvCamEv;
      TextView tvCamEv = ViewBindings.findChildViewById(rootView, id);
      if (tvCamEv == null) {
        break missingId;
      }

      id = R.id.tvCamRecTimer;
      TextView tvCamRecTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvCamRecTimer == null) {
        break missingId;
      }

      id = R.id.tvCamZoom;
      TextView tvCamZoom = ViewBindings.findChildViewById(rootView, id);
      if (tvCamZoom == null) {
        break missingId;
      }

      // Runs only when all seventeen views were found; the cast requires the root to be a
      // FrameLayout.
      return new ActivityCameraCaptureBinding((FrameLayout) rootView, btnCamClose, btnCamFlip,
          btnCamSettings, btnModePhoto, btnModeVideo, btnShutter, camSettingsPanel, previewView,
          rowCamFps, rowCamIso, rowCamRes, rowCamWb, seekCamEv, tvCamCapsHint, tvCamEv,
          tvCamRecTimer, tvCamZoom);
    }
    // If, say, every view but tvCamZoom was found, id is R.id.tvCamZoom here and getResourceName
    // gives com.ralvavex.app:id/tvCamZoom.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException carrying the resource name, so the failure shows which
    // view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
