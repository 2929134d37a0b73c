/*
 * Binds the views of the fragment_chats layout, whose root is a CoordinatorLayout holding a
 * LinearLayout, two ExtendedFloatingActionButtons and a RecyclerView. Both inflate overloads lead
 * to bind, which fetches the four ids in field order. It throws with the resource name of the
 * first absent one and otherwise builds the instance through the private constructor. Each field
 * is final and non-null once built.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public final class FragmentChatsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout emptyState;

  /**
   * fabNewChat and fabNewGroup share a type, so each is told apart only by its id.
   */
  @NonNull
  public final ExtendedFloatingActionButton fabNewChat;

  @NonNull
  public final ExtendedFloatingActionButton fabNewGroup;

  @NonNull
  public final RecyclerView rvConversations;

  private FragmentChatsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout emptyState, @NonNull ExtendedFloatingActionButton fabNewChat,
      @NonNull ExtendedFloatingActionButton fabNewGroup, @NonNull RecyclerView rvConversations) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.fabNewChat = fabNewChat;
    this.fabNewGroup = fabNewGroup;
    this.rvConversations = rvConversations;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the CoordinatorLayout itself, which bind casts;
    // the parent only lends layout params until it is added below.
    View root = inflater.inflate(R.layout.fragment_chats, parent, false);
    // When true, parent must not be null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error below.
    int id;
    missingId: {
      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.fabNewChat;
      ExtendedFloatingActionButton fabNewChat = ViewBindings.findChildViewById(rootView, id);
      if (fabNewChat == null) {
        break missingId;
      }

      id = R.id.fabNewGroup;
      ExtendedFloatingActionButton fabNewGroup = ViewBindings.findChildViewById(rootView, id);
      if (fabNewGroup == null) {
        break missingId;
      }

      id = R.id.rvConversations;
      RecyclerView rvConversations = ViewBindings.findChildViewById(rootView, id);
      if (rvConversations == null) {
        break missingId;
      }

      // Only reached once all four views were found; a root of another type fails the cast with
      // ClassCastException.
      return new FragmentChatsBinding((CoordinatorLayout) rootView, emptyState, fabNewChat,
          fabNewGroup, rvConversations);
    }
    // Turns the numeric id left by the failed lookup into its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
