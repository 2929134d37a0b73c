/*
 * Turns the chat-head overlay layout resource into a view tree and keeps typed, final references
 * to its root and to each named child, so callers avoid repeated ID lookups. Control runs from
 * either inflate overload through LayoutInflater, optionally onto a parent, and then into bind.
 * bind finds each child by its ID, checks that it is present, casts the root to OverlayRootLayout
 * and passes everything to the private constructor. The first child that cannot be found stops
 * binding with a NullPointerException naming its resource ID, so an instance exists only when all
 * views were found.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.ralvavex.app.ui.chat.WaveformView;
import com.ralvavex.app.ui.chathead.OverlayRootLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the references for one view tree. Instances come only from bind, called directly or
 * through inflate, because the constructor is private. Every field is final and non-null once
 * built, so callers can read them without checks for as long as they keep the binding.
 */
public final class LayoutChatHeadOverlayBinding implements ViewBinding {
  /**
   * Top of the inflated tree, returned by getRoot. It is typed as OverlayRootLayout because bind
   * casts the view it is given to that class, and that cast fails with ClassCastException for any
   * other root.
   */
  @NonNull
  private final OverlayRootLayout rootView;

  /**
   * bind fills each public field below from the child whose ID has the same name, and it enforces
   * the declared type there. A view of another class fails with ClassCastException while binding,
   * before any field can be read.
   */
  @NonNull
  public final ImageButton btnOverlayAttach;

  @NonNull
  public final ImageButton btnOverlayCall;

  @NonNull
  public final ImageButton btnOverlayCamera;

  @NonNull
  public final ImageButton btnOverlayCancelRecording;

  @NonNull
  public final ImageButton btnOverlayCancelReply;

  @NonNull
  public final ImageButton btnOverlayClearDraft;

  @NonNull
  public final ImageButton btnOverlayClose;

  @NonNull
  public final ImageButton btnOverlayEmoji;

  @NonNull
  public final ImageButton btnOverlayExpand;

  /**
   * Declared as MaterialButton, while every other btn field is an ImageButton, so the layout must
   * keep a MaterialButton or a subclass under this ID.
   */
  @NonNull
  public final MaterialButton btnOverlayPickFile;

  @NonNull
  public final ImageButton btnOverlayPlayPendingRecording;

  @NonNull
  public final ImageButton btnOverlaySearch;

  @NonNull
  public final ImageButton btnOverlaySearchClose;

  @NonNull
  public final ImageButton btnOverlaySend;

  @NonNull
  public final ImageButton btnOverlaySettings;

  @NonNull
  public final ImageButton btnOverlayVideoCall;

  @NonNull
  public final EditText etOverlayInput;

  @NonNull
  public final EditText etOverlaySearch;

  @NonNull
  public final FloatingActionButton fabOverlayScrollBottom;

  @NonNull
  public final ImageView ivOverlayAvatar;

  @NonNull
  public final ImageView ivOverlayChatImageBg;

  @NonNull
  public final ImageView ivOverlayDraftThumb;

  @NonNull
  public final LinearLayout overlayDraftBar;

  @NonNull
  public final LinearLayout overlayEmojiGrid;

  @NonNull
  public final LinearLayout overlayFileDrawer;

  @NonNull
  public final TabLayout overlayFileTabs;

  @NonNull
  public final RecyclerView overlayFilesRecycler;

  @NonNull
  public final LinearLayout overlayHeader;

  @NonNull
  public final LinearLayout overlayInputBar;

  @NonNull
  public final LinearLayout overlayRecordingBar;

  @NonNull
  public final RecyclerView overlayRecycler;

  @NonNull
  public final LinearLayout overlayReplyBar;

  @NonNull
  public final LinearLayout overlaySearchBar;

  @NonNull
  public final LinearLayout overlayStackSwitcher;

  @NonNull
  public final HorizontalScrollView overlayStackSwitcherScroll;

  @NonNull
  public final SurfaceView svOverlayChatVideoBg;

  @NonNull
  public final TextView tvOverlayDraftFileName;

  @NonNull
  public final TextView tvOverlayFabBadge;

  @NonNull
  public final TextView tvOverlayName;

  @NonNull
  public final TextView tvOverlayNoFiles;

  @NonNull
  public final TextView tvOverlayRecordingHint;

  @NonNull
  public final TextView tvOverlayReplyLabel;

  @NonNull
  public final TextView tvOverlayReplyPreview;

  @NonNull
  public final TextView tvOverlaySnackbar;

  @NonNull
  public final TextureView vvOverlayAvatar;

