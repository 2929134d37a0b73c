/*
 * Inflates or binds the activity_chat_settings layout and keeps typed, final references to its
 * root LinearLayout and to twenty-three views found by ID beneath it. Both inflate overloads end
 * in bind, and bind is the only caller of the private constructor. A binding therefore exists only
 * when every lookup succeeded. bind checks the views one at a time in a fixed order and throws on
 * the first one it cannot find, so callers get a full binding or an exception, never one with null
 * fields. Each call builds a new, independent binding over the view tree it is given.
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
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Implementing ViewBinding lets code that holds only the interface still reach the root through
 * getRoot.
 */
public final class ActivityChatSettingsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, whose return type is narrowed to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and set once in the constructor, and bind passes only non-null
   * lookups to it, so callers can use these fields without null checks.
   */
  @NonNull
  public final MaterialButton btnClearChatImageBg;

  @NonNull
  public final MaterialButton btnClearChatVideoBg;

  @NonNull
  public final MaterialButton btnClearGroupChatHeadImage;

  @NonNull
  public final MaterialButton btnClearNickname;

  @NonNull
  public final MaterialButton btnPickChatBgColor;

  @NonNull
  public final MaterialButton btnPickChatFont;

  @NonNull
  public final MaterialButton btnPickChatTextColor;

  @NonNull
  public final MaterialButton btnResetChatBg;

  @NonNull
  public final MaterialButton btnResetChatTextColor;

  @NonNull
  public final MaterialButton btnSaveChatSettings;

  @NonNull
  public final MaterialButton btnSaveNickname;

  @NonNull
  public final MaterialButton btnSetChatImageBg;

  @NonNull
  public final MaterialButton btnSetChatVideoBg;

  @NonNull
  public final MaterialButton btnSetGroupChatHeadImage;

  @NonNull
  public final CardView cardGroupChatHead;

  @NonNull
  public final LinearLayout containerBubbleColors;

  @NonNull
  public final TextInputEditText etNickname;

  @NonNull
  public final ImageView ivGroupChatHeadPreview;

  @NonNull
  public final SwitchMaterial switchMute;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvChatFontLabel;

  /**
   * Typed as plain View, so only View methods are available here without a cast, whatever class
   * the layout uses under this ID.
   */
  @NonNull
  public final View viewChatBgColor;

  @NonNull
  public final View viewChatTextColor;

  /**
   * Arguments arrive in the same order as the lookups in bind. Swapping two of the same type, such
   * as two MaterialButtons, would still compile but would wire the wrong views to the fields.
   */
  private ActivityChatSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClearChatImageBg, @NonNull MaterialButton btnClearChatVideoBg,
      @NonNull MaterialButton btnClearGroupChatHeadImage,
      @NonNull MaterialButton btnClearNickname, @NonNull MaterialButton btnPickChatBgColor,
      @NonNull MaterialButton btnPickChatFont, @NonNull MaterialButton btnPickChatTextColor,
      @NonNull MaterialButton btnResetChatBg, @NonNull MaterialButton btnResetChatTextColor,
      @NonNull MaterialButton btnSaveChatSettings, @NonNull MaterialButton btnSaveNickname,
      @NonNull MaterialButton btnSetChatImageBg, @NonNull MaterialButton btnSetChatVideoBg,
      @NonNull MaterialButton btnSetGroupChatHeadImage, @NonNull CardView cardGroupChatHead,
      @NonNull LinearLayout containerBubbleColors, @NonNull TextInputEditText etNickname,
      @NonNull ImageView ivGroupChatHeadPreview, @NonNull SwitchMaterial switchMute,
      @NonNull Toolbar toolbar, @NonNull TextView tvChatFontLabel, @NonNull View viewChatBgColor,
      @NonNull View viewChatTextColor) {
    this.rootView = rootView;
    this.btnClearChatImageBg = btnClearChatImageBg;
    this.btnClearChatVideoBg = btnClearChatVideoBg;
    this.btnClearGroupChatHeadImage = btnClearGroupChatHeadImage;
    this.btnClearNickname = btnClearNickname;
    this.btnPickChatBgColor = btnPickChatBgColor;
    this.btnPickChatFont = btnPickChatFont;
    this.btnPickChatTextColor = btnPickChatTextColor;
    this.btnResetChatBg = btnResetChatBg;
    this.btnResetChatTextColor = btnResetChatTextColor;
    this.btnSaveChatSettings = btnSaveChatSettings;
    this.btnSaveNickname = btnSaveNickname;
    this.btnSetChatImageBg = btnSetChatImageBg;
    this.btnSetChatVideoBg = btnSetChatVideoBg;
    this.btnSetGroupChatHeadImage = btnSetGroupChatHeadImage;
    this.cardGroupChatHead = cardGroupChatHead;
    this.containerBubbleColors = containerBubbleColors;
    this.etNickname = etNickname;
    this.ivGroupChatHeadPreview = ivGroupChatHeadPreview;
    this.switchMute = switchMute;
    this.toolbar = toolbar;
    this.tvChatFontLabel = tvChatFontLabel;
    this.viewChatBgColor = viewChatBgColor;
    this.viewChatTextColor = viewChatTextColor;
  }

  /**
   * Returns the root given to bind, already typed as LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment, so the caller must place the returned root itself, for
   * example with setContentView.
   */
  @NonNull
  public static ActivityChatSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout parameters are built for that parent type.
    // Attachment is left false and done by hand below, because with true the inflater would return
    // the parent instead of the inflated root.
    View root = inflater.inflate(R.layout.activity_chat_settings, parent, false);
    // With attachToParent true and a null parent, addView throws a NullPointerException, so
    // callers passing true must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a view is missing, bind throws here after the root may already have been added to the
    // parent.
    return bind(root);
  }

  /**
   * Used on a tree inflated elsewhere, such as one already set as the content view. rootView must
   * be a LinearLayout, or the cast in the return throws ClassCastException, but only after all
   * lookups succeed.
   */
  @NonNull
  public static ActivityChatSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the ID that failed.
    // The block's end is reached only through the return, so the code after it runs only on a
    // miss. Example: if both etNickname and toolbar are absent, the etNickname lookup runs first
    // and breaks with id = R.id.etNickname, and the toolbar lookup never runs.
    missingId: {
      id = R.id.btnClearChatImageBg;
      // findChildViewById searches the views beneath rootView and returns null when none has this
      // ID. The result is cast by this assignment, so a view of another class under the ID fails
      // with ClassCastException, not with the missing-view message.
      MaterialButton btnClearChatImageBg = ViewBindings.findChildViewById(rootView, id);
      if (btnClearChatImageBg == null) {
        break missingId;
      }

      id = R.id.btnClearChatVideoBg;
      MaterialButton btnClearChatVideoBg = ViewBindings.findChildViewById(rootView, id);
      if (btnClearChatVideoBg == null) {
        break missingId;
      }

      id = R.id.btnClearGroupChatHeadImage;
      MaterialButton btnClearGroupChatHeadImage = ViewBindings.findChildViewById(rootView, id);
      if (btnClearGroupChatHeadImage == null) {
        break missingId;
      }

      id = R.id.btnClearNickname;
      MaterialButton btnClearNickname = ViewBindings.findChildViewById(rootView, id);
      if (btnClearNickname == null) {
        break missingId;
      }

      id = R.id.btnPickChatBgColor;
      MaterialButton btnPickChatBgColor = ViewBindings.findChildViewById(rootView, id);
      if (btnPickChatBgColor == null) {
        break missingId;
      }

      id = R.id.btnPickChatFont;
      MaterialButton btnPickChatFont = ViewBindings.findChildViewById(rootView, id);
      if (btnPickChatFont == null) {
        break missingId;
      }

      id = R.id.btnPickChatTextColor;
      MaterialButton btnPickChatTextColor = ViewBindings.findChildViewById(rootView, id);
      if (btnPickChatTextColor == null) {
        break missingId;
      }

      id = R.id.btnResetChatBg;
      MaterialButton btnResetChatBg = ViewBindings.findChildViewById(rootView, id);
      if (btnResetChatBg == null) {
        break missingId;
      }

      id = R.id.btnResetChatTextColor;
      MaterialButton btnResetChatTextColor = ViewBindings.findChildViewById(rootView, id);
      if (btnResetChatTextColor == null) {
        break missingId;
      }

      id = R.id.btnSaveChatSettings;
      MaterialButton btnSaveChatSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveChatSettings == null) {
        break missingId;
      }

      id = R.id.btnSaveNickname;
      MaterialButton btnSaveNickname = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveNickname == null) {
        break missingId;
      }

      id = R.id.btnSetChatImageBg;
      MaterialButton btnSetChatImageBg = ViewBindings.findChildViewById(rootView, id);
      if (btnSetChatImageBg == null) {
        break missingId;
      }

      id = R.id.btnSetChatVideoBg;
      MaterialButton btnSetChatVideoBg = ViewBindings.findChildViewById(rootView, id);
      if (btnSetChatVideoBg == null) {
        break missingId;
      }

      id = R.id.btnSetGroupChatHeadImage;
      MaterialButton btnSetGroupChatHeadImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSetGroupChatHeadImage == null) {
        break missingId;
      }

      id = R.id.cardGroupChatHead;
      CardView cardGroupChatHead = ViewBindings.findChildViewById(rootView, id);
      if (cardGroupChatHead == null) {
        break missingId;
      }

      id = R.id.containerBubbleColors;
      LinearLayout containerBubbleColors = ViewBindings.findChildViewById(rootView, id);
      if (containerBubbleColors == null) {
        break missingId;
      }

      id = R.id.etNickname;
      TextInputEditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.ivGroupChatHeadPreview;
      ImageView ivGroupChatHeadPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivGroupChatHeadPreview == null) {
        break missingId;
      }

      id = R.id.switchMute;
      SwitchMaterial switchMute = ViewBindings.findChildViewById(rootView, id);
      if (switchMute == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvChatFontLabel;
      TextView tvChatFontLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvChatFontLabel == null) {
        break missingId;
      }

      id = R.id.viewChatBgColor;
      View viewChatBgColor = ViewBindings.findChildViewById(rootView, id);
      if (viewChatBgColor == null) {
        break missingId;
      }

      id = R.id.viewChatTextColor;
      View viewChatTextColor = ViewBindings.findChildViewById(rootView, id);
      if (viewChatTextColor == null) {
        break missingId;
      }

      // Reached only when all twenty-three lookups returned non-null views.
      return new ActivityChatSettingsBinding((LinearLayout) rootView, btnClearChatImageBg,
          btnClearChatVideoBg, btnClearGroupChatHeadImage, btnClearNickname, btnPickChatBgColor,
          btnPickChatFont, btnPickChatTextColor, btnResetChatBg, btnResetChatTextColor,
          btnSaveChatSettings, btnSaveNickname, btnSetChatImageBg, btnSetChatVideoBg,
          btnSetGroupChatHeadImage, cardGroupChatHead, containerBubbleColors, etNickname,
          ivGroupChatHeadPreview, switchMute, toolbar, tvChatFontLabel, viewChatBgColor,
          viewChatTextColor);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message names
    // the view, for example ending in "id/etNickname".
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as a NullPointerException carrying that name. A layout without
    // a required ID thus fails at bind time, not later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
