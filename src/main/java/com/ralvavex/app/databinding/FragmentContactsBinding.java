/*
 * Binds the fragment_contacts layout so callers reach its eight named child views through final
 * fields instead of repeated lookups. Either inflate overload builds the view tree and passes its
 * root to bind. bind resolves every child id in a fixed order and stops at the first one it cannot
 * find. The binding cannot change after construction, and getRoot returns the CoordinatorLayout
 * under which the fields were found.
 */
package com.ralvavex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvavex.app.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public final class FragmentContactsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Typed as plain View, so bind accepts any view class at this id; callers who need a subtype
   * must cast it themselves.
   */
  @NonNull
  public final View bannerFriendRequests;

  @NonNull
  public final ExtendedFloatingActionButton fabAddContact;

  @NonNull
  public final RecyclerView rvContacts;

  @NonNull
  public final RecyclerView rvInvites;

  @NonNull
  public final TabLayout tabContacts;

  @NonNull
  public final TextView tvEmptyContacts;

  @NonNull
  public final TextView tvEmptyInvites;

  @NonNull
  public final TextView tvFriendRequestBanner;

  /**
   * Private, so bind is the only way to get an instance, and each field comes from a lookup that
   * succeeded.
   */
  private FragmentContactsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull View bannerFriendRequests, @NonNull ExtendedFloatingActionButton fabAddContact,
      @NonNull RecyclerView rvContacts, @NonNull RecyclerView rvInvites,
      @NonNull TabLayout tabContacts, @NonNull TextView tvEmptyContacts,
      @NonNull TextView tvEmptyInvites, @NonNull TextView tvFriendRequestBanner) {
    this.rootView = rootView;
    this.bannerFriendRequests = bannerFriendRequests;
    this.fabAddContact = fabAddContact;
    this.rvContacts = rvContacts;
    this.rvInvites = rvInvites;
    this.tabContacts = tabContacts;
    this.tvEmptyContacts = tvEmptyContacts;
    this.tvEmptyInvites = tvEmptyInvites;
    this.tvFriendRequestBanner = tvFriendRequestBanner;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build the root's layout params from; use
    // the three-argument form when the future parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root for that parent but
    // leaves attaching to the next step. attachToParent set to true needs a non-null parent, or
    // addView fails.
    View root = inflater.inflate(R.layout.fragment_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so on a break id holds the first id that was not
    // found. Because the order is fixed, a layout missing both rvContacts and tabContacts reports
    // rvContacts.
    missingId: {
      id = R.id.bannerFriendRequests;
      View bannerFriendRequests = ViewBindings.findChildViewById(rootView, id);
      if (bannerFriendRequests == null) {
        break missingId;
      }

      id = R.id.fabAddContact;
      ExtendedFloatingActionButton fabAddContact = ViewBindings.findChildViewById(rootView, id);
      if (fabAddContact == null) {
        break missingId;
      }

      id = R.id.rvContacts;
      RecyclerView rvContacts = ViewBindings.findChildViewById(rootView, id);
      if (rvContacts == null) {
        break missingId;
      }

      id = R.id.rvInvites;
      RecyclerView rvInvites = ViewBindings.findChildViewById(rootView, id);
      if (rvInvites == null) {
        break missingId;
      }

      id = R.id.tabContacts;
      TabLayout tabContacts = ViewBindings.findChildViewById(rootView, id);
      if (tabContacts == null) {
        break missingId;
      }

      id = R.id.tvEmptyContacts;
      TextView tvEmptyContacts = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyContacts == null) {
        break missingId;
      }

      id = R.id.tvEmptyInvites;
      TextView tvEmptyInvites = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyInvites == null) {
        break missingId;
      }

      id = R.id.tvFriendRequestBanner;
      TextView tvFriendRequestBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvFriendRequestBanner == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a CoordinatorLayout; any other root class throws
      // ClassCastException here.
      return new FragmentContactsBinding((CoordinatorLayout) rootView, bannerFriendRequests,
          fabAddContact, rvContacts, rvInvites, tabContacts, tvEmptyContacts, tvEmptyInvites,
          tvFriendRequestBanner);
    }
    // Reached only through a break. For example, if bannerFriendRequests and fabAddContact are
    // found but rvContacts is not, id is R.id.rvContacts and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