  /**
   * Typed as the app's own WaveformView, so the layout must use that class under this ID for the
   * cast in bind to succeed.
   */
  @NonNull
  public final WaveformView waveformOverlayPending;

  /**
   * Only bind calls this, after every argument has been found and null-checked, so it stores the
   * references without further checks. The parameters are positional and many share a type, so the
   * call in bind must list them in exactly this order. Swapping two ImageButtons would still
   * compile and would wire each field to the other's view.
   */
  private LayoutChatHeadOverlayBinding(@NonNull OverlayRootLayout rootView,
      @NonNull ImageButton btnOverlayAttach, @NonNull ImageButton btnOverlayCall,
      @NonNull ImageButton btnOverlayCamera, @NonNull ImageButton btnOverlayCancelRecording,
      @NonNull ImageButton btnOverlayCancelReply, @NonNull ImageButton btnOverlayClearDraft,
      @NonNull ImageButton btnOverlayClose, @NonNull ImageButton btnOverlayEmoji,
      @NonNull ImageButton btnOverlayExpand, @NonNull MaterialButton btnOverlayPickFile,
      @NonNull ImageButton btnOverlayPlayPendingRecording, @NonNull ImageButton btnOverlaySearch,
      @NonNull ImageButton btnOverlaySearchClose, @NonNull ImageButton btnOverlaySend,
      @NonNull ImageButton btnOverlaySettings, @NonNull ImageButton btnOverlayVideoCall,
      @NonNull EditText etOverlayInput, @NonNull EditText etOverlaySearch,
      @NonNull FloatingActionButton fabOverlayScrollBottom, @NonNull ImageView ivOverlayAvatar,
      @NonNull ImageView ivOverlayChatImageBg, @NonNull ImageView ivOverlayDraftThumb,
      @NonNull LinearLayout overlayDraftBar, @NonNull LinearLayout overlayEmojiGrid,
      @NonNull LinearLayout overlayFileDrawer, @NonNull TabLayout overlayFileTabs,
      @NonNull RecyclerView overlayFilesRecycler, @NonNull LinearLayout overlayHeader,
      @NonNull LinearLayout overlayInputBar, @NonNull LinearLayout overlayRecordingBar,
      @NonNull RecyclerView overlayRecycler, @NonNull LinearLayout overlayReplyBar,
      @NonNull LinearLayout overlaySearchBar, @NonNull LinearLayout overlayStackSwitcher,
      @NonNull HorizontalScrollView overlayStackSwitcherScroll,
      @NonNull SurfaceView svOverlayChatVideoBg, @NonNull TextView tvOverlayDraftFileName,
      @NonNull TextView tvOverlayFabBadge, @NonNull TextView tvOverlayName,
      @NonNull TextView tvOverlayNoFiles, @NonNull TextView tvOverlayRecordingHint,
      @NonNull TextView tvOverlayReplyLabel, @NonNull TextView tvOverlayReplyPreview,
      @NonNull TextView tvOverlaySnackbar, @NonNull TextureView vvOverlayAvatar,
      @NonNull WaveformView waveformOverlayPending) {
    this.rootView = rootView;
    this.btnOverlayAttach = btnOverlayAttach;
    this.btnOverlayCall = btnOverlayCall;
    this.btnOverlayCamera = btnOverlayCamera;
    this.btnOverlayCancelRecording = btnOverlayCancelRecording;
    this.btnOverlayCancelReply = btnOverlayCancelReply;
    this.btnOverlayClearDraft = btnOverlayClearDraft;
    this.btnOverlayClose = btnOverlayClose;
    this.btnOverlayEmoji = btnOverlayEmoji;
    this.btnOverlayExpand = btnOverlayExpand;
    this.btnOverlayPickFile = btnOverlayPickFile;
    this.btnOverlayPlayPendingRecording = btnOverlayPlayPendingRecording;
    this.btnOverlaySearch = btnOverlaySearch;
    this.btnOverlaySearchClose = btnOverlaySearchClose;
    this.btnOverlaySend = btnOverlaySend;
    this.btnOverlaySettings = btnOverlaySettings;
    this.btnOverlayVideoCall = btnOverlayVideoCall;
    this.etOverlayInput = etOverlayInput;
    this.etOverlaySearch = etOverlaySearch;
    this.fabOverlayScrollBottom = fabOverlayScrollBottom;
    this.ivOverlayAvatar = ivOverlayAvatar;
    this.ivOverlayChatImageBg = ivOverlayChatImageBg;
    this.ivOverlayDraftThumb = ivOverlayDraftThumb;
    this.overlayDraftBar = overlayDraftBar;
    this.overlayEmojiGrid = overlayEmojiGrid;
    this.overlayFileDrawer = overlayFileDrawer;
    this.overlayFileTabs = overlayFileTabs;
    this.overlayFilesRecycler = overlayFilesRecycler;
    this.overlayHeader = overlayHeader;
    this.overlayInputBar = overlayInputBar;
    this.overlayRecordingBar = overlayRecordingBar;
    this.overlayRecycler = overlayRecycler;
    this.overlayReplyBar = overlayReplyBar;
    this.overlaySearchBar = overlaySearchBar;
    this.overlayStackSwitcher = overlayStackSwitcher;
    this.overlayStackSwitcherScroll = overlayStackSwitcherScroll;
    this.svOverlayChatVideoBg = svOverlayChatVideoBg;
    this.tvOverlayDraftFileName = tvOverlayDraftFileName;
    this.tvOverlayFabBadge = tvOverlayFabBadge;
    this.tvOverlayName = tvOverlayName;
    this.tvOverlayNoFiles = tvOverlayNoFiles;
    this.tvOverlayRecordingHint = tvOverlayRecordingHint;
    this.tvOverlayReplyLabel = tvOverlayReplyLabel;
    this.tvOverlayReplyPreview = tvOverlayReplyPreview;
    this.tvOverlaySnackbar = tvOverlaySnackbar;
    this.vvOverlayAvatar = vvOverlayAvatar;
    this.waveformOverlayPending = waveformOverlayPending;
  }

