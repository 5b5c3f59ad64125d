/*
 * Wraps the list_item layout, a LinearLayout root with an image and a title. bind reads the image
 * by id, takes the root as listItemLayout, reads the title, and returns a binding only when every
 * step succeeded; the first missing child is reported by resource name in a NullPointerException.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView listItemImage;

  /**
   * Refers to the same LinearLayout as getRoot, not to a separate child.
   */
  @NonNull
  public final LinearLayout listItemLayout;

  @NonNull
  public final TextView listItemTitle;

  private ListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView listItemImage,
      @NonNull LinearLayout listItemLayout, @NonNull TextView listItemTitle) {
    this.rootView = rootView;
    this.listItemImage = listItemImage;
    this.listItemLayout = listItemLayout;
    this.listItemTitle = listItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.list_item_image;
      ImageView listItemImage = ViewBindings.findChildViewById(rootView, id);
      if (listItemImage == null) {
        break missingId;
      }

      // Taken straight from rootView because the child search does not look at the root; this cast
      // sits between the two lookups, so a wrong root type is only hit after the image was found.
      LinearLayout listItemLayout = (LinearLayout) rootView;

      id = R.id.list_item_title;
      TextView listItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (listItemTitle == null) {
        break missingId;
      }

      return new ListItemBinding((LinearLayout) rootView, listItemImage, listItemLayout,
          listItemTitle);
    }
    // Example: with the image present but the title absent, id was last set to
    // R.id.list_item_title, and that resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
