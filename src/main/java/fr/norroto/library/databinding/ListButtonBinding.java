/*
 * Binds the list_button layout: bind finds the button and the label under the given root and uses
 * the root itself, a FrameLayout, as listButtonLayout. If an id is not found, it throws with that
 * id's resource name. The inflate methods build the view tree and hand it to bind; passing
 * attachToParent true needs a non-null parent.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button listButtonButton;

  @NonNull
  public final TextView listButtonLabel;

  @NonNull
  public final FrameLayout listButtonLayout;

  private ListButtonBinding(@NonNull FrameLayout rootView, @NonNull Button listButtonButton,
      @NonNull TextView listButtonLabel, @NonNull FrameLayout listButtonLayout) {
    this.rootView = rootView;
    this.listButtonButton = listButtonButton;
    this.listButtonLabel = listButtonLabel;
    this.listButtonLayout = listButtonLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the inflated root and not parent. The view
    // is attached by hand afterwards only when requested.
    View root = inflater.inflate(R.layout.list_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListButtonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // The button is checked before the label, so if both are missing only the button's id is
    // named.
    missingId: {
      id = R.id.list_button_button;
      Button listButtonButton = ViewBindings.findChildViewById(rootView, id);
      if (listButtonButton == null) {
        break missingId;
      }

      id = R.id.list_button_label;
      TextView listButtonLabel = ViewBindings.findChildViewById(rootView, id);
      if (listButtonLabel == null) {
        break missingId;
      }

      // listButtonLayout is the root rather than a lookup, so it and getRoot give the same
      // FrameLayout. A root of any other type throws ClassCastException here.
      FrameLayout listButtonLayout = (FrameLayout) rootView;

      return new ListButtonBinding((FrameLayout) rootView, listButtonButton, listButtonLabel,
          listButtonLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