  /**
   * Narrows ViewBinding's View return type to OverlayRootLayout, so callers get the root class
   * without casting. It returns the same object that was passed to bind.
   */
  @Override
  @NonNull
  public OverlayRootLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is not attached and gets no LayoutParams from a
   * parent. Its layout_ attributes from the XML are therefore not applied, and the caller must
   * supply params when adding the root somewhere.
   */
  @NonNull
  public static LayoutChatHeadOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is non-null, the inflater uses it to build LayoutParams from the root's XML
   * attributes, even though attachment is deferred. Passing attachToParent true requires a
   * non-null parent, because parent.addView is called directly.
   */
  @NonNull
  public static LayoutChatHeadOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the return value is the layout's own root view
    // rather than the parent, and that root is what bind must receive.
    View root = inflater.inflate(R.layout.layout_chat_head_overlay, parent, false);
    // Attachment happens before bind, so if a required child is missing, the exception is thrown
    // after the root has already been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every child in field order within rootView's subtree and stops at the first one
   * missing. rootView must be an OverlayRootLayout. That cast happens only after every child is
   * found, so a wrong root with all children present fails at the return rather than earlier.
   */
  @NonNull
  public static LayoutChatHeadOverlayBinding bind(@NonNull View rootView) {
    // Any required view that is not found breaks out to the exception below with its ID.
    int id;
    // The only normal exit from the labeled block is the return at its end. Each break leaves the
    // block with id still holding the ID that was just looked up, and the code after the block
    // turns it into the error message.
    missingId: {
      // id is reassigned before each lookup, so it always names the view being searched. Example:
      // if btnOverlayAttach is found but btnOverlayCall is not, id holds R.id.btnOverlayCall at
      // the break, and the message ends with id/btnOverlayCall.
      id = R.id.btnOverlayAttach;
      // findChildViewById looks among rootView's descendants. Its generic result is cast to the
      // local's type on assignment, so a view of the wrong class throws ClassCastException here
      // instead of reaching the missing-view path.
      ImageButton btnOverlayAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayAttach == null) {
        break missingId;
      }

      id = R.id.btnOverlayCall;
      ImageButton btnOverlayCall = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayCall == null) {
        break missingId;
      }

