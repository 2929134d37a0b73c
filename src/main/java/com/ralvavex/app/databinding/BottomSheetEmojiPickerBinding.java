/*
 * Binds the three views of the bottom_sheet_emoji_picker layout under a LinearLayout root: a close
 * button, a RecyclerView grid and a TabLayout of categories. Both inflate overloads end in bind.
 * bind checks the ids in field order and throws naming the first absent one; otherwise it passes
 * all of them to the private constructor.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.tabs.TabLayout;

/**
 * A view binding for the {@code bottom_sheet_emoji_picker} layout.
 */
public final class BottomSheetEmojiPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnCloseEmojiPicker;

  @NonNull
  public final RecyclerView rvEmojiGrid;

  @NonNull
  public final TabLayout tabsEmojiCategories;

  private BottomSheetEmojiPickerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnCloseEmojiPicker, @NonNull RecyclerView rvEmojiGrid,
      @NonNull TabLayout tabsEmojiCategories) {
    this.rootView = rootView;
    this.btnCloseEmojiPicker = btnCloseEmojiPicker;
    this.rvEmojiGrid = rvEmojiGrid;
    this.tabsEmojiCategories = tabsEmojiCategories;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetEmojiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetEmojiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is the layout's own LinearLayout, which bind casts;
    // the parent still supplies layout params, and attaching happens just below when asked.
    View root = inflater.inflate(R.layout.bottom_sheet_emoji_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetEmojiPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      // Checked in this order, so if both rvEmojiGrid and tabsEmojiCategories are absent the error
      // reports rvEmojiGrid.
      id = R.id.btnCloseEmojiPicker;
      ImageButton btnCloseEmojiPicker = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseEmojiPicker == null) {
        break missingId;
      }

      id = R.id.rvEmojiGrid;
      RecyclerView rvEmojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (rvEmojiGrid == null) {
        break missingId;
      }

      id = R.id.tabsEmojiCategories;
      TabLayout tabsEmojiCategories = ViewBindings.findChildViewById(rootView, id);
      if (tabsEmojiCategories == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new BottomSheetEmojiPickerBinding((LinearLayout) rootView, btnCloseEmojiPicker,
          rvEmojiGrid, tabsEmojiCategories);
    }
    // getResourceName turns the numeric id into a readable package:type/entry string for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
