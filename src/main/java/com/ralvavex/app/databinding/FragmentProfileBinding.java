/*
 * Holds typed references to a fixed set of child views of the fragment_profile layout, plus the
 * ScrollView at its root. Instances come only from the two inflate overloads or from bind. Each
 * inflate overload builds the tree from R.layout.fragment_profile, may add it to a parent, and
 * hands the root to bind. bind looks up each child by its R.id in a fixed order and stops at the
 * first id that has no match, reporting it by resource name. When every lookup succeeds, bind
 * passes all the views to the private constructor, which stores them in final fields. A binding
 * therefore belongs to exactly one inflated tree, and a fresh tree needs a fresh bind call.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Immutable after construction: every field is final and points at a live widget of the bound
 * tree. The class keeps no state of its own beyond those references, so two bindings made from the
 * same root refer to the same view objects.
 */
public final class FragmentProfileBinding implements ViewBinding {
/**
 * Root of the bound tree, kept private and exposed through getRoot. It is the same object bind
 * received, cast to ScrollView. A layout whose root is any other type makes bind fail with
 * ClassCastException before this field is ever set.
 */
@NonNull
private final ScrollView rootView;

/**
 * Each public field below is set once in the constructor from a lookup in bind that has already
 * rejected null, so the NonNull marks hold for the life of the binding. The declared type is the
 * type bind assigns the lookup result to. A layout element of a different class therefore fails
 * inside bind with ClassCastException, not later when the field is used.
 */
@NonNull
public final CardView avatarCircle;

/**
 * Declared as MaterialButton, so callers can use button-specific methods without casting. If the
 * widget class in the layout changes to something that is not a MaterialButton, bind fails for the
 * whole screen, not only for this field.
 */
@NonNull
public final MaterialButton btnAccentColor;

@NonNull
public final MaterialButton btnAutoLogoutTime;

@NonNull
public final MaterialButton btnChangeUsername;

@NonNull
public final MaterialButton btnChatsTabBg;

@NonNull
public final MaterialButton btnChatsTabBgClear;

@NonNull
public final MaterialButton btnChatsTabImageBg;

@NonNull
public final MaterialButton btnClearHistory;

@NonNull
public final MaterialButton btnContactsTabBg;

@NonNull
public final MaterialButton btnContactsTabBgClear;

@NonNull
public final MaterialButton btnContactsTabImageBg;

/**
 * Typed CardView despite the btn prefix, and so is btnEditPhoto below. The field type follows the
 * layout element's class, not the name, so code that uses it can only call methods that View or
 * CardView provide.
 */
@NonNull
public final CardView btnEditBanner;

@NonNull
public final CardView btnEditPhoto;

@NonNull
public final MaterialButton btnExportIdentity;

@NonNull
public final MaterialButton btnFontFamily;

@NonNull
public final MaterialButton btnGenerateBrandedApk;

/**
 * A TextView, unlike the MaterialButton fields around it, so only TextView and View methods are
 * reachable through it. Click handling attached to it goes through the plain View listener
 * methods.
 */
@NonNull
public final TextView btnHideSupportBlock;

@NonNull
public final MaterialButton btnKofi;

@NonNull
public final MaterialButton btnLauncherPack;

@NonNull
public final MaterialButton btnLogout;

@NonNull
public final MaterialButton btnMyBubbleColor;

@NonNull
public final MaterialButton btnPanicWipe;

@NonNull
public final MaterialButton btnPickBrandLogo;

@NonNull
public final MaterialButton btnPickLauncherIcon;

@NonNull
public final MaterialButton btnPickUiTextColor;

@NonNull
public final MaterialButton btnProfileTabBg;

@NonNull
public final MaterialButton btnProfileTabBgClear;

@NonNull
public final MaterialButton btnProfileTabImageBg;

/**
 * The btnReset fields are ImageView, not buttons, except btnResetAllSettings just below, which is
 * a MaterialButton. Code that handles the reset controls through one shared type must treat that
 * one separately.
 */
@NonNull
public final ImageView btnResetAccent;

@NonNull
public final MaterialButton btnResetAllSettings;

@NonNull
public final ImageView btnResetAutoLogout;

@NonNull
public final ImageView btnResetBannerEnabled;

@NonNull
public final ImageView btnResetBannerVisible;

@NonNull
public final ImageView btnResetButtonHaptics;

@NonNull
public final ImageView btnResetChatHeadAlpha;

@NonNull
public final ImageView btnResetChatHeads;

@NonNull
public final ImageView btnResetClock;

@NonNull
public final ImageView btnResetCompactBubbles;

@NonNull
public final ImageView btnResetDiscoverable;

@NonNull
public final ImageView btnResetFont;

@NonNull
public final ImageView btnResetFontSize;

@NonNull
public final ImageView btnResetJumpToBottom;

@NonNull
public final ImageView btnResetMyBubble;

@NonNull
public final ImageView btnResetNavBar;

@NonNull
public final ImageView btnResetNotifMaster;

@NonNull
public final ImageView btnResetNotifPreview;

@NonNull
public final ImageView btnResetNotifSounds;

@NonNull
public final ImageView btnResetReadReceipts;

@NonNull
public final ImageView btnResetRequirePassword;

@NonNull
public final ImageView btnResetTabOrder;

@NonNull
public final ImageView btnResetTheirBubble;

@NonNull
public final ImageView btnResetTypingIndicators;

@NonNull
public final ImageView btnResetUiFontSize;

@NonNull
public final ImageView btnResetUiOpacity;

@NonNull
public final ImageView btnResetUiTextColor;

@NonNull
public final MaterialButton btnSaveBranding;

@NonNull
public final MaterialButton btnServerAddress;

@NonNull
public final MaterialButton btnSetupPIN;

@NonNull
public final MaterialButton btnShareApp;

@NonNull
public final MaterialButton btnTabOrder;

@NonNull
public final MaterialButton btnTheirBubbleColor;

/**
 * The card, chevron and header fields come in sets with matching suffixes: About, Appearance,
 * Blocked, Branding, Navigation, Notifications, Privacy, Security and Support. The binding keeps
 * no link between members of a set, so pairing them is left to the code that uses these fields.
 */
@NonNull
public final CardView cardAbout;

@NonNull
public final CardView cardAppearance;

@NonNull
public final CardView cardBlocked;

@NonNull
public final CardView cardBranding;

@NonNull
public final CardView cardNavigation;

@NonNull
public final CardView cardNotifications;

@NonNull
public final CardView cardPrivacy;

@NonNull
public final CardView cardSecurity;

@NonNull
public final CardView cardSupport;

/**
 * Chevrons are ImageView. Nothing in this class sets their rotation or drawable, so any such
 * change is the caller's job and starts over from the layout's defaults whenever the tree is
 * inflated again.
 */
@NonNull
public final ImageView chevronAbout;

@NonNull
public final ImageView chevronAppearance;

@NonNull
public final ImageView chevronBlocked;

@NonNull
public final ImageView chevronBranding;

@NonNull
public final ImageView chevronNavigation;

@NonNull
public final ImageView chevronNotifications;

@NonNull
public final ImageView chevronPrivacy;

@NonNull
public final ImageView chevronSecurity;

@NonNull
public final ImageView chevronSupport;

/**
 * Only the container is held here. Children added to it at runtime are laid out by the orientation
 * from the layout file and get no fields in this binding, so they must be tracked, or found again,
 * by whoever adds them.
 */
@NonNull
public final LinearLayout containerBlockedUsers;

/**
 * The three et fields are TextInputEditText, the edit field of the Material text input. The
 * binding never reads or writes their text, so entered text lives only as long as this view tree
 * unless callers save it.
 */
@NonNull
public final TextInputEditText etAppDisplayName;

@NonNull
public final TextInputEditText etMyDisplayName;

@NonNull
public final TextInputEditText etSplashText;

/**
 * Header fields are LinearLayout. Any LinearLayout subclass in the layout binds, but switching a
 * header to another ViewGroup type makes bind throw ClassCastException.
 */
@NonNull
public final LinearLayout headerAbout;

@NonNull
public final LinearLayout headerAppearance;

@NonNull
public final LinearLayout headerBlocked;

@NonNull
public final LinearLayout headerBranding;

@NonNull
public final LinearLayout headerNavigation;

@NonNull
public final LinearLayout headerNotifications;

@NonNull
public final LinearLayout headerPrivacy;

@NonNull
public final LinearLayout headerSecurity;

@NonNull
public final LinearLayout headerSupport;

/**
 * The banner and profile-picture names each appear on one ImageView, here and at ivProfilePic, and
 * on one TextureView, at vvBanner and vvProfilePic. bind requires all four views, so each kind
 * must be present in the layout even if only one is shown at a time.
 */
@NonNull
public final ImageView ivBanner;

@NonNull
public final ImageView ivProfilePic;

/**
 * The only FrameLayout in the binding. Changing its visibility or size affects whatever the layout
 * places inside it, as one unit.
 */
@NonNull
public final FrameLayout layoutBanner;

/**
 * A LinearLayout bound as a whole. The binding holds no list of its children, so showing or hiding
 * them together goes through this one reference.
 */
@NonNull
public final LinearLayout layoutSecuritySubs;

/**
 * Typed as plain View, so only View methods such as background and visibility are available
 * without a cast. Any View subclass carrying this id in the layout binds here.
 */
@NonNull
public final View presenceDot;

/**
 * The row fields are all LinearLayout. bind accepts any LinearLayout subclass for each of them,
 * but a row changed to another ViewGroup type fails binding.
 */
@NonNull
public final LinearLayout rowAccentColor;

@NonNull
public final LinearLayout rowAutoLogout;

@NonNull
public final LinearLayout rowBannerEnabled;

@NonNull
public final LinearLayout rowBannerVisible;

@NonNull
public final LinearLayout rowBatteryOptimization;

@NonNull
public final LinearLayout rowButtonHaptics;

@NonNull
public final LinearLayout rowChatHeadDismiss;

@NonNull
public final LinearLayout rowChatHeadShape;

@NonNull
public final LinearLayout rowChatHeadSnap;

@NonNull
public final LinearLayout rowChatHeads;

@NonNull
public final LinearLayout rowClock;

@NonNull
public final LinearLayout rowCompactBubbles;

@NonNull
public final LinearLayout rowDiscoverable;

@NonNull
public final LinearLayout rowFontFamily;

@NonNull
public final LinearLayout rowJumpToBottom;

@NonNull
public final LinearLayout rowMyBubbleColor;

@NonNull
public final LinearLayout rowNavBarTop;

@NonNull
public final LinearLayout rowNotifMaster;

@NonNull
public final LinearLayout rowNotifPreview;

@NonNull
public final LinearLayout rowNotifSounds;

@NonNull
public final LinearLayout rowPresence;

@NonNull
public final LinearLayout rowReadReceipts;

@NonNull
public final LinearLayout rowRequirePassword;

@NonNull
public final LinearLayout rowTabOrder;

@NonNull
public final LinearLayout rowTheirBubbleColor;

@NonNull
public final LinearLayout rowTypingIndicators;

@NonNull
public final LinearLayout rowUiTextColor;

/**
 * The SeekBar fields expose the platform widget directly. Nothing in this class sets max, min or
 * progress, so ranges come from the layout file or from callers.
 */
@NonNull
public final SeekBar seekbarChatHeadAlpha;

@NonNull
public final SeekBar seekbarFontSize;

@NonNull
public final SeekBar seekbarStackOpacity;

@NonNull
public final SeekBar seekbarUiFontSize;

@NonNull
public final SeekBar seekbarUiOpacity;

/**
 * Each switch's checked state starts from the layout on every inflation. The binding neither
 * stores nor restores it, so state that must outlive the view tree has to be kept elsewhere and
 * written back after bind.
 */
@NonNull
public final SwitchMaterial switchAutoLogout;

@NonNull
public final SwitchMaterial switchBannerEnabled;

@NonNull
public final SwitchMaterial switchBannerVisibleToContacts;

@NonNull
public final SwitchMaterial switchButtonHaptics;

@NonNull
public final SwitchMaterial switchChatHeadDismissOnTap;

@NonNull
public final SwitchMaterial switchChatHeadSnap;

@NonNull
public final SwitchMaterial switchChatHeads;

@NonNull
public final SwitchMaterial switchCompactBubbles;

@NonNull
public final SwitchMaterial switchDiscoverable;

@NonNull
public final SwitchMaterial switchJumpToBottom;

@NonNull
public final SwitchMaterial switchNavBarTop;

@NonNull
public final SwitchMaterial switchNotificationPreview;

@NonNull
public final SwitchMaterial switchNotificationSounds;

@NonNull
public final SwitchMaterial switchNotificationsEnabled;

@NonNull
public final SwitchMaterial switchReadReceipts;

@NonNull
public final SwitchMaterial switchRequirePassword;

@NonNull
public final SwitchMaterial switchTypingIndicators;

@NonNull
public final SwitchMaterial switchUse24HourClock;

@NonNull
public final SwitchMaterial switchUseBiometric;

@NonNull
public final SwitchMaterial switchUsePIN;

@NonNull
public final SwitchMaterial switchUsePassword;

/**
 * The tv fields are plain TextView. Their text starts as whatever the layout file sets and is
 * changed only by callers, since the binding writes nothing to them.
 */
@NonNull
public final TextView tvAutoLogoutSub;

@NonNull
public final TextView tvBannerPlaceholder;

@NonNull
public final TextView tvBatteryOptStatus;

@NonNull
public final TextView tvBrandingStatus;

@NonNull
public final TextView tvBuildStamp;

@NonNull
public final TextView tvChatHeadAlphaLabel;

@NonNull
public final TextView tvChatHeadShape;

@NonNull
public final TextView tvFontFamilyLabel;

@NonNull
public final TextView tvFontSizeLabel;

@NonNull
public final TextView tvInitials;

@NonNull
public final TextView tvNoBlockedUsers;

@NonNull
public final TextView tvPinStatus;

@NonNull
public final TextView tvPresenceValue;

@NonNull
public final TextView tvStackOpacityLabel;

@NonNull
public final TextView tvTabOrderLabel;

@NonNull
public final TextView tvUiFontSizeLabel;

@NonNull
public final TextView tvUiOpacityLabel;

@NonNull
public final TextView tvUserSubtitle;

@NonNull
public final TextView tvUsername;

@NonNull
public final TextView tvVersionName;

/**
 * The view color fields are plain View like presenceDot, so any View subclass binds. Only View
 * methods, such as setting a background, are reachable through them without a cast.
 */
@NonNull
public final View viewAccentColor;

@NonNull
public final View viewMyBubbleColor;

@NonNull
public final View viewTheirBubbleColor;

@NonNull
public final View viewUiTextColor;

/**
 * A TextureView has a usable surface only once it is attached to a window. bind returns it as soon
 * as the lookup succeeds, which can be before attachment, so drawing into it has to wait for its
 * surface texture listener.
 */
@NonNull
public final TextureView vvBanner;

/**
 * Last field, and also last in bind's lookup order. A missing vvProfilePic is therefore reported
 * only when every other view was found.
 */
@NonNull
public final TextureView vvProfilePic;

/**
 * Private, so instances come only from bind, after every lookup has succeeded. The parameters
 * mirror the fields one for one, in the same order as the argument list at the end of bind. Many
 * neighbouring parameters share a type, so swapping two of them in either list still compiles and
 * silently wires a field to the wrong view.
 */
private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull CardView avatarCircle,
    @NonNull MaterialButton btnAccentColor, @NonNull MaterialButton btnAutoLogoutTime,
    @NonNull MaterialButton btnChangeUsername, @NonNull MaterialButton btnChatsTabBg,
    @NonNull MaterialButton btnChatsTabBgClear, @NonNull MaterialButton btnChatsTabImageBg,
    @NonNull MaterialButton btnClearHistory, @NonNull MaterialButton btnContactsTabBg,
    @NonNull MaterialButton btnContactsTabBgClear,
    @NonNull MaterialButton btnContactsTabImageBg, @NonNull CardView btnEditBanner,
    @NonNull CardView btnEditPhoto, @NonNull MaterialButton btnExportIdentity,
    @NonNull MaterialButton btnFontFamily, @NonNull MaterialButton btnGenerateBrandedApk,
    @NonNull TextView btnHideSupportBlock, @NonNull MaterialButton btnKofi,
    @NonNull MaterialButton btnLauncherPack, @NonNull MaterialButton btnLogout,
    @NonNull MaterialButton btnMyBubbleColor, @NonNull MaterialButton btnPanicWipe,
    @NonNull MaterialButton btnPickBrandLogo, @NonNull MaterialButton btnPickLauncherIcon,
    @NonNull MaterialButton btnPickUiTextColor, @NonNull MaterialButton btnProfileTabBg,
    @NonNull MaterialButton btnProfileTabBgClear,
    @NonNull MaterialButton btnProfileTabImageBg, @NonNull ImageView btnResetAccent,
    @NonNull MaterialButton btnResetAllSettings, @NonNull ImageView btnResetAutoLogout,
    @NonNull ImageView btnResetBannerEnabled, @NonNull ImageView btnResetBannerVisible,
    @NonNull ImageView btnResetButtonHaptics, @NonNull ImageView btnResetChatHeadAlpha,
    @NonNull ImageView btnResetChatHeads, @NonNull ImageView btnResetClock,
    @NonNull ImageView btnResetCompactBubbles, @NonNull ImageView btnResetDiscoverable,
    @NonNull ImageView btnResetFont, @NonNull ImageView btnResetFontSize,
    @NonNull ImageView btnResetJumpToBottom, @NonNull ImageView btnResetMyBubble,
    @NonNull ImageView btnResetNavBar, @NonNull ImageView btnResetNotifMaster,
    @NonNull ImageView btnResetNotifPreview, @NonNull ImageView btnResetNotifSounds,
    @NonNull ImageView btnResetReadReceipts, @NonNull ImageView btnResetRequirePassword,
    @NonNull ImageView btnResetTabOrder, @NonNull ImageView btnResetTheirBubble,
    @NonNull ImageView btnResetTypingIndicators, @NonNull ImageView btnResetUiFontSize,
    @NonNull ImageView btnResetUiOpacity, @NonNull ImageView btnResetUiTextColor,
    @NonNull MaterialButton btnSaveBranding, @NonNull MaterialButton btnServerAddress,
    @NonNull MaterialButton btnSetupPIN, @NonNull MaterialButton btnShareApp,
    @NonNull MaterialButton btnTabOrder, @NonNull MaterialButton btnTheirBubbleColor,
    @NonNull CardView cardAbout, @NonNull CardView cardAppearance, @NonNull CardView cardBlocked,
    @NonNull CardView cardBranding, @NonNull CardView cardNavigation,
    @NonNull CardView cardNotifications, @NonNull CardView cardPrivacy,
    @NonNull CardView cardSecurity, @NonNull CardView cardSupport, @NonNull ImageView chevronAbout,
    @NonNull ImageView chevronAppearance, @NonNull ImageView chevronBlocked,
    @NonNull ImageView chevronBranding, @NonNull ImageView chevronNavigation,
    @NonNull ImageView chevronNotifications, @NonNull ImageView chevronPrivacy,
    @NonNull ImageView chevronSecurity, @NonNull ImageView chevronSupport,
    @NonNull LinearLayout containerBlockedUsers, @NonNull TextInputEditText etAppDisplayName,
    @NonNull TextInputEditText etMyDisplayName, @NonNull TextInputEditText etSplashText,
    @NonNull LinearLayout headerAbout, @NonNull LinearLayout headerAppearance,
    @NonNull LinearLayout headerBlocked, @NonNull LinearLayout headerBranding,
    @NonNull LinearLayout headerNavigation, @NonNull LinearLayout headerNotifications,
    @NonNull LinearLayout headerPrivacy, @NonNull LinearLayout headerSecurity,
    @NonNull LinearLayout headerSupport, @NonNull ImageView ivBanner,
    @NonNull ImageView ivProfilePic, @NonNull FrameLayout layoutBanner,
    @NonNull LinearLayout layoutSecuritySubs, @NonNull View presenceDot,
    @NonNull LinearLayout rowAccentColor, @NonNull LinearLayout rowAutoLogout,
    @NonNull LinearLayout rowBannerEnabled, @NonNull LinearLayout rowBannerVisible,
    @NonNull LinearLayout rowBatteryOptimization, @NonNull LinearLayout rowButtonHaptics,
    @NonNull LinearLayout rowChatHeadDismiss, @NonNull LinearLayout rowChatHeadShape,
    @NonNull LinearLayout rowChatHeadSnap, @NonNull LinearLayout rowChatHeads,
    @NonNull LinearLayout rowClock, @NonNull LinearLayout rowCompactBubbles,
    @NonNull LinearLayout rowDiscoverable, @NonNull LinearLayout rowFontFamily,
    @NonNull LinearLayout rowJumpToBottom, @NonNull LinearLayout rowMyBubbleColor,
    @NonNull LinearLayout rowNavBarTop, @NonNull LinearLayout rowNotifMaster,
    @NonNull LinearLayout rowNotifPreview, @NonNull LinearLayout rowNotifSounds,
    @NonNull LinearLayout rowPresence, @NonNull LinearLayout rowReadReceipts,
    @NonNull LinearLayout rowRequirePassword, @NonNull LinearLayout rowTabOrder,
    @NonNull LinearLayout rowTheirBubbleColor, @NonNull LinearLayout rowTypingIndicators,
    @NonNull LinearLayout rowUiTextColor, @NonNull SeekBar seekbarChatHeadAlpha,
    @NonNull SeekBar seekbarFontSize, @NonNull SeekBar seekbarStackOpacity,
    @NonNull SeekBar seekbarUiFontSize, @NonNull SeekBar seekbarUiOpacity,
    @NonNull SwitchMaterial switchAutoLogout, @NonNull SwitchMaterial switchBannerEnabled,
    @NonNull SwitchMaterial switchBannerVisibleToContacts,
    @NonNull SwitchMaterial switchButtonHaptics,
    @NonNull SwitchMaterial switchChatHeadDismissOnTap,
    @NonNull SwitchMaterial switchChatHeadSnap, @NonNull SwitchMaterial switchChatHeads,
    @NonNull SwitchMaterial switchCompactBubbles, @NonNull SwitchMaterial switchDiscoverable,
    @NonNull SwitchMaterial switchJumpToBottom, @NonNull SwitchMaterial switchNavBarTop,
    @NonNull SwitchMaterial switchNotificationPreview,
    @NonNull SwitchMaterial switchNotificationSounds,
    @NonNull SwitchMaterial switchNotificationsEnabled,
    @NonNull SwitchMaterial switchReadReceipts, @NonNull SwitchMaterial switchRequirePassword,
    @NonNull SwitchMaterial switchTypingIndicators, @NonNull SwitchMaterial switchUse24HourClock,
    @NonNull SwitchMaterial switchUseBiometric, @NonNull SwitchMaterial switchUsePIN,
    @NonNull SwitchMaterial switchUsePassword, @NonNull TextView tvAutoLogoutSub,
    @NonNull TextView tvBannerPlaceholder, @NonNull TextView tvBatteryOptStatus,
    @NonNull TextView tvBrandingStatus, @NonNull TextView tvBuildStamp,
    @NonNull TextView tvChatHeadAlphaLabel, @NonNull TextView tvChatHeadShape,
    @NonNull TextView tvFontFamilyLabel, @NonNull TextView tvFontSizeLabel,
    @NonNull TextView tvInitials, @NonNull TextView tvNoBlockedUsers, @NonNull TextView tvPinStatus,
    @NonNull TextView tvPresenceValue, @NonNull TextView tvStackOpacityLabel,
    @NonNull TextView tvTabOrderLabel, @NonNull TextView tvUiFontSizeLabel,
    @NonNull TextView tvUiOpacityLabel, @NonNull TextView tvUserSubtitle,
    @NonNull TextView tvUsername, @NonNull TextView tvVersionName, @NonNull View viewAccentColor,
    @NonNull View viewMyBubbleColor, @NonNull View viewTheirBubbleColor,
    @NonNull View viewUiTextColor, @NonNull TextureView vvBanner,
    @NonNull TextureView vvProfilePic) {
  // Plain Java reference assignments: the binding stores the very view objects found in the tree,
  // not copies. Changes made through any field show on screen directly.
  this.rootView = rootView;
  this.avatarCircle = avatarCircle;
  this.btnAccentColor = btnAccentColor;
  this.btnAutoLogoutTime = btnAutoLogoutTime;
  this.btnChangeUsername = btnChangeUsername;
  this.btnChatsTabBg = btnChatsTabBg;
  this.btnChatsTabBgClear = btnChatsTabBgClear;
  this.btnChatsTabImageBg = btnChatsTabImageBg;
  this.btnClearHistory = btnClearHistory;
  this.btnContactsTabBg = btnContactsTabBg;
  this.btnContactsTabBgClear = btnContactsTabBgClear;
  this.btnContactsTabImageBg = btnContactsTabImageBg;
  this.btnEditBanner = btnEditBanner;
  this.btnEditPhoto = btnEditPhoto;
  this.btnExportIdentity = btnExportIdentity;
  this.btnFontFamily = btnFontFamily;
  this.btnGenerateBrandedApk = btnGenerateBrandedApk;
  this.btnHideSupportBlock = btnHideSupportBlock;
  this.btnKofi = btnKofi;
  this.btnLauncherPack = btnLauncherPack;
  this.btnLogout = btnLogout;
  this.btnMyBubbleColor = btnMyBubbleColor;
  this.btnPanicWipe = btnPanicWipe;
  this.btnPickBrandLogo = btnPickBrandLogo;
  this.btnPickLauncherIcon = btnPickLauncherIcon;
  this.btnPickUiTextColor = btnPickUiTextColor;
  this.btnProfileTabBg = btnProfileTabBg;
  this.btnProfileTabBgClear = btnProfileTabBgClear;
  this.btnProfileTabImageBg = btnProfileTabImageBg;
  this.btnResetAccent = btnResetAccent;
  this.btnResetAllSettings = btnResetAllSettings;
  this.btnResetAutoLogout = btnResetAutoLogout;
  this.btnResetBannerEnabled = btnResetBannerEnabled;
  this.btnResetBannerVisible = btnResetBannerVisible;
  this.btnResetButtonHaptics = btnResetButtonHaptics;
  this.btnResetChatHeadAlpha = btnResetChatHeadAlpha;
  this.btnResetChatHeads = btnResetChatHeads;
  this.btnResetClock = btnResetClock;
  this.btnResetCompactBubbles = btnResetCompactBubbles;
  this.btnResetDiscoverable = btnResetDiscoverable;
  this.btnResetFont = btnResetFont;
  this.btnResetFontSize = btnResetFontSize;
  this.btnResetJumpToBottom = btnResetJumpToBottom;
  this.btnResetMyBubble = btnResetMyBubble;
  this.btnResetNavBar = btnResetNavBar;
  this.btnResetNotifMaster = btnResetNotifMaster;
  this.btnResetNotifPreview = btnResetNotifPreview;
  this.btnResetNotifSounds = btnResetNotifSounds;
  this.btnResetReadReceipts = btnResetReadReceipts;
  this.btnResetRequirePassword = btnResetRequirePassword;
  this.btnResetTabOrder = btnResetTabOrder;
  this.btnResetTheirBubble = btnResetTheirBubble;
  this.btnResetTypingIndicators = btnResetTypingIndicators;
  this.btnResetUiFontSize = btnResetUiFontSize;
  this.btnResetUiOpacity = btnResetUiOpacity;
  this.btnResetUiTextColor = btnResetUiTextColor;
  this.btnSaveBranding = btnSaveBranding;
  this.btnServerAddress = btnServerAddress;
  this.btnSetupPIN = btnSetupPIN;
  this.btnShareApp = btnShareApp;
  this.btnTabOrder = btnTabOrder;
  this.btnTheirBubbleColor = btnTheirBubbleColor;
  this.cardAbout = cardAbout;
  this.cardAppearance = cardAppearance;
  this.cardBlocked = cardBlocked;
  this.cardBranding = cardBranding;
  this.cardNavigation = cardNavigation;
  this.cardNotifications = cardNotifications;
  this.cardPrivacy = cardPrivacy;
  this.cardSecurity = cardSecurity;
  this.cardSupport = cardSupport;
  this.chevronAbout = chevronAbout;
  this.chevronAppearance = chevronAppearance;
  this.chevronBlocked = chevronBlocked;
  this.chevronBranding = chevronBranding;
  this.chevronNavigation = chevronNavigation;
  this.chevronNotifications = chevronNotifications;
  this.chevronPrivacy = chevronPrivacy;
  this.chevronSecurity = chevronSecurity;
  this.chevronSupport = chevronSupport;
  this.containerBlockedUsers = containerBlockedUsers;
  this.etAppDisplayName = etAppDisplayName;
  this.etMyDisplayName = etMyDisplayName;
  this.etSplashText = etSplashText;
  this.headerAbout = headerAbout;
  this.headerAppearance = headerAppearance;
  this.headerBlocked = headerBlocked;
  this.headerBranding = headerBranding;
  this.headerNavigation = headerNavigation;
  this.headerNotifications = headerNotifications;
  this.headerPrivacy = headerPrivacy;
  this.headerSecurity = headerSecurity;
  this.headerSupport = headerSupport;
  this.ivBanner = ivBanner;
  this.ivProfilePic = ivProfilePic;
  this.layoutBanner = layoutBanner;
  this.layoutSecuritySubs = layoutSecuritySubs;
  this.presenceDot = presenceDot;
  this.rowAccentColor = rowAccentColor;
  this.rowAutoLogout = rowAutoLogout;
  this.rowBannerEnabled = rowBannerEnabled;
  this.rowBannerVisible = rowBannerVisible;
  this.rowBatteryOptimization = rowBatteryOptimization;
  this.rowButtonHaptics = rowButtonHaptics;
  this.rowChatHeadDismiss = rowChatHeadDismiss;
  this.rowChatHeadShape = rowChatHeadShape;
  this.rowChatHeadSnap = rowChatHeadSnap;
  this.rowChatHeads = rowChatHeads;
  this.rowClock = rowClock;
  this.rowCompactBubbles = rowCompactBubbles;
  this.rowDiscoverable = rowDiscoverable;
  this.rowFontFamily = rowFontFamily;
  this.rowJumpToBottom = rowJumpToBottom;
  this.rowMyBubbleColor = rowMyBubbleColor;
  this.rowNavBarTop = rowNavBarTop;
  this.rowNotifMaster = rowNotifMaster;
  this.rowNotifPreview = rowNotifPreview;
  this.rowNotifSounds = rowNotifSounds;
  this.rowPresence = rowPresence;
  this.rowReadReceipts = rowReadReceipts;
  this.rowRequirePassword = rowRequirePassword;
  this.rowTabOrder = rowTabOrder;
  this.rowTheirBubbleColor = rowTheirBubbleColor;
  this.rowTypingIndicators = rowTypingIndicators;
  this.rowUiTextColor = rowUiTextColor;
  this.seekbarChatHeadAlpha = seekbarChatHeadAlpha;
  this.seekbarFontSize = seekbarFontSize;
  this.seekbarStackOpacity = seekbarStackOpacity;
  this.seekbarUiFontSize = seekbarUiFontSize;
  this.seekbarUiOpacity = seekbarUiOpacity;
  this.switchAutoLogout = switchAutoLogout;
  this.switchBannerEnabled = switchBannerEnabled;
  this.switchBannerVisibleToContacts = switchBannerVisibleToContacts;
  this.switchButtonHaptics = switchButtonHaptics;
  this.switchChatHeadDismissOnTap = switchChatHeadDismissOnTap;
  this.switchChatHeadSnap = switchChatHeadSnap;
  this.switchChatHeads = switchChatHeads;
  this.switchCompactBubbles = switchCompactBubbles;
  this.switchDiscoverable = switchDiscoverable;
  this.switchJumpToBottom = switchJumpToBottom;
  this.switchNavBarTop = switchNavBarTop;
  this.switchNotificationPreview = switchNotificationPreview;
  this.switchNotificationSounds = switchNotificationSounds;
  this.switchNotificationsEnabled = switchNotificationsEnabled;
  this.switchReadReceipts = switchReadReceipts;
  this.switchRequirePassword = switchRequirePassword;
  this.switchTypingIndicators = switchTypingIndicators;
  this.switchUse24HourClock = switchUse24HourClock;
  this.switchUseBiometric = switchUseBiometric;
  this.switchUsePIN = switchUsePIN;
  this.switchUsePassword = switchUsePassword;
  this.tvAutoLogoutSub = tvAutoLogoutSub;
  this.tvBannerPlaceholder = tvBannerPlaceholder;
  this.tvBatteryOptStatus = tvBatteryOptStatus;
  this.tvBrandingStatus = tvBrandingStatus;
  this.tvBuildStamp = tvBuildStamp;
  this.tvChatHeadAlphaLabel = tvChatHeadAlphaLabel;
  this.tvChatHeadShape = tvChatHeadShape;
  this.tvFontFamilyLabel = tvFontFamilyLabel;
  this.tvFontSizeLabel = tvFontSizeLabel;
  this.tvInitials = tvInitials;
  this.tvNoBlockedUsers = tvNoBlockedUsers;
  this.tvPinStatus = tvPinStatus;
  this.tvPresenceValue = tvPresenceValue;
  this.tvStackOpacityLabel = tvStackOpacityLabel;
  this.tvTabOrderLabel = tvTabOrderLabel;
  this.tvUiFontSizeLabel = tvUiFontSizeLabel;
  this.tvUiOpacityLabel = tvUiOpacityLabel;
  this.tvUserSubtitle = tvUserSubtitle;
  this.tvUsername = tvUsername;
  this.tvVersionName = tvVersionName;
  this.viewAccentColor = viewAccentColor;
  this.viewMyBubbleColor = viewMyBubbleColor;
  this.viewTheirBubbleColor = viewTheirBubbleColor;
  this.viewUiTextColor = viewUiTextColor;
  this.vvBanner = vvBanner;
  // Adding a view takes five matching edits: a field, a constructor parameter, an assignment here,
  // a lookup block in bind, and an argument in bind's constructor call, all at corresponding
  // positions.
  this.vvProfilePic = vvProfilePic;
}

