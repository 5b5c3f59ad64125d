/*
 * Wraps the list_label layout: a FrameLayout root with a left and a right text label. bind fetches
 * the left label, then the right one, then takes the root as listLabelLayout and builds the
 * binding; when a label is absent it resolves the id to its resource name and throws
 * NullPointerException.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListLabelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView listLabelLabelLeft;

  @NonNull
  public final TextView listLabelLabelRight;

  /**
   * The same FrameLayout instance as the root, so changes through either reference affect one
   * view.
   */
  @NonNull
  public final FrameLayout listLabelLayout;

  private ListLabelBinding(@NonNull FrameLayout rootView, @NonNull TextView listLabelLabelLeft,
      @NonNull TextView listLabelLabelRight, @NonNull FrameLayout listLabelLayout) {
    this.rootView = rootView;
    this.listLabelLabelLeft = listLabelLabelLeft;
    this.listLabelLabelRight = listLabelLabelRight;
    this.listLabelLayout = listLabelLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attaching happens on the next line, and only
    // when requested.
    View root = inflater.inflate(R.layout.list_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListLabelBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      // The resource names keep their camel case, so the message for a missing left label ends
      // with id/list_label_labelLeft.
      id = R.id.list_label_labelLeft;
      TextView listLabelLabelLeft = ViewBindings.findChildViewById(rootView, id);
      if (listLabelLabelLeft == null) {
        break missingId;
      }

      id = R.id.list_label_labelRight;
      TextView listLabelLabelRight = ViewBindings.findChildViewById(rootView, id);
      if (listLabelLabelRight == null) {
        break missingId;
      }

      // The root is not searched by findChildViewById, so it comes from a cast that throws
      // ClassCastException when the root is another type.
      FrameLayout listLabelLayout = (FrameLayout) rootView;

      return new ListLabelBinding((FrameLayout) rootView, listLabelLabelLeft, listLabelLabelRight,
          listLabelLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