      id = R.id.btnOverlayCamera;
      ImageButton btnOverlayCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayCamera == null) {
        break missingId;
      }

      id = R.id.btnOverlayCancelRecording;
      ImageButton btnOverlayCancelRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayCancelRecording == null) {
        break missingId;
      }

      id = R.id.btnOverlayCancelReply;
      ImageButton btnOverlayCancelReply = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayCancelReply == null) {
        break missingId;
      }

      id = R.id.btnOverlayClearDraft;
      ImageButton btnOverlayClearDraft = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayClearDraft == null) {
        break missingId;
      }

      id = R.id.btnOverlayClose;
      ImageButton btnOverlayClose = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayClose == null) {
        break missingId;
      }

      id = R.id.btnOverlayEmoji;
      ImageButton btnOverlayEmoji = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayEmoji == null) {
        break missingId;
      }

      id = R.id.btnOverlayExpand;
      ImageButton btnOverlayExpand = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayExpand == null) {
        break missingId;
      }

      id = R.id.btnOverlayPickFile;
      // Requires a MaterialButton, unlike the ImageButton lookups around it. An ImageButton placed
      // under this ID would fail the cast.
      MaterialButton btnOverlayPickFile = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayPickFile == null) {
        break missingId;
      }

      id = R.id.btnOverlayPlayPendingRecording;
      ImageButton btnOverlayPlayPendingRecording = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayPlayPendingRecording == null) {
        break missingId;
      }

      id = R.id.btnOverlaySearch;
      ImageButton btnOverlaySearch = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlaySearch == null) {
        break missingId;
      }

      id = R.id.btnOverlaySearchClose;
      ImageButton btnOverlaySearchClose = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlaySearchClose == null) {
        break missingId;
      }

      id = R.id.btnOverlaySend;
      ImageButton btnOverlaySend = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlaySend == null) {
        break missingId;
      }

      id = R.id.btnOverlaySettings;
      ImageButton btnOverlaySettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlaySettings == null) {
        break missingId;
      }

      id = R.id.btnOverlayVideoCall;
      ImageButton btnOverlayVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (btnOverlayVideoCall == null) {
        break missingId;
      }

      id = R.id.etOverlayInput;
      EditText etOverlayInput = ViewBindings.findChildViewById(rootView, id);
      if (etOverlayInput == null) {
        break missingId;
      }

      id = R.id.etOverlaySearch;
      EditText etOverlaySearch = ViewBindings.findChildViewById(rootView, id);
      if (etOverlaySearch == null) {
        break missingId;
      }

      id = R.id.fabOverlayScrollBottom;
      // The layout's view under this ID must be a FloatingActionButton or a subclass, or the
      // assignment throws.
      FloatingActionButton fabOverlayScrollBottom = ViewBindings.findChildViewById(rootView, id);
      if (fabOverlayScrollBottom == null) {
        break missingId;
      }

      id = R.id.ivOverlayAvatar;
      ImageView ivOverlayAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivOverlayAvatar == null) {
        break missingId;
      }

      id = R.id.ivOverlayChatImageBg;
      ImageView ivOverlayChatImageBg = ViewBindings.findChildViewById(rootView, id);
      if (ivOverlayChatImageBg == null) {
        break missingId;
      }

      id = R.id.ivOverlayDraftThumb;
      ImageView ivOverlayDraftThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivOverlayDraftThumb == null) {
        break missingId;
      }

      id = R.id.overlayDraftBar;
      LinearLayout overlayDraftBar = ViewBindings.findChildViewById(rootView, id);
      if (overlayDraftBar == null) {
        break missingId;
      }

      id = R.id.overlayEmojiGrid;
      LinearLayout overlayEmojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (overlayEmojiGrid == null) {
        break missingId;
      }

      id = R.id.overlayFileDrawer;
      LinearLayout overlayFileDrawer = ViewBindings.findChildViewById(rootView, id);
      if (overlayFileDrawer == null) {
        break missingId;
      }

      id = R.id.overlayFileTabs;
      // This TabLayout lookup and the RecyclerView lookup below are typed too, so the views under
      // these IDs must be those classes or their subclasses.
      TabLayout overlayFileTabs = ViewBindings.findChildViewById(rootView, id);
      if (overlayFileTabs == null) {
        break missingId;
      }

      id = R.id.overlayFilesRecycler;
      RecyclerView overlayFilesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (overlayFilesRecycler == null) {
        break missingId;
      }

      id = R.id.overlayHeader;
      LinearLayout overlayHeader = ViewBindings.findChildViewById(rootView, id);
      if (overlayHeader == null) {
        break missingId;
      }

      id = R.id.overlayInputBar;
      LinearLayout overlayInputBar = ViewBindings.findChildViewById(rootView, id);
      if (overlayInputBar == null) {
        break missingId;
      }

      id = R.id.overlayRecordingBar;
      LinearLayout overlayRecordingBar = ViewBindings.findChildViewById(rootView, id);
      if (overlayRecordingBar == null) {
        break missingId;
      }

      id = R.id.overlayRecycler;
      RecyclerView overlayRecycler = ViewBindings.findChildViewById(rootView, id);
      if (overlayRecycler == null) {
        break missingId;
      }

      id = R.id.overlayReplyBar;
      LinearLayout overlayReplyBar = ViewBindings.findChildViewById(rootView, id);
      if (overlayReplyBar == null) {
        break missingId;
      }

      id = R.id.overlaySearchBar;
      LinearLayout overlaySearchBar = ViewBindings.findChildViewById(rootView, id);
      if (overlaySearchBar == null) {
        break missingId;
      }

      id = R.id.overlayStackSwitcher;
      LinearLayout overlayStackSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (overlayStackSwitcher == null) {
        break missingId;
      }

      id = R.id.overlayStackSwitcherScroll;
      // A HorizontalScrollView is expected here, separate from overlayStackSwitcher. Both IDs must
      // be present even though they are looked up independently.
      HorizontalScrollView overlayStackSwitcherScroll = ViewBindings.findChildViewById(rootView, id);
      if (overlayStackSwitcherScroll == null) {
        break missingId;
      }

      id = R.id.svOverlayChatVideoBg;
      // This SurfaceView lookup and the TextureView lookup further down are separate. Each ID must
      // resolve to a view in that class's hierarchy.
      SurfaceView svOverlayChatVideoBg = ViewBindings.findChildViewById(rootView, id);
      if (svOverlayChatVideoBg == null) {
        break missingId;
      }

      id = R.id.tvOverlayDraftFileName;
      TextView tvOverlayDraftFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayDraftFileName == null) {
        break missingId;
      }

      id = R.id.tvOverlayFabBadge;
      TextView tvOverlayFabBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayFabBadge == null) {
        break missingId;
      }

      id = R.id.tvOverlayName;
      TextView tvOverlayName = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayName == null) {
        break missingId;
      }

      id = R.id.tvOverlayNoFiles;
      TextView tvOverlayNoFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayNoFiles == null) {
        break missingId;
      }

      id = R.id.tvOverlayRecordingHint;
      TextView tvOverlayRecordingHint = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayRecordingHint == null) {
        break missingId;
      }

      id = R.id.tvOverlayReplyLabel;
      TextView tvOverlayReplyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayReplyLabel == null) {
        break missingId;
      }

      id = R.id.tvOverlayReplyPreview;
      TextView tvOverlayReplyPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayReplyPreview == null) {
        break missingId;
      }

      id = R.id.tvOverlaySnackbar;
      TextView tvOverlaySnackbar = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlaySnackbar == null) {
        break missingId;
      }

      id = R.id.vvOverlayAvatar;
      TextureView vvOverlayAvatar = ViewBindings.findChildViewById(rootView, id);
      if (vvOverlayAvatar == null) {
        break missingId;
      }

      id = R.id.waveformOverlayPending;
      // This is the last lookup. Once it passes, every value handed to the constructor is known to
      // be non-null.
      WaveformView waveformOverlayPending = ViewBindings.findChildViewById(rootView, id);
      if (waveformOverlayPending == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root cast can still throw ClassCastException
      // if rootView is not an OverlayRootLayout, and the arguments must follow the constructor's
      // parameter order.
      return new LayoutChatHeadOverlayBinding((OverlayRootLayout) rootView, btnOverlayAttach,
          btnOverlayCall, btnOverlayCamera, btnOverlayCancelRecording, btnOverlayCancelReply,
          btnOverlayClearDraft, btnOverlayClose, btnOverlayEmoji, btnOverlayExpand,
          btnOverlayPickFile, btnOverlayPlayPendingRecording, btnOverlaySearch,
          btnOverlaySearchClose, btnOverlaySend, btnOverlaySettings, btnOverlayVideoCall,
          etOverlayInput, etOverlaySearch, fabOverlayScrollBottom, ivOverlayAvatar,
          ivOverlayChatImageBg, ivOverlayDraftThumb, overlayDraftBar, overlayEmojiGrid,
          overlayFileDrawer, overlayFileTabs, overlayFilesRecycler, overlayHeader, overlayInputBar,
          overlayRecordingBar, overlayRecycler, overlayReplyBar, overlaySearchBar,
          overlayStackSwitcher, overlayStackSwitcherScroll, svOverlayChatVideoBg,
          tvOverlayDraftFileName, tvOverlayFabBadge, tvOverlayName, tvOverlayNoFiles,
          tvOverlayRecordingHint, tvOverlayReplyLabel, tvOverlayReplyPreview, tvOverlaySnackbar,
          vvOverlayAvatar, waveformOverlayPending);
    }
    // Reached only through a break. getResourceName gives the name in package:type/entry form, for
    // example ending in id/btnOverlayCall, which says more in a crash log than the raw integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so a caller that wants to handle an incomplete layout must
    // catch that type. No binding is constructed in this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
