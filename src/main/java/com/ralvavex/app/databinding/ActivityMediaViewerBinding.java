/*
 * Holds typed references to the views of the media viewer layout. inflate builds the layout from
 * R.layout.activity_media_viewer and hands its root to bind. bind finds each of the thirteen
 * required views under that root and passes them, with the root, to the private constructor.
 * Because bind is the only caller of that constructor and throws when a view is absent, every
 * instance has all of its fields set. The instance holds no other state, and getRoot returns the
 * view that bind was given.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.ralvavex.app.ui.media.ZoomableFrameLayout;
import com.ralvavex.app.ui.media.ZoomableImageView;

public final class ActivityMediaViewerBinding implements ViewBinding {
  /**
   * This is the root of the inflated layout, exposed only through getRoot. bind casts the incoming
   * view to ConstraintLayout, so a root of any other type fails with ClassCastException before an
   * instance exists.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnDownloadMedia;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ZoomableImageView ivMediaViewer;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SeekBar seekVideo;

  @NonNull
  public final SeekBar seekVolume;

  @NonNull
  public final TextView tvSeekHint;

  @NonNull
  public final TextView tvVideoTime;

  @NonNull
  public final TextView tvViewerTitle;

  @NonNull
  public final LinearLayout videoControls;

  @NonNull
  public final ZoomableFrameLayout videoZoomContainer;

  @NonNull
  public final ProgressBar viewerProgress;

  @NonNull
  public final Toolbar viewerToolbar;

  /**
   * The constructor is private so that only bind creates instances, and only after every lookup
   * has returned a non-null view. It stores its arguments without checking them.
   */
  private ActivityMediaViewerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnDownloadMedia, @NonNull ImageButton btnPlayPause,
      @NonNull ZoomableImageView ivMediaViewer, @NonNull PlayerView playerView,
      @NonNull SeekBar seekVideo, @NonNull SeekBar seekVolume, @NonNull TextView tvSeekHint,
      @NonNull TextView tvVideoTime, @NonNull TextView tvViewerTitle,
      @NonNull LinearLayout videoControls, @NonNull ZoomableFrameLayout videoZoomContainer,
      @NonNull ProgressBar viewerProgress, @NonNull Toolbar viewerToolbar) {
    this.rootView = rootView;
    this.btnDownloadMedia = btnDownloadMedia;
    this.btnPlayPause = btnPlayPause;
    this.ivMediaViewer = ivMediaViewer;
    this.playerView = playerView;
    this.seekVideo = seekVideo;
    this.seekVolume = seekVolume;
    this.tvSeekHint = tvSeekHint;
    this.tvVideoTime = tvVideoTime;
    this.tvViewerTitle = tvViewerTitle;
    this.videoControls = videoControls;
    this.videoZoomContainer = videoZoomContainer;
    this.viewerProgress = viewerProgress;
    this.viewerToolbar = viewerToolbar;
  }

  /**
   * Returns the same object that was passed to bind, typed as ConstraintLayout to match the
   * layout's top element.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere.
   */
  @NonNull
  public static ActivityMediaViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMediaViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when parent is given. The inflater then uses parent only to build
    // fitting layout parameters, and attaching is left to the explicit step below.
    View root = inflater.inflate(R.layout.activity_media_viewer, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookup runs even after attaching, so a layout that lacks an id fails here rather than
    // leaving an attached root with no binding.
    return bind(root);
  }

  @NonNull
  public static ActivityMediaViewerBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // id is declared before the label so that it stays in scope after a break. Example: if
    // playerView is absent, id equals R.id.playerView. The nine lookups from seekVideo to
    // viewerToolbar and the return are then skipped, and control reaches the throw.
    missingId: {
      id = R.id.btnDownloadMedia;
      // The generic result is cast to the variable's type. A view that has this id but a different
      // class throws ClassCastException here instead of yielding null.
      ImageButton btnDownloadMedia = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadMedia == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.ivMediaViewer;
      ZoomableImageView ivMediaViewer = ViewBindings.findChildViewById(rootView, id);
      if (ivMediaViewer == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.seekVideo;
      SeekBar seekVideo = ViewBindings.findChildViewById(rootView, id);
      if (seekVideo == null) {
        break missingId;
      }

      id = R.id.seekVolume;
      SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVolume == null) {
        break missingId;
      }

      id = R.id.tvSeekHint;
      TextView tvSeekHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekHint == null) {
        break missingId;
      }

      id = R.id.tvVideoTime;
      TextView tvVideoTime = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTime == null) {
        break missingId;
      }

      id = R.id.tvViewerTitle;
      TextView tvViewerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvViewerTitle == null) {
        break missingId;
      }

      id = R.id.videoControls;
      LinearLayout videoControls = ViewBindings.findChildViewById(rootView, id);
      if (videoControls == null) {
        break missingId;
      }

      id = R.id.videoZoomContainer;
      ZoomableFrameLayout videoZoomContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoZoomContainer == null) {
        break missingId;
      }

      id = R.id.viewerProgress;
      ProgressBar viewerProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewerProgress == null) {
        break missingId;
      }

      id = R.id.viewerToolbar;
      Toolbar viewerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (viewerToolbar == null) {
        break missingId;
      }

      // This is reached only when all thirteen lookups succeeded.
      return new ActivityMediaViewerBinding((ConstraintLayout) rootView, btnDownloadMedia,
          btnPlayPause, ivMediaViewer, playerView, seekVideo, seekVolume, tvSeekHint, tvVideoTime,
          tvViewerTitle, videoControls, videoZoomContainer, viewerProgress, viewerToolbar);
    }
    // The full resource name, e.g. "com.ralvavex.app:id/seekVolume", makes the message point at
    // the exact id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is raised as NullPointerException rather than returned as null, so callers
    // never hold a binding with an absent field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
