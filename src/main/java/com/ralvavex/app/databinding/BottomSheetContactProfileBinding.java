/*
 * Holds typed references to the views of the bottom_sheet_contact_profile layout, whose root is a
 * ScrollView. Callers either inflate the layout through one of the two inflate overloads, both of
 * which end in bind, or pass an already inflated root straight to bind. bind looks up each of the
 * twenty child ids in a fixed order and throws at the first one that is absent. Only when all are
 * found does it build the object through the private constructor. Every field is final, so an
 * instance keeps pointing at the same views for its whole life.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;

public final class BottomSheetContactProfileBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as ScrollView, so callers get the sheet's scrolling
   * root without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout btnAudioCall;

  @NonNull
  public final CardView btnClose;

  @NonNull
  public final LinearLayout btnMessage;

  @NonNull
  public final LinearLayout btnVideoCall;

  @NonNull
  public final CardView cvContactPic;

  @NonNull
  public final ImageView ivContactBanner;

  @NonNull
  public final ImageView ivContactPic;

  @NonNull
  public final FrameLayout layoutBannerContainer;

  @NonNull
  public final CardView onlineIndicator;

  @NonNull
  public final LinearLayout rowBlock;

  @NonNull
  public final LinearLayout rowChatSettings;

  @NonNull
  public final LinearLayout rowDelete;

  @NonNull
  public final LinearLayout rowNickname;

  @NonNull
  public final TextView tvCanonicalUsername;

  @NonNull
  public final TextView tvContactInitials;

  @NonNull
  public final TextView tvContactUsername;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvOnlineStatus;

  /**
   * Both a TextureView and an ImageView are bound for the banner and for the picture, so the
   * layout must contain all four ids.
   */
  @NonNull
  public final TextureView vvContactBanner;

  @NonNull
  public final TextureView vvContactPic;

  /**
   * Private so that instances come only from bind, which has checked every argument against null
   * first; the constructor itself stores them without checks.
   */
  private BottomSheetContactProfileBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout btnAudioCall, @NonNull CardView btnClose,
      @NonNull LinearLayout btnMessage, @NonNull LinearLayout btnVideoCall,
      @NonNull CardView cvContactPic, @NonNull ImageView ivContactBanner,
      @NonNull ImageView ivContactPic, @NonNull FrameLayout layoutBannerContainer,
      @NonNull CardView onlineIndicator, @NonNull LinearLayout rowBlock,
      @NonNull LinearLayout rowChatSettings, @NonNull LinearLayout rowDelete,
      @NonNull LinearLayout rowNickname, @NonNull TextView tvCanonicalUsername,
      @NonNull TextView tvContactInitials, @NonNull TextView tvContactUsername,
      @NonNull TextView tvNickname, @NonNull TextView tvOnlineStatus,
      @NonNull TextureView vvContactBanner, @NonNull TextureView vvContactPic) {
    this.rootView = rootView;
    this.btnAudioCall = btnAudioCall;
    this.btnClose = btnClose;
    this.btnMessage = btnMessage;
    this.btnVideoCall = btnVideoCall;
    this.cvContactPic = cvContactPic;
    this.ivContactBanner = ivContactBanner;
    this.ivContactPic = ivContactPic;
    this.layoutBannerContainer = layoutBannerContainer;
    this.onlineIndicator = onlineIndicator;
    this.rowBlock = rowBlock;
    this.rowChatSettings = rowChatSettings;
    this.rowDelete = rowDelete;
    this.rowNickname = rowNickname;
    this.tvCanonicalUsername = tvCanonicalUsername;
    this.tvContactInitials = tvContactInitials;
    this.tvContactUsername = tvContactUsername;
    this.tvNickname = tvNickname;
    this.tvOnlineStatus = tvOnlineStatus;
    this.vvContactBanner = vvContactBanner;
    this.vvContactPic = vvContactPic;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With a null parent the root's XML layout params are not applied and nothing is attached; the
   * caller adds getRoot() wherever it is needed.
   */
  @NonNull
  public static BottomSheetContactProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetContactProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false because with true LayoutInflater returns the parent rather than
    // the inflated root, and bind must receive the ScrollView itself; the parent, when given,
    // still supplies layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_contact_profile, parent, false);
    if (attachToParent) {
      // Attaching by hand keeps root pointing at the layout; parent must be non-null whenever
      // attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind can be called on a root inflated elsewhere, as long as it is this layout's ScrollView
   * with every required child under it.
   */
  @NonNull
  public static BottomSheetContactProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      // Ids are checked in the order the fields are declared, so if both btnAudioCall and btnClose
      // are absent the error names btnAudioCall.
      id = R.id.btnAudioCall;
      LinearLayout btnAudioCall = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioCall == null) {
        break missingId;
      }

      id = R.id.btnClose;
      CardView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnMessage;
      LinearLayout btnMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnMessage == null) {
        break missingId;
      }

      id = R.id.btnVideoCall;
      LinearLayout btnVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.cvContactPic;
      CardView cvContactPic = ViewBindings.findChildViewById(rootView, id);
      if (cvContactPic == null) {
        break missingId;
      }

      id = R.id.ivContactBanner;
      ImageView ivContactBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivContactBanner == null) {
        break missingId;
      }

      id = R.id.ivContactPic;
      ImageView ivContactPic = ViewBindings.findChildViewById(rootView, id);
      if (ivContactPic == null) {
        break missingId;
      }

      id = R.id.layoutBannerContainer;
      FrameLayout layoutBannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (layoutBannerContainer == null) {
        break missingId;
      }

      id = R.id.onlineIndicator;
      CardView onlineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (onlineIndicator == null) {
        break missingId;
      }

      id = R.id.rowBlock;
      LinearLayout rowBlock = ViewBindings.findChildViewById(rootView, id);
      if (rowBlock == null) {
        break missingId;
      }

      id = R.id.rowChatSettings;
      LinearLayout rowChatSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowChatSettings == null) {
        break missingId;
      }

      id = R.id.rowDelete;
      LinearLayout rowDelete = ViewBindings.findChildViewById(rootView, id);
      if (rowDelete == null) {
        break missingId;
      }

      id = R.id.rowNickname;
      LinearLayout rowNickname = ViewBindings.findChildViewById(rootView, id);
      if (rowNickname == null) {
        break missingId;
      }

      id = R.id.tvCanonicalUsername;
      TextView tvCanonicalUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvCanonicalUsername == null) {
        break missingId;
      }

      id = R.id.tvContactInitials;
      TextView tvContactInitials = ViewBindings.findChildViewById(rootView, id);
      if (tvContactInitials == null) {
        break missingId;
      }

      id = R.id.tvContactUsername;
      TextView tvContactUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvContactUsername == null) {
        break missingId;
      }

      id = R.id.tvNickname;
      TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
      if (tvNickname == null) {
        break missingId;
      }

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      // The last two lookups fetch TextureViews; a view of another class under these ids makes the
      // assignment throw ClassCastException.
      id = R.id.vvContactBanner;
      TextureView vvContactBanner = ViewBindings.findChildViewById(rootView, id);
      if (vvContactBanner == null) {
        break missingId;
      }

      id = R.id.vvContactPic;
      TextureView vvContactPic = ViewBindings.findChildViewById(rootView, id);
      if (vvContactPic == null) {
        break missingId;
      }

      // Reached only when all twenty lookups found a view; the cast then requires rootView to be a
      // ScrollView, so passing some inner view of the layout throws ClassCastException.
      return new BottomSheetContactProfileBinding((ScrollView) rootView, btnAudioCall, btnClose,
          btnMessage, btnVideoCall, cvContactPic, ivContactBanner, ivContactPic,
          layoutBannerContainer, onlineIndicator, rowBlock, rowChatSettings, rowDelete, rowNickname,
          tvCanonicalUsername, tvContactInitials, tvContactUsername, tvNickname, tvOnlineStatus,
          vvContactBanner, vvContactPic);
    }
    // id holds the value set just before the failing lookup, e.g. R.id.rowDelete when that row is
    // absent, and getResourceName turns it into readable text.
    String missingId = rootView.getResources().getResourceName(id);
    // Every missing view surfaces as this NullPointerException, raised before any instance is
    // created, so no caller ever sees a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
