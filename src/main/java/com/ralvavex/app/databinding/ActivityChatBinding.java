/*
 * Binds the chat screen's layout to typed view references, so callers reach each required child
 * view through a final field instead of looking it up by id. Control runs one way: either inflate
 * overload reaches the three-argument inflate, which inflates activity_chat and hands the root to
 * bind. bind looks up every required view in a fixed order, and only when all are found does it
 * call the private constructor. All references are fixed once built, so an instance holds no
 * mutable state of its own. If any lookup fails, no binding is returned and an exception names the
 * first missing id.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.ralvavex.app.ui.chat.WaveformView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Holds one reference per required view of the chat layout, and every field is known non-null
 * because bind checks each lookup before construction.
 */
public final class ActivityChatBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the root view to
   * ConstraintLayout, so the layout's top element must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bannerDisconnected;

  @NonNull
  public final FloatingActionButton btnAttach;

  @NonNull
  public final ImageButton btnCall;

  @NonNull
  public final FloatingActionButton btnCamera;

  @NonNull
  public final ImageButton btnCancelRecording;

  @NonNull
  public final ImageButton btnCancelReply;

  @NonNull
  public final ImageButton btnChatSettings;

  @NonNull
  public final ImageButton btnClearDraft;

  @NonNull
  public final FloatingActionButton btnEmoji;

  @NonNull
  public final ImageButton btnPlayPendingRecording;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final ImageButton btnSearchClose;

  @NonNull
  public final ImageButton btnVideoCall;

  @NonNull
  public final FloatingActionButton btnVoiceOrSend;

  @NonNull
  public final HorizontalScrollView draftBar;

  @NonNull
  public final TextInputEditText etMessage;

  @NonNull
  public final EditText etSearchQuery;

  @NonNull
  public final FloatingActionButton fabScrollBottom;

  @NonNull
  public final LinearLayout inputBar;

  @NonNull
  public final ImageView ivChatImageBg;

  @NonNull
  public final ImageView ivDraftThumb;

  @NonNull
  public final ImageView ivToolbarAvatar;

  @NonNull
  public final LinearLayout recordingBar;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final SurfaceView svChatVideoBg;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final CardView toolbarAvatarCard;

  @NonNull
  public final TextView tvDraftFileName;

  @NonNull
  public final TextView tvFabUnreadBadge;

  @NonNull
  public final TextView tvRecordingHint;

  @NonNull
  public final TextView tvReplyLabel;

  @NonNull
  public final TextView tvReplyPreview;

  @NonNull
  public final TextView tvTypingIndicator;

  /**
   * Typed with the app's own WaveformView class, so the view under this id must be that class or a
   * subclass for the lookup's cast to succeed.
   */
  @NonNull
  public final WaveformView waveformPendingRecording;

  /**
   * Private so that bind is the only way to build an instance, which keeps the non-null guarantee
   * on every field.
   */
  private ActivityChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView bannerDisconnected, @NonNull FloatingActionButton btnAttach,
      @NonNull ImageButton btnCall, @NonNull FloatingActionButton btnCamera,
      @NonNull ImageButton btnCancelRecording, @NonNull ImageButton btnCancelReply,
      @NonNull ImageButton btnChatSettings, @NonNull ImageButton btnClearDraft,
      @NonNull FloatingActionButton btnEmoji, @NonNull ImageButton btnPlayPendingRecording,
      @NonNull ImageButton btnSearch, @NonNull ImageButton btnSearchClose,
      @NonNull ImageButton btnVideoCall, @NonNull FloatingActionButton btnVoiceOrSend,
      @NonNull HorizontalScrollView draftBar, @NonNull TextInputEditText etMessage,
      @NonNull EditText etSearchQuery, @NonNull FloatingActionButton fabScrollBottom,
      @NonNull LinearLayout inputBar, @NonNull ImageView ivChatImageBg,
      @NonNull ImageView ivDraftThumb, @NonNull ImageView ivToolbarAvatar,
      @NonNull LinearLayout recordingBar, @NonNull LinearLayout replyBar,
      @NonNull RecyclerView rvMessages, @NonNull LinearLayout searchBar,
      @NonNull SurfaceView svChatVideoBg, @NonNull Toolbar toolbar,
      @NonNull CardView toolbarAvatarCard, @NonNull TextView tvDraftFileName,
      @NonNull TextView tvFabUnreadBadge, @NonNull TextView tvRecordingHint,
      @NonNull TextView tvReplyLabel, @NonNull TextView tvReplyPreview,
      @NonNull TextView tvTypingIndicator, @NonNull WaveformView waveformPendingRecording) {
    // Parameters are assigned by position, and many share a type (several TextView, ImageButton
    // and FloatingActionButton), so a swapped argument in bind would compile and silently bind the
    // wrong view.
    this.rootView = rootView;
    this.bannerDisconnected = bannerDisconnected;
    this.btnAttach = btnAttach;
    this.btnCall = btnCall;
    this.btnCamera = btnCamera;
    this.btnCancelRecording = btnCancelRecording;
    this.btnCancelReply = btnCancelReply;
    this.btnChatSettings = btnChatSettings;
    this.btnClearDraft = btnClearDraft;
    this.btnEmoji = btnEmoji;
    this.btnPlayPendingRecording = btnPlayPendingRecording;
    this.btnSearch = btnSearch;
    this.btnSearchClose = btnSearchClose;
    this.btnVideoCall = btnVideoCall;
    this.btnVoiceOrSend = btnVoiceOrSend;
    this.draftBar = draftBar;
    this.etMessage = etMessage;
    this.etSearchQuery = etSearchQuery;
    this.fabScrollBottom = fabScrollBottom;
    this.inputBar = inputBar;
    this.ivChatImageBg = ivChatImageBg;
    this.ivDraftThumb = ivDraftThumb;
    this.ivToolbarAvatar = ivToolbarAvatar;
    this.recordingBar = recordingBar;
    this.replyBar = replyBar;
    this.rvMessages = rvMessages;
    this.searchBar = searchBar;
    this.svChatVideoBg = svChatVideoBg;
    this.toolbar = toolbar;
    this.toolbarAvatarCard = toolbarAvatarCard;
    this.tvDraftFileName = tvDraftFileName;
    this.tvFabUnreadBadge = tvFabUnreadBadge;
    this.tvRecordingHint = tvRecordingHint;
    this.tvReplyLabel = tvReplyLabel;
    this.tvReplyPreview = tvReplyPreview;
    this.tvTypingIndicator = tvTypingIndicator;
    this.waveformPendingRecording = waveformPendingRecording;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root view passed to bind, so an activity can hand this to setContentView
    // after inflating.
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_* attributes have no parent to resolve against
    // and are dropped by LayoutInflater; this suits an activity that sets the root as its content
    // view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching, because inflating with true
    // returns the parent rather than the layout root; the parent still supplies layout params for
    // the root.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // When attachToParent is true the caller must pass a non-null parent, since addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding is done on the root view itself, so bind receives the ConstraintLayout and not the
    // parent.
    return bind(root);
  }

  /**
   * Usable on a view inflated elsewhere, for example one from setContentView, as long as it is the
   * activity_chat root containing every required id.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named below.
    int id;
    // The labeled block lets any failed lookup jump straight past the constructor call; the
    // success path returns from inside the block, so the code after it runs only on failure.
    missingId: {
      id = R.id.bannerDisconnected;
      // findChildViewById searches the descendants of rootView; its generic result is cast to the
      // declared type, so a view with this id but another class throws ClassCastException here
      // instead of reaching the null check.
      TextView bannerDisconnected = ViewBindings.findChildViewById(rootView, id);
      if (bannerDisconnected == null) {
        break missingId;
      }

      // Lookups run in field order, so when several views are missing only the earliest one is
      // reported: if btnAttach and btnCall were both absent, id would hold R.id.btnAttach at the
      // break and btnCall would never be checked.
      id = R.id.btnAttach;
      FloatingActionButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnCall;
      ImageButton btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnCamera;
      FloatingActionButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnCancelRecording;
      ImageButton btnCancelRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRecording == null) {
        break missingId;
      }

      id = R.id.btnCancelReply;
      ImageButton btnCancelReply = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelReply == null) {
        break missingId;
      }

      id = R.id.btnChatSettings;
      ImageButton btnChatSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnChatSettings == null) {
        break missingId;
      }

      id = R.id.btnClearDraft;
      ImageButton btnClearDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDraft == null) {
        break missingId;
      }

      id = R.id.btnEmoji;
      FloatingActionButton btnEmoji = ViewBindings.findChildViewById(rootView, id);
      if (btnEmoji == null) {
        break missingId;
      }

      id = R.id.btnPlayPendingRecording;
      ImageButton btnPlayPendingRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPendingRecording == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnSearchClose;
      ImageButton btnSearchClose = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchClose == null) {
        break missingId;
      }

      id = R.id.btnVideoCall;
      ImageButton btnVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.btnVoiceOrSend;
      FloatingActionButton btnVoiceOrSend = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceOrSend == null) {
        break missingId;
      }

      id = R.id.draftBar;
      HorizontalScrollView draftBar = ViewBindings.findChildViewById(rootView, id);
      if (draftBar == null) {
        break missingId;
      }

      id = R.id.etMessage;
      // Declared as TextInputEditText, a subclass of EditText, so a plain EditText under this id
      // would fail the cast even though etSearchQuery accepts one.
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.etSearchQuery;
      EditText etSearchQuery = ViewBindings.findChildViewById(rootView, id);
      if (etSearchQuery == null) {
        break missingId;
      }

      id = R.id.fabScrollBottom;
      FloatingActionButton fabScrollBottom = ViewBindings.findChildViewById(rootView, id);
      if (fabScrollBottom == null) {
        break missingId;
      }

      id = R.id.inputBar;
      LinearLayout inputBar = ViewBindings.findChildViewById(rootView, id);
      if (inputBar == null) {
        break missingId;
      }

      id = R.id.ivChatImageBg;
      ImageView ivChatImageBg = ViewBindings.findChildViewById(rootView, id);
      if (ivChatImageBg == null) {
        break missingId;
      }

      id = R.id.ivDraftThumb;
      ImageView ivDraftThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivDraftThumb == null) {
        break missingId;
      }

      id = R.id.ivToolbarAvatar;
      ImageView ivToolbarAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivToolbarAvatar == null) {
        break missingId;
      }

      id = R.id.recordingBar;
      LinearLayout recordingBar = ViewBindings.findChildViewById(rootView, id);
      if (recordingBar == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.rvMessages;
      // The message list view is bound here, but no adapter or layout manager is set, so the
      // caller must attach both before it shows rows.
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.searchBar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.svChatVideoBg;
      // Only the SurfaceView reference is bound; its surface is created asynchronously after the
      // view is attached, so callers must not draw to it right after bind returns.
      SurfaceView svChatVideoBg = ViewBindings.findChildViewById(rootView, id);
      if (svChatVideoBg == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarAvatarCard;
      CardView toolbarAvatarCard = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAvatarCard == null) {
        break missingId;
      }

      id = R.id.tvDraftFileName;
      TextView tvDraftFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftFileName == null) {
        break missingId;
      }

      id = R.id.tvFabUnreadBadge;
      TextView tvFabUnreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvFabUnreadBadge == null) {
        break missingId;
      }

      id = R.id.tvRecordingHint;
      TextView tvRecordingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordingHint == null) {
        break missingId;
      }

      id = R.id.tvReplyLabel;
      TextView tvReplyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyLabel == null) {
        break missingId;
      }

      id = R.id.tvReplyPreview;
      TextView tvReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyPreview == null) {
        break missingId;
      }

      id = R.id.tvTypingIndicator;
      TextView tvTypingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvTypingIndicator == null) {
        break missingId;
      }

      id = R.id.waveformPendingRecording;
      // Last required lookup; reaching the constructor call below proves every one of the views
      // before it was found.
      WaveformView waveformPendingRecording = ViewBindings.findChildViewById(rootView, id);
      if (waveformPendingRecording == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order exactly, and the cast needs
      // the root of activity_chat to be a ConstraintLayout.
      return new ActivityChatBinding((ConstraintLayout) rootView, bannerDisconnected, btnAttach,
          btnCall, btnCamera, btnCancelRecording, btnCancelReply, btnChatSettings, btnClearDraft,
          btnEmoji, btnPlayPendingRecording, btnSearch, btnSearchClose, btnVideoCall,
          btnVoiceOrSend, draftBar, etMessage, etSearchQuery, fabScrollBottom, inputBar,
          ivChatImageBg, ivDraftThumb, ivToolbarAvatar, recordingBar, replyBar, rvMessages,
          searchBar, svChatVideoBg, toolbar, toolbarAvatarCard, tvDraftFileName, tvFabUnreadBadge,
          tvRecordingHint, tvReplyLabel, tvReplyPreview, tvTypingIndicator, waveformPendingRecording);
    }
    // id still holds the id of the lookup that returned null; getResourceName turns it into a
    // readable name in the form package:id/entry, for example ending in id/btnCall.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so callers never receive a partly bound object with null
    // fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