/**
 * Returns the root with its concrete ScrollView type. This covariantly overrides the ViewBinding
 * method that returns View, so callers can use scrolling methods without a cast.
 */
@Override
@NonNull
public ScrollView getRoot() {
  // Always the same object for a given binding, since the field is final and set only in the
  // constructor.
  return rootView;
}

/**
 * Delegates with no parent and no attaching. With a null root, LayoutInflater does not build
 * layout params from the root element's layout_ attributes, so whoever later adds this tree to a
 * container must supply them.
 */
@NonNull
public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // attachToRoot is always false here, even when attachToParent is true. With false,
  // LayoutInflater returns the layout's own root rather than parent, which bind needs. It still
  // uses parent, when one is given, to build layout params for that root from its layout_
  // attributes.
  View root = inflater.inflate(R.layout.fragment_profile, parent, false);
  // Attaching is done by hand after inflation so that the returned root stays the ScrollView. When
  // attachToParent is true the parent must be non-null, because it is dereferenced here.
  if (attachToParent) {
    parent.addView(root);
  }
  // Binding runs after addView. If a lookup fails, the exception is thrown while the inflated tree
  // is already attached to parent.
  return bind(root);
}

/**
 * Works on any view tree that carries this layout's ids, not only one coming from inflate.
 * rootView must itself be a ScrollView, because the constructor call casts it, and every lookup
 * searches the views beneath rootView.
 */
