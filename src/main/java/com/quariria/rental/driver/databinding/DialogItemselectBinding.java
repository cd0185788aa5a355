/*
 * View binding for the dialog_itemselect layout. Its LinearLayout root must contain a LinearLayout
 * child with ID ll_itemContainer. inflate always inflates detached, then adds the root to the
 * parent itself when asked. bind either returns a binding holding both views or throws.
 */
package com.quariria.rental.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quariria.rental.driver.R;

public final class DialogItemselectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llItemContainer;

  private DialogItemselectBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llItemContainer) {
    this.rootView = rootView;
    this.llItemContainer = llItemContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogItemselectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogItemselectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and calling addView afterwards keeps the binding's root the inflated view. A
    // null parent with attachToParent true throws on addView.
    View root = inflater.inflate(R.layout.dialog_itemselect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogItemselectBinding bind(@NonNull View rootView) {
    int id = R.id.ll_itemContainer;
    LinearLayout llItemContainer = ViewBindings.findChildViewById(rootView, id);
    // A missing child ends in the NullPointerException below. A root that is not a LinearLayout
    // throws ClassCastException in the cast.
    if (llItemContainer != null) {
      return new DialogItemselectBinding((LinearLayout) rootView, llItemContainer);
    }

    // The numeric ID is turned into its resource name so the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
