/*
 * Wraps the list_image layout: a FrameLayout root holding an image and a label. bind looks up the
 * image and then the label among the root's children, takes the root itself as listImageLayout,
 * and only then builds the binding; a missing child ends in a NullPointerException that names its
 * id.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView listImageImage;

  @NonNull
  public final TextView listImageLabel;

  /**
   * The same FrameLayout object that getRoot returns, not a separate child.
   */
  @NonNull
  public final FrameLayout listImageLayout;

  private ListImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView listImageImage,
      @NonNull TextView listImageLabel, @NonNull FrameLayout listImageLayout) {
    this.rootView = rootView;
    this.listImageImage = listImageImage;
    this.listImageLabel = listImageLabel;
    this.listImageLayout = listImageLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListImageBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.list_image_image;
      ImageView listImageImage = ViewBindings.findChildViewById(rootView, id);
      if (listImageImage == null) {
        break missingId;
      }

      id = R.id.list_image_label;
      TextView listImageLabel = ViewBindings.findChildViewById(rootView, id);
      if (listImageLabel == null) {
        break missingId;
      }

      // The root is not one of its own children, so findChildViewById would not find it; the cast
      // reuses rootView instead and throws ClassCastException if the root is not a FrameLayout.
      FrameLayout listImageLayout = (FrameLayout) rootView;

      return new ListImageBinding((FrameLayout) rootView, listImageImage, listImageLabel,
          listImageLayout);
    }
    // Reached only by break, so id is always the last id assigned, the one whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