@NonNull
public static FragmentProfileBinding bind(@NonNull View rootView) {
  // Every child view is required; the first one not found is reported by its resource name.
  int id;
  // The labeled block serves as a structured exit. Each failed lookup breaks out of it and falls
  // through to the error path after it, while the success path returns from inside, so the code
  // after the block runs only on failure.
  missingId: {
    // id is updated before every lookup, so at any break it names exactly the view that was not
    // found. When adding a block, keep this assignment ahead of its lookup.
    id = R.id.avatarCircle;
    // findChildViewById is generic in its return type, so the CardView on the left decides the
    // cast. It returns null when no view under rootView has the id. A view of the wrong class
    // fails with ClassCastException right here and never reaches the null check.
    CardView avatarCircle = ViewBindings.findChildViewById(rootView, id);
    if (avatarCircle == null) {
      break missingId;
    }

    // Every block that follows uses the same pattern: set id, look up, break on null. Worked case:
    // if the layout lacks btnAccentColor, avatarCircle has already been found, id holds
    // R.id.btnAccentColor at the break, and the exception message ends in id/btnAccentColor.
    id = R.id.btnAccentColor;
    MaterialButton btnAccentColor = ViewBindings.findChildViewById(rootView, id);
    if (btnAccentColor == null) {
      break missingId;
    }

    id = R.id.btnAutoLogoutTime;
    MaterialButton btnAutoLogoutTime = ViewBindings.findChildViewById(rootView, id);
    if (btnAutoLogoutTime == null) {
      break missingId;
    }

    id = R.id.btnChangeUsername;
    MaterialButton btnChangeUsername = ViewBindings.findChildViewById(rootView, id);
    if (btnChangeUsername == null) {
      break missingId;
    }

    id = R.id.btnChatsTabBg;
    MaterialButton btnChatsTabBg = ViewBindings.findChildViewById(rootView, id);
    if (btnChatsTabBg == null) {
      break missingId;
    }

    id = R.id.btnChatsTabBgClear;
    MaterialButton btnChatsTabBgClear = ViewBindings.findChildViewById(rootView, id);
    if (btnChatsTabBgClear == null) {
      break missingId;
    }

    id = R.id.btnChatsTabImageBg;
    MaterialButton btnChatsTabImageBg = ViewBindings.findChildViewById(rootView, id);
    if (btnChatsTabImageBg == null) {
      break missingId;
    }

    id = R.id.btnClearHistory;
    MaterialButton btnClearHistory = ViewBindings.findChildViewById(rootView, id);
    if (btnClearHistory == null) {
      break missingId;
    }

    id = R.id.btnContactsTabBg;
    MaterialButton btnContactsTabBg = ViewBindings.findChildViewById(rootView, id);
    if (btnContactsTabBg == null) {
      break missingId;
    }

    id = R.id.btnContactsTabBgClear;
    MaterialButton btnContactsTabBgClear = ViewBindings.findChildViewById(rootView, id);
    if (btnContactsTabBgClear == null) {
      break missingId;
    }

    id = R.id.btnContactsTabImageBg;
    MaterialButton btnContactsTabImageBg = ViewBindings.findChildViewById(rootView, id);
    if (btnContactsTabImageBg == null) {
      break missingId;
    }

    // A btn name with a CardView type. The lookup succeeds only if the element carrying this id is
    // a CardView or a subclass of it.
    id = R.id.btnEditBanner;
    CardView btnEditBanner = ViewBindings.findChildViewById(rootView, id);
    if (btnEditBanner == null) {
      break missingId;
    }

    id = R.id.btnEditPhoto;
    CardView btnEditPhoto = ViewBindings.findChildViewById(rootView, id);
    if (btnEditPhoto == null) {
      break missingId;
    }

    id = R.id.btnExportIdentity;
    MaterialButton btnExportIdentity = ViewBindings.findChildViewById(rootView, id);
    if (btnExportIdentity == null) {
      break missingId;
    }

    id = R.id.btnFontFamily;
    MaterialButton btnFontFamily = ViewBindings.findChildViewById(rootView, id);
    if (btnFontFamily == null) {
      break missingId;
    }

    id = R.id.btnGenerateBrandedApk;
    MaterialButton btnGenerateBrandedApk = ViewBindings.findChildViewById(rootView, id);
    if (btnGenerateBrandedApk == null) {
      break missingId;
    }

    // Assigned to TextView, so a MaterialButton under this id would also bind, since
    // MaterialButton extends TextView through Button. The reverse does not hold for the
    // MaterialButton fields.
    id = R.id.btnHideSupportBlock;
    TextView btnHideSupportBlock = ViewBindings.findChildViewById(rootView, id);
    if (btnHideSupportBlock == null) {
      break missingId;
    }

    id = R.id.btnKofi;
    MaterialButton btnKofi = ViewBindings.findChildViewById(rootView, id);
    if (btnKofi == null) {
      break missingId;
    }

    id = R.id.btnLauncherPack;
    MaterialButton btnLauncherPack = ViewBindings.findChildViewById(rootView, id);
    if (btnLauncherPack == null) {
      break missingId;
    }

    id = R.id.btnLogout;
    MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
    if (btnLogout == null) {
      break missingId;
    }

    id = R.id.btnMyBubbleColor;
    MaterialButton btnMyBubbleColor = ViewBindings.findChildViewById(rootView, id);
    if (btnMyBubbleColor == null) {
      break missingId;
    }

    id = R.id.btnPanicWipe;
    MaterialButton btnPanicWipe = ViewBindings.findChildViewById(rootView, id);
    if (btnPanicWipe == null) {
      break missingId;
    }

    id = R.id.btnPickBrandLogo;
    MaterialButton btnPickBrandLogo = ViewBindings.findChildViewById(rootView, id);
    if (btnPickBrandLogo == null) {
      break missingId;
    }

    id = R.id.btnPickLauncherIcon;
    MaterialButton btnPickLauncherIcon = ViewBindings.findChildViewById(rootView, id);
    if (btnPickLauncherIcon == null) {
      break missingId;
    }

    id = R.id.btnPickUiTextColor;
    MaterialButton btnPickUiTextColor = ViewBindings.findChildViewById(rootView, id);
    if (btnPickUiTextColor == null) {
      break missingId;
    }

    id = R.id.btnProfileTabBg;
    MaterialButton btnProfileTabBg = ViewBindings.findChildViewById(rootView, id);
    if (btnProfileTabBg == null) {
      break missingId;
    }

    id = R.id.btnProfileTabBgClear;
    MaterialButton btnProfileTabBgClear = ViewBindings.findChildViewById(rootView, id);
    if (btnProfileTabBgClear == null) {
      break missingId;
    }

    id = R.id.btnProfileTabImageBg;
    MaterialButton btnProfileTabImageBg = ViewBindings.findChildViewById(rootView, id);
    if (btnProfileTabImageBg == null) {
      break missingId;
    }

    // From here the reset lookups mostly bind to ImageView. An ImageButton in the layout would
    // also pass, because ImageButton extends ImageView.
    id = R.id.btnResetAccent;
    ImageView btnResetAccent = ViewBindings.findChildViewById(rootView, id);
    if (btnResetAccent == null) {
      break missingId;
    }

    // btnResetAllSettings interrupts the run of ImageView reset ids. It is still checked in field
    // order, between btnResetAccent and btnResetAutoLogout, like any other view.
    id = R.id.btnResetAllSettings;
    MaterialButton btnResetAllSettings = ViewBindings.findChildViewById(rootView, id);
    if (btnResetAllSettings == null) {
      break missingId;
    }

    id = R.id.btnResetAutoLogout;
    ImageView btnResetAutoLogout = ViewBindings.findChildViewById(rootView, id);
    if (btnResetAutoLogout == null) {
      break missingId;
    }

    id = R.id.btnResetBannerEnabled;
    ImageView btnResetBannerEnabled = ViewBindings.findChildViewById(rootView, id);
    if (btnResetBannerEnabled == null) {
      break missingId;
    }

    id = R.id.btnResetBannerVisible;
    ImageView btnResetBannerVisible = ViewBindings.findChildViewById(rootView, id);
    if (btnResetBannerVisible == null) {
      break missingId;
    }

    id = R.id.btnResetButtonHaptics;
    ImageView btnResetButtonHaptics = ViewBindings.findChildViewById(rootView, id);
    if (btnResetButtonHaptics == null) {
      break missingId;
    }

    id = R.id.btnResetChatHeadAlpha;
    ImageView btnResetChatHeadAlpha = ViewBindings.findChildViewById(rootView, id);
    if (btnResetChatHeadAlpha == null) {
      break missingId;
    }

    id = R.id.btnResetChatHeads;
    ImageView btnResetChatHeads = ViewBindings.findChildViewById(rootView, id);
    if (btnResetChatHeads == null) {
      break missingId;
    }

    id = R.id.btnResetClock;
    ImageView btnResetClock = ViewBindings.findChildViewById(rootView, id);
    if (btnResetClock == null) {
      break missingId;
    }

    id = R.id.btnResetCompactBubbles;
    ImageView btnResetCompactBubbles = ViewBindings.findChildViewById(rootView, id);
    if (btnResetCompactBubbles == null) {
      break missingId;
    }

    id = R.id.btnResetDiscoverable;
    ImageView btnResetDiscoverable = ViewBindings.findChildViewById(rootView, id);
    if (btnResetDiscoverable == null) {
      break missingId;
    }

    id = R.id.btnResetFont;
    ImageView btnResetFont = ViewBindings.findChildViewById(rootView, id);
    if (btnResetFont == null) {
      break missingId;
    }

    id = R.id.btnResetFontSize;
    ImageView btnResetFontSize = ViewBindings.findChildViewById(rootView, id);
    if (btnResetFontSize == null) {
      break missingId;
    }

    id = R.id.btnResetJumpToBottom;
    ImageView btnResetJumpToBottom = ViewBindings.findChildViewById(rootView, id);
    if (btnResetJumpToBottom == null) {
      break missingId;
    }

    id = R.id.btnResetMyBubble;
    ImageView btnResetMyBubble = ViewBindings.findChildViewById(rootView, id);
    if (btnResetMyBubble == null) {
      break missingId;
    }

    id = R.id.btnResetNavBar;
    ImageView btnResetNavBar = ViewBindings.findChildViewById(rootView, id);
    if (btnResetNavBar == null) {
      break missingId;
    }

    id = R.id.btnResetNotifMaster;
    ImageView btnResetNotifMaster = ViewBindings.findChildViewById(rootView, id);
    if (btnResetNotifMaster == null) {
      break missingId;
    }

    id = R.id.btnResetNotifPreview;
    ImageView btnResetNotifPreview = ViewBindings.findChildViewById(rootView, id);
    if (btnResetNotifPreview == null) {
      break missingId;
    }

    id = R.id.btnResetNotifSounds;
    ImageView btnResetNotifSounds = ViewBindings.findChildViewById(rootView, id);
    if (btnResetNotifSounds == null) {
      break missingId;
    }

    id = R.id.btnResetReadReceipts;
    ImageView btnResetReadReceipts = ViewBindings.findChildViewById(rootView, id);
    if (btnResetReadReceipts == null) {
      break missingId;
    }

    id = R.id.btnResetRequirePassword;
    ImageView btnResetRequirePassword = ViewBindings.findChildViewById(rootView, id);
    if (btnResetRequirePassword == null) {
      break missingId;
    }

    id = R.id.btnResetTabOrder;
    ImageView btnResetTabOrder = ViewBindings.findChildViewById(rootView, id);
    if (btnResetTabOrder == null) {
      break missingId;
    }

    id = R.id.btnResetTheirBubble;
    ImageView btnResetTheirBubble = ViewBindings.findChildViewById(rootView, id);
    if (btnResetTheirBubble == null) {
      break missingId;
    }

    id = R.id.btnResetTypingIndicators;
    ImageView btnResetTypingIndicators = ViewBindings.findChildViewById(rootView, id);
    if (btnResetTypingIndicators == null) {
      break missingId;
    }

    id = R.id.btnResetUiFontSize;
    ImageView btnResetUiFontSize = ViewBindings.findChildViewById(rootView, id);
    if (btnResetUiFontSize == null) {
      break missingId;
    }

    id = R.id.btnResetUiOpacity;
    ImageView btnResetUiOpacity = ViewBindings.findChildViewById(rootView, id);
    if (btnResetUiOpacity == null) {
      break missingId;
    }

    id = R.id.btnResetUiTextColor;
    ImageView btnResetUiTextColor = ViewBindings.findChildViewById(rootView, id);
    if (btnResetUiTextColor == null) {
      break missingId;
    }

    id = R.id.btnSaveBranding;
    MaterialButton btnSaveBranding = ViewBindings.findChildViewById(rootView, id);
    if (btnSaveBranding == null) {
      break missingId;
    }

    id = R.id.btnServerAddress;
    MaterialButton btnServerAddress = ViewBindings.findChildViewById(rootView, id);
    if (btnServerAddress == null) {
      break missingId;
    }

    id = R.id.btnSetupPIN;
    MaterialButton btnSetupPIN = ViewBindings.findChildViewById(rootView, id);
    if (btnSetupPIN == null) {
      break missingId;
    }

    id = R.id.btnShareApp;
    MaterialButton btnShareApp = ViewBindings.findChildViewById(rootView, id);
    if (btnShareApp == null) {
      break missingId;
    }

    id = R.id.btnTabOrder;
    MaterialButton btnTabOrder = ViewBindings.findChildViewById(rootView, id);
    if (btnTabOrder == null) {
      break missingId;
    }

    id = R.id.btnTheirBubbleColor;
    MaterialButton btnTheirBubbleColor = ViewBindings.findChildViewById(rootView, id);
    if (btnTheirBubbleColor == null) {
      break missingId;
    }

    // Lookups depend only on ids, not on nesting. A card can sit anywhere under rootView, and
    // moving views between containers in the layout leaves this code unaffected as long as ids and
    // classes stay the same.
    id = R.id.cardAbout;
    CardView cardAbout = ViewBindings.findChildViewById(rootView, id);
    if (cardAbout == null) {
      break missingId;
    }

    id = R.id.cardAppearance;
    CardView cardAppearance = ViewBindings.findChildViewById(rootView, id);
    if (cardAppearance == null) {
      break missingId;
    }

    id = R.id.cardBlocked;
    CardView cardBlocked = ViewBindings.findChildViewById(rootView, id);
    if (cardBlocked == null) {
      break missingId;
    }

    id = R.id.cardBranding;
    CardView cardBranding = ViewBindings.findChildViewById(rootView, id);
    if (cardBranding == null) {
      break missingId;
    }

    id = R.id.cardNavigation;
    CardView cardNavigation = ViewBindings.findChildViewById(rootView, id);
    if (cardNavigation == null) {
      break missingId;
    }

    id = R.id.cardNotifications;
    CardView cardNotifications = ViewBindings.findChildViewById(rootView, id);
    if (cardNotifications == null) {
      break missingId;
    }

    id = R.id.cardPrivacy;
    CardView cardPrivacy = ViewBindings.findChildViewById(rootView, id);
    if (cardPrivacy == null) {
      break missingId;
    }

    id = R.id.cardSecurity;
    CardView cardSecurity = ViewBindings.findChildViewById(rootView, id);
    if (cardSecurity == null) {
      break missingId;
    }

    id = R.id.cardSupport;
    CardView cardSupport = ViewBindings.findChildViewById(rootView, id);
    if (cardSupport == null) {
      break missingId;
    }

    // Duplicate ids are not reported. The lookup returns one matching view, and any other element
    // reusing the same id cannot be reached through this binding.
    id = R.id.chevronAbout;
    ImageView chevronAbout = ViewBindings.findChildViewById(rootView, id);
    if (chevronAbout == null) {
      break missingId;
    }

    id = R.id.chevronAppearance;
    ImageView chevronAppearance = ViewBindings.findChildViewById(rootView, id);
    if (chevronAppearance == null) {
      break missingId;
    }

    id = R.id.chevronBlocked;
    ImageView chevronBlocked = ViewBindings.findChildViewById(rootView, id);
    if (chevronBlocked == null) {
      break missingId;
    }

    id = R.id.chevronBranding;
    ImageView chevronBranding = ViewBindings.findChildViewById(rootView, id);
    if (chevronBranding == null) {
      break missingId;
    }

    id = R.id.chevronNavigation;
    ImageView chevronNavigation = ViewBindings.findChildViewById(rootView, id);
    if (chevronNavigation == null) {
      break missingId;
    }

    id = R.id.chevronNotifications;
    ImageView chevronNotifications = ViewBindings.findChildViewById(rootView, id);
    if (chevronNotifications == null) {
      break missingId;
    }

    id = R.id.chevronPrivacy;
    ImageView chevronPrivacy = ViewBindings.findChildViewById(rootView, id);
    if (chevronPrivacy == null) {
      break missingId;
    }

    id = R.id.chevronSecurity;
    ImageView chevronSecurity = ViewBindings.findChildViewById(rootView, id);
    if (chevronSecurity == null) {
      break missingId;
    }

    id = R.id.chevronSupport;
    ImageView chevronSupport = ViewBindings.findChildViewById(rootView, id);
    if (chevronSupport == null) {
      break missingId;
    }

    // A container is bound like a leaf view. Its own children are neither searched for nor checked
    // here, so views added to it later need no entry in this class.
    id = R.id.containerBlockedUsers;
    LinearLayout containerBlockedUsers = ViewBindings.findChildViewById(rootView, id);
    if (containerBlockedUsers == null) {
      break missingId;
    }

    // A plain EditText under this id fails with ClassCastException, since the cast goes down the
    // class hierarchy to TextInputEditText.
    id = R.id.etAppDisplayName;
    TextInputEditText etAppDisplayName = ViewBindings.findChildViewById(rootView, id);
    if (etAppDisplayName == null) {
      break missingId;
    }

    id = R.id.etMyDisplayName;
    TextInputEditText etMyDisplayName = ViewBindings.findChildViewById(rootView, id);
    if (etMyDisplayName == null) {
      break missingId;
    }

    id = R.id.etSplashText;
    TextInputEditText etSplashText = ViewBindings.findChildViewById(rootView, id);
    if (etSplashText == null) {
      break missingId;
    }

    // The header lookups sit in the same sequence as the cards and chevrons with matching
    // suffixes. A missing header is therefore reported only after all cards, chevrons,
    // containerBlockedUsers and the et fields were found.
    id = R.id.headerAbout;
    LinearLayout headerAbout = ViewBindings.findChildViewById(rootView, id);
    if (headerAbout == null) {
      break missingId;
    }

    id = R.id.headerAppearance;
    LinearLayout headerAppearance = ViewBindings.findChildViewById(rootView, id);
    if (headerAppearance == null) {
      break missingId;
    }

    id = R.id.headerBlocked;
    LinearLayout headerBlocked = ViewBindings.findChildViewById(rootView, id);
    if (headerBlocked == null) {
      break missingId;
    }

    id = R.id.headerBranding;
    LinearLayout headerBranding = ViewBindings.findChildViewById(rootView, id);
    if (headerBranding == null) {
      break missingId;
    }

    id = R.id.headerNavigation;
    LinearLayout headerNavigation = ViewBindings.findChildViewById(rootView, id);
    if (headerNavigation == null) {
      break missingId;
    }

    id = R.id.headerNotifications;
    LinearLayout headerNotifications = ViewBindings.findChildViewById(rootView, id);
    if (headerNotifications == null) {
      break missingId;
    }

    id = R.id.headerPrivacy;
    LinearLayout headerPrivacy = ViewBindings.findChildViewById(rootView, id);
    if (headerPrivacy == null) {
      break missingId;
    }

    id = R.id.headerSecurity;
    LinearLayout headerSecurity = ViewBindings.findChildViewById(rootView, id);
    if (headerSecurity == null) {
      break missingId;
    }

    id = R.id.headerSupport;
    LinearLayout headerSupport = ViewBindings.findChildViewById(rootView, id);
    if (headerSupport == null) {
      break missingId;
    }

    // Visibility does not matter here. A view whose visibility is gone is still in the tree and is
    // found, so hiding views in the layout never triggers the missing-view path; only removing
    // them does.
    id = R.id.ivBanner;
    ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);
    if (ivBanner == null) {
      break missingId;
    }

    id = R.id.ivProfilePic;
    ImageView ivProfilePic = ViewBindings.findChildViewById(rootView, id);
    if (ivProfilePic == null) {
      break missingId;
    }

    // Only a FrameLayout or a subclass passes. Replacing it with another ViewGroup in the layout
    // breaks binding even if its children stay the same.
    id = R.id.layoutBanner;
    FrameLayout layoutBanner = ViewBindings.findChildViewById(rootView, id);
    if (layoutBanner == null) {
      break missingId;
    }

    id = R.id.layoutSecuritySubs;
    LinearLayout layoutSecuritySubs = ViewBindings.findChildViewById(rootView, id);
    if (layoutSecuritySubs == null) {
      break missingId;
    }

    // Like the color views further down, this is assigned to plain View. It fails only when the id
    // is absent, never because of the view's class.
    id = R.id.presenceDot;
    View presenceDot = ViewBindings.findChildViewById(rootView, id);
    if (presenceDot == null) {
      break missingId;
    }

    // The row lookups run in the same order as the row fields. A missing row is reported before
    // any seekbar, switch or text view is checked.
    id = R.id.rowAccentColor;
    LinearLayout rowAccentColor = ViewBindings.findChildViewById(rootView, id);
    if (rowAccentColor == null) {
      break missingId;
    }

    id = R.id.rowAutoLogout;
    LinearLayout rowAutoLogout = ViewBindings.findChildViewById(rootView, id);
    if (rowAutoLogout == null) {
      break missingId;
    }

    id = R.id.rowBannerEnabled;
    LinearLayout rowBannerEnabled = ViewBindings.findChildViewById(rootView, id);
    if (rowBannerEnabled == null) {
      break missingId;
    }

    id = R.id.rowBannerVisible;
    LinearLayout rowBannerVisible = ViewBindings.findChildViewById(rootView, id);
    if (rowBannerVisible == null) {
      break missingId;
    }

    id = R.id.rowBatteryOptimization;
    LinearLayout rowBatteryOptimization = ViewBindings.findChildViewById(rootView, id);
    if (rowBatteryOptimization == null) {
      break missingId;
    }

    id = R.id.rowButtonHaptics;
    LinearLayout rowButtonHaptics = ViewBindings.findChildViewById(rootView, id);
    if (rowButtonHaptics == null) {
      break missingId;
    }

    id = R.id.rowChatHeadDismiss;
    LinearLayout rowChatHeadDismiss = ViewBindings.findChildViewById(rootView, id);
    if (rowChatHeadDismiss == null) {
      break missingId;
    }

    id = R.id.rowChatHeadShape;
    LinearLayout rowChatHeadShape = ViewBindings.findChildViewById(rootView, id);
    if (rowChatHeadShape == null) {
      break missingId;
    }

    id = R.id.rowChatHeadSnap;
    LinearLayout rowChatHeadSnap = ViewBindings.findChildViewById(rootView, id);
    if (rowChatHeadSnap == null) {
      break missingId;
    }

    id = R.id.rowChatHeads;
    LinearLayout rowChatHeads = ViewBindings.findChildViewById(rootView, id);
    if (rowChatHeads == null) {
      break missingId;
    }

    id = R.id.rowClock;
    LinearLayout rowClock = ViewBindings.findChildViewById(rootView, id);
    if (rowClock == null) {
      break missingId;
    }

    id = R.id.rowCompactBubbles;
    LinearLayout rowCompactBubbles = ViewBindings.findChildViewById(rootView, id);
    if (rowCompactBubbles == null) {
      break missingId;
    }

    id = R.id.rowDiscoverable;
    LinearLayout rowDiscoverable = ViewBindings.findChildViewById(rootView, id);
    if (rowDiscoverable == null) {
      break missingId;
    }

    id = R.id.rowFontFamily;
    LinearLayout rowFontFamily = ViewBindings.findChildViewById(rootView, id);
    if (rowFontFamily == null) {
      break missingId;
    }

    id = R.id.rowJumpToBottom;
    LinearLayout rowJumpToBottom = ViewBindings.findChildViewById(rootView, id);
    if (rowJumpToBottom == null) {
      break missingId;
    }

    id = R.id.rowMyBubbleColor;
    LinearLayout rowMyBubbleColor = ViewBindings.findChildViewById(rootView, id);
    if (rowMyBubbleColor == null) {
      break missingId;
    }

    id = R.id.rowNavBarTop;
    LinearLayout rowNavBarTop = ViewBindings.findChildViewById(rootView, id);
    if (rowNavBarTop == null) {
      break missingId;
    }

    id = R.id.rowNotifMaster;
    LinearLayout rowNotifMaster = ViewBindings.findChildViewById(rootView, id);
    if (rowNotifMaster == null) {
      break missingId;
    }

    id = R.id.rowNotifPreview;
    LinearLayout rowNotifPreview = ViewBindings.findChildViewById(rootView, id);
    if (rowNotifPreview == null) {
      break missingId;
    }

    id = R.id.rowNotifSounds;
    LinearLayout rowNotifSounds = ViewBindings.findChildViewById(rootView, id);
    if (rowNotifSounds == null) {
      break missingId;
    }

    id = R.id.rowPresence;
    LinearLayout rowPresence = ViewBindings.findChildViewById(rootView, id);
    if (rowPresence == null) {
      break missingId;
    }

    id = R.id.rowReadReceipts;
    LinearLayout rowReadReceipts = ViewBindings.findChildViewById(rootView, id);
    if (rowReadReceipts == null) {
      break missingId;
    }

    id = R.id.rowRequirePassword;
    LinearLayout rowRequirePassword = ViewBindings.findChildViewById(rootView, id);
    if (rowRequirePassword == null) {
      break missingId;
    }

    id = R.id.rowTabOrder;
    LinearLayout rowTabOrder = ViewBindings.findChildViewById(rootView, id);
    if (rowTabOrder == null) {
      break missingId;
    }

    id = R.id.rowTheirBubbleColor;
    LinearLayout rowTheirBubbleColor = ViewBindings.findChildViewById(rootView, id);
    if (rowTheirBubbleColor == null) {
      break missingId;
    }

    id = R.id.rowTypingIndicators;
    LinearLayout rowTypingIndicators = ViewBindings.findChildViewById(rootView, id);
    if (rowTypingIndicators == null) {
      break missingId;
    }

    id = R.id.rowUiTextColor;
    LinearLayout rowUiTextColor = ViewBindings.findChildViewById(rootView, id);
    if (rowUiTextColor == null) {
      break missingId;
    }

    // SeekBar is the platform widget. An AppCompatSeekBar in the layout also binds here, because
    // it extends SeekBar.
    id = R.id.seekbarChatHeadAlpha;
    SeekBar seekbarChatHeadAlpha = ViewBindings.findChildViewById(rootView, id);
    if (seekbarChatHeadAlpha == null) {
      break missingId;
    }

    id = R.id.seekbarFontSize;
    SeekBar seekbarFontSize = ViewBindings.findChildViewById(rootView, id);
    if (seekbarFontSize == null) {
      break missingId;
    }

    id = R.id.seekbarStackOpacity;
    SeekBar seekbarStackOpacity = ViewBindings.findChildViewById(rootView, id);
    if (seekbarStackOpacity == null) {
      break missingId;
    }

    id = R.id.seekbarUiFontSize;
    SeekBar seekbarUiFontSize = ViewBindings.findChildViewById(rootView, id);
    if (seekbarUiFontSize == null) {
      break missingId;
    }

    id = R.id.seekbarUiOpacity;
    SeekBar seekbarUiOpacity = ViewBindings.findChildViewById(rootView, id);
    if (seekbarUiOpacity == null) {
      break missingId;
    }

    // SwitchMaterial extends SwitchCompat. A plain SwitchCompat under one of these ids fails the
    // cast, so the layout must use SwitchMaterial or a subclass.
    id = R.id.switchAutoLogout;
    SwitchMaterial switchAutoLogout = ViewBindings.findChildViewById(rootView, id);
    if (switchAutoLogout == null) {
      break missingId;
    }

    id = R.id.switchBannerEnabled;
    SwitchMaterial switchBannerEnabled = ViewBindings.findChildViewById(rootView, id);
    if (switchBannerEnabled == null) {
      break missingId;
    }

    id = R.id.switchBannerVisibleToContacts;
    SwitchMaterial switchBannerVisibleToContacts = ViewBindings.findChildViewById(rootView, id);
    if (switchBannerVisibleToContacts == null) {
      break missingId;
    }

    id = R.id.switchButtonHaptics;
    SwitchMaterial switchButtonHaptics = ViewBindings.findChildViewById(rootView, id);
    if (switchButtonHaptics == null) {
      break missingId;
    }

    id = R.id.switchChatHeadDismissOnTap;
    SwitchMaterial switchChatHeadDismissOnTap = ViewBindings.findChildViewById(rootView, id);
    if (switchChatHeadDismissOnTap == null) {
      break missingId;
    }

    id = R.id.switchChatHeadSnap;
    SwitchMaterial switchChatHeadSnap = ViewBindings.findChildViewById(rootView, id);
    if (switchChatHeadSnap == null) {
      break missingId;
    }

    id = R.id.switchChatHeads;
    SwitchMaterial switchChatHeads = ViewBindings.findChildViewById(rootView, id);
    if (switchChatHeads == null) {
      break missingId;
    }

    id = R.id.switchCompactBubbles;
    SwitchMaterial switchCompactBubbles = ViewBindings.findChildViewById(rootView, id);
    if (switchCompactBubbles == null) {
      break missingId;
    }

    id = R.id.switchDiscoverable;
    SwitchMaterial switchDiscoverable = ViewBindings.findChildViewById(rootView, id);
    if (switchDiscoverable == null) {
      break missingId;
    }

    id = R.id.switchJumpToBottom;
    SwitchMaterial switchJumpToBottom = ViewBindings.findChildViewById(rootView, id);
    if (switchJumpToBottom == null) {
      break missingId;
    }

    id = R.id.switchNavBarTop;
    SwitchMaterial switchNavBarTop = ViewBindings.findChildViewById(rootView, id);
    if (switchNavBarTop == null) {
      break missingId;
    }

    id = R.id.switchNotificationPreview;
    SwitchMaterial switchNotificationPreview = ViewBindings.findChildViewById(rootView, id);
    if (switchNotificationPreview == null) {
      break missingId;
    }

    id = R.id.switchNotificationSounds;
    SwitchMaterial switchNotificationSounds = ViewBindings.findChildViewById(rootView, id);
    if (switchNotificationSounds == null) {
      break missingId;
    }

    id = R.id.switchNotificationsEnabled;
    SwitchMaterial switchNotificationsEnabled = ViewBindings.findChildViewById(rootView, id);
    if (switchNotificationsEnabled == null) {
      break missingId;
    }

    id = R.id.switchReadReceipts;
    SwitchMaterial switchReadReceipts = ViewBindings.findChildViewById(rootView, id);
    if (switchReadReceipts == null) {
      break missingId;
    }

    id = R.id.switchRequirePassword;
    SwitchMaterial switchRequirePassword = ViewBindings.findChildViewById(rootView, id);
    if (switchRequirePassword == null) {
      break missingId;
    }

    id = R.id.switchTypingIndicators;
    SwitchMaterial switchTypingIndicators = ViewBindings.findChildViewById(rootView, id);
    if (switchTypingIndicators == null) {
      break missingId;
    }

    id = R.id.switchUse24HourClock;
    SwitchMaterial switchUse24HourClock = ViewBindings.findChildViewById(rootView, id);
    if (switchUse24HourClock == null) {
      break missingId;
    }

    id = R.id.switchUseBiometric;
    SwitchMaterial switchUseBiometric = ViewBindings.findChildViewById(rootView, id);
    if (switchUseBiometric == null) {
      break missingId;
    }

    id = R.id.switchUsePIN;
    SwitchMaterial switchUsePIN = ViewBindings.findChildViewById(rootView, id);
    if (switchUsePIN == null) {
      break missingId;
    }

    id = R.id.switchUsePassword;
    SwitchMaterial switchUsePassword = ViewBindings.findChildViewById(rootView, id);
    if (switchUsePassword == null) {
      break missingId;
    }

    // Text views are bound without regard to their content. An empty or unset text still passes,
    // because only presence and class are checked.
    id = R.id.tvAutoLogoutSub;
    TextView tvAutoLogoutSub = ViewBindings.findChildViewById(rootView, id);
    if (tvAutoLogoutSub == null) {
      break missingId;
    }

    id = R.id.tvBannerPlaceholder;
    TextView tvBannerPlaceholder = ViewBindings.findChildViewById(rootView, id);
    if (tvBannerPlaceholder == null) {
      break missingId;
    }

    id = R.id.tvBatteryOptStatus;
    TextView tvBatteryOptStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvBatteryOptStatus == null) {
      break missingId;
    }

    id = R.id.tvBrandingStatus;
    TextView tvBrandingStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvBrandingStatus == null) {
      break missingId;
    }

    id = R.id.tvBuildStamp;
    TextView tvBuildStamp = ViewBindings.findChildViewById(rootView, id);
    if (tvBuildStamp == null) {
      break missingId;
    }

    id = R.id.tvChatHeadAlphaLabel;
    TextView tvChatHeadAlphaLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvChatHeadAlphaLabel == null) {
      break missingId;
    }

    id = R.id.tvChatHeadShape;
    TextView tvChatHeadShape = ViewBindings.findChildViewById(rootView, id);
    if (tvChatHeadShape == null) {
      break missingId;
    }

    id = R.id.tvFontFamilyLabel;
    TextView tvFontFamilyLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvFontFamilyLabel == null) {
      break missingId;
    }

    id = R.id.tvFontSizeLabel;
    TextView tvFontSizeLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvFontSizeLabel == null) {
      break missingId;
    }

    id = R.id.tvInitials;
    TextView tvInitials = ViewBindings.findChildViewById(rootView, id);
    if (tvInitials == null) {
      break missingId;
    }

    id = R.id.tvNoBlockedUsers;
    TextView tvNoBlockedUsers = ViewBindings.findChildViewById(rootView, id);
    if (tvNoBlockedUsers == null) {
      break missingId;
    }

    id = R.id.tvPinStatus;
    TextView tvPinStatus = ViewBindings.findChildViewById(rootView, id);
    if (tvPinStatus == null) {
      break missingId;
    }

    id = R.id.tvPresenceValue;
    TextView tvPresenceValue = ViewBindings.findChildViewById(rootView, id);
    if (tvPresenceValue == null) {
      break missingId;
    }

    id = R.id.tvStackOpacityLabel;
    TextView tvStackOpacityLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvStackOpacityLabel == null) {
      break missingId;
    }

    id = R.id.tvTabOrderLabel;
    TextView tvTabOrderLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvTabOrderLabel == null) {
      break missingId;
    }

    id = R.id.tvUiFontSizeLabel;
    TextView tvUiFontSizeLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvUiFontSizeLabel == null) {
      break missingId;
    }

    id = R.id.tvUiOpacityLabel;
    TextView tvUiOpacityLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvUiOpacityLabel == null) {
      break missingId;
    }

    id = R.id.tvUserSubtitle;
    TextView tvUserSubtitle = ViewBindings.findChildViewById(rootView, id);
    if (tvUserSubtitle == null) {
      break missingId;
    }

    id = R.id.tvUsername;
    TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
    if (tvUsername == null) {
      break missingId;
    }

    id = R.id.tvVersionName;
    TextView tvVersionName = ViewBindings.findChildViewById(rootView, id);
    if (tvVersionName == null) {
      break missingId;
    }

    // The color views, like presenceDot, fail only on a missing id, because plain View is the
    // widest type a lookup can be assigned to.
    id = R.id.viewAccentColor;
    View viewAccentColor = ViewBindings.findChildViewById(rootView, id);
    if (viewAccentColor == null) {
      break missingId;
    }

    id = R.id.viewMyBubbleColor;
    View viewMyBubbleColor = ViewBindings.findChildViewById(rootView, id);
    if (viewMyBubbleColor == null) {
      break missingId;
    }

    id = R.id.viewTheirBubbleColor;
    View viewTheirBubbleColor = ViewBindings.findChildViewById(rootView, id);
    if (viewTheirBubbleColor == null) {
      break missingId;
    }

    id = R.id.viewUiTextColor;
    View viewUiTextColor = ViewBindings.findChildViewById(rootView, id);
    if (viewUiTextColor == null) {
      break missingId;
    }

    // A SurfaceView under this id fails. SurfaceView and TextureView are separate subclasses of
    // View, so neither casts to the other.
    id = R.id.vvBanner;
    TextureView vvBanner = ViewBindings.findChildViewById(rootView, id);
    if (vvBanner == null) {
      break missingId;
    }

    // Final check. Reaching the next statement means every lookup above returned a view of the
    // declared type.
    id = R.id.vvProfilePic;
    TextureView vvProfilePic = ViewBindings.findChildViewById(rootView, id);
    if (vvProfilePic == null) {
      break missingId;
    }

    // The ScrollView cast is the one check left. A root of another type throws ClassCastException
    // here, after all child lookups have passed, rather than the missing-view exception. The
    // arguments must follow the constructor's parameter order exactly.
    return new FragmentProfileBinding((ScrollView) rootView, avatarCircle, btnAccentColor,
        btnAutoLogoutTime, btnChangeUsername, btnChatsTabBg, btnChatsTabBgClear, btnChatsTabImageBg,
        btnClearHistory, btnContactsTabBg, btnContactsTabBgClear, btnContactsTabImageBg,
        btnEditBanner, btnEditPhoto, btnExportIdentity, btnFontFamily, btnGenerateBrandedApk,
        btnHideSupportBlock, btnKofi, btnLauncherPack, btnLogout, btnMyBubbleColor, btnPanicWipe,
        btnPickBrandLogo, btnPickLauncherIcon, btnPickUiTextColor, btnProfileTabBg,
        btnProfileTabBgClear, btnProfileTabImageBg, btnResetAccent, btnResetAllSettings,
        btnResetAutoLogout, btnResetBannerEnabled, btnResetBannerVisible, btnResetButtonHaptics,
        btnResetChatHeadAlpha, btnResetChatHeads, btnResetClock, btnResetCompactBubbles,
        btnResetDiscoverable, btnResetFont, btnResetFontSize, btnResetJumpToBottom,
        btnResetMyBubble, btnResetNavBar, btnResetNotifMaster, btnResetNotifPreview,
        btnResetNotifSounds, btnResetReadReceipts, btnResetRequirePassword, btnResetTabOrder,
        btnResetTheirBubble, btnResetTypingIndicators, btnResetUiFontSize, btnResetUiOpacity,
        btnResetUiTextColor, btnSaveBranding, btnServerAddress, btnSetupPIN, btnShareApp,
        btnTabOrder, btnTheirBubbleColor, cardAbout, cardAppearance, cardBlocked, cardBranding,
        cardNavigation, cardNotifications, cardPrivacy, cardSecurity, cardSupport, chevronAbout,
        chevronAppearance, chevronBlocked, chevronBranding, chevronNavigation, chevronNotifications,
        chevronPrivacy, chevronSecurity, chevronSupport, containerBlockedUsers, etAppDisplayName,
        etMyDisplayName, etSplashText, headerAbout, headerAppearance, headerBlocked, headerBranding,
        headerNavigation, headerNotifications, headerPrivacy, headerSecurity, headerSupport,
        ivBanner, ivProfilePic, layoutBanner, layoutSecuritySubs, presenceDot, rowAccentColor,
        rowAutoLogout, rowBannerEnabled, rowBannerVisible, rowBatteryOptimization, rowButtonHaptics,
        rowChatHeadDismiss, rowChatHeadShape, rowChatHeadSnap, rowChatHeads, rowClock,
        rowCompactBubbles, rowDiscoverable, rowFontFamily, rowJumpToBottom, rowMyBubbleColor,
        rowNavBarTop, rowNotifMaster, rowNotifPreview, rowNotifSounds, rowPresence,
        rowReadReceipts, rowRequirePassword, rowTabOrder, rowTheirBubbleColor, rowTypingIndicators,
        rowUiTextColor, seekbarChatHeadAlpha, seekbarFontSize, seekbarStackOpacity,
        seekbarUiFontSize, seekbarUiOpacity, switchAutoLogout, switchBannerEnabled,
        switchBannerVisibleToContacts, switchButtonHaptics, switchChatHeadDismissOnTap,
        switchChatHeadSnap, switchChatHeads, switchCompactBubbles, switchDiscoverable,
        switchJumpToBottom, switchNavBarTop, switchNotificationPreview, switchNotificationSounds,
        switchNotificationsEnabled, switchReadReceipts, switchRequirePassword,
        switchTypingIndicators, switchUse24HourClock, switchUseBiometric, switchUsePIN,
        switchUsePassword, tvAutoLogoutSub, tvBannerPlaceholder, tvBatteryOptStatus,
        tvBrandingStatus, tvBuildStamp, tvChatHeadAlphaLabel, tvChatHeadShape, tvFontFamilyLabel,
        tvFontSizeLabel, tvInitials, tvNoBlockedUsers, tvPinStatus, tvPresenceValue,
        tvStackOpacityLabel, tvTabOrderLabel, tvUiFontSizeLabel, tvUiOpacityLabel, tvUserSubtitle,
        tvUsername, tvVersionName, viewAccentColor, viewMyBubbleColor, viewTheirBubbleColor,
        viewUiTextColor, vvBanner, vvProfilePic);
  }
  // This is reached only by a break out of the labeled block. At that point id still holds the id
  // whose lookup just returned null. getResourceName gives the full "package:type/entry" form, so
  // a missing avatarCircle is reported as "Missing required view with ID:
  // com.ralvavex.app:id/avatarCircle". Only the first missing view in check order is reported;
  // later ids are never looked up.
  String missingId = rootView.getResources().getResourceName(id);
  // The exception is unchecked, so bind and both inflate overloads declare no throws clause, and
  // the failure reaches the caller as a runtime crash unless caught. concat appends the resource
  // name to the fixed prefix to form the message.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
