/*
 * Binds the four views of the bottom_sheet_shared_files layout, whose root is a LinearLayout: a
 * send button, a RecyclerView, a TabLayout and a TextView. Either inflate overload builds the view
 * tree and passes its root to bind, the single point where instances are made. bind resolves each
 * id in the order of the fields and throws a NullPointerException naming the first one it cannot
 * find.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

/**
 * A view binding for the {@code bottom_sheet_shared_files} layout.
 */
public final class BottomSheetSharedFilesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSendFile;

  @NonNull
  public final RecyclerView rvSharedFiles;

  @NonNull
  public final TabLayout tabLayoutFiles;

  @NonNull
  public final TextView tvNoFiles;

  /**
   * Private; only bind calls it, after every argument has been checked against null.
   */
  private BottomSheetSharedFilesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSendFile, @NonNull RecyclerView rvSharedFiles,
      @NonNull TabLayout tabLayoutFiles, @NonNull TextView tvNoFiles) {
    this.rootView = rootView;
    this.btnSendFile = btnSendFile;
    this.rvSharedFiles = rvSharedFiles;
    this.tabLayoutFiles = tabLayoutFiles;
    this.tvNoFiles = tvNoFiles;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSharedFilesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSharedFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own LinearLayout rather than the
    // parent, which is what bind needs to cast.
    View root = inflater.inflate(R.layout.bottom_sheet_shared_files, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSharedFilesBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.btnSendFile;
      MaterialButton btnSendFile = ViewBindings.findChildViewById(rootView, id);
      if (btnSendFile == null) {
        break missingId;
      }

      id = R.id.rvSharedFiles;
      RecyclerView rvSharedFiles = ViewBindings.findChildViewById(rootView, id);
      if (rvSharedFiles == null) {
        break missingId;
      }

      id = R.id.tabLayoutFiles;
      TabLayout tabLayoutFiles = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutFiles == null) {
        break missingId;
      }

      id = R.id.tvNoFiles;
      TextView tvNoFiles = ViewBindings.findChildViewById(rootView, id);
      if (tvNoFiles == null) {
        break missingId;
      }

      // Reached only when all four lookups returned a view; a root that is not a LinearLayout
      // fails the cast here.
      return new BottomSheetSharedFilesBinding((LinearLayout) rootView, btnSendFile, rvSharedFiles,
          tabLayoutFiles, tvNoFiles);
    }
    // id still holds the last id tried, which is the missing one.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
