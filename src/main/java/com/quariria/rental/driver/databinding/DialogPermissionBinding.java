/*
 * View binding for the dialog_permission layout. It wraps a LinearLayout root and its required
 * Button btn_done. inflate creates the root detached and attaches it itself only when
 * attachToParent is true. bind throws if the button is absent.
 */
package com.quariria.rental.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quariria.rental.driver.R;

public final class DialogPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDone;

  private DialogPermissionBinding(@NonNull LinearLayout rootView, @NonNull Button btnDone) {
    this.rootView = rootView;
    this.btnDone = btnDone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, nothing is added to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching and then added by hand, so the binding wraps the
    // inflated view. parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionBinding bind(@NonNull View rootView) {
    int id = R.id.btn_done;
    Button btnDone = ViewBindings.findChildViewById(rootView, id);
    // A root that is not a LinearLayout throws ClassCastException in the cast.
    if (btnDone != null) {
      return new DialogPermissionBinding((LinearLayout) rootView, btnDone);
    }

    // When btn_done is not found, the exception message carries its resource name rather than the
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
