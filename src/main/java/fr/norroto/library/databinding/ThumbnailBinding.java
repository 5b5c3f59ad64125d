/*
 * Binds the thumbnail layout: a FrameLayout root holding an image, a progress bar and a title.
 * Both inflate overloads pass the inflated tree to bind. bind looks up the three children in
 * order, takes the root itself as thumbnailLayout, and throws with the name of the first missing
 * ID. A binding is built only when every child is found.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ThumbnailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView thumbnailImage;

  /**
   * This is the same object as rootView, since bind assigns the root to it instead of searching
   * for it.
   */
  @NonNull
  public final FrameLayout thumbnailLayout;

  @NonNull
  public final ProgressBar thumbnailProgressBar;

  @NonNull
  public final TextView thumbnailTitle;

  private ThumbnailBinding(@NonNull FrameLayout rootView, @NonNull ImageView thumbnailImage,
      @NonNull FrameLayout thumbnailLayout, @NonNull ProgressBar thumbnailProgressBar,
      @NonNull TextView thumbnailTitle) {
    this.rootView = rootView;
    this.thumbnailImage = thumbnailImage;
    this.thumbnailLayout = thumbnailLayout;
    this.thumbnailProgressBar = thumbnailProgressBar;
    this.thumbnailTitle = thumbnailTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbnailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.thumbnail_image;
      ImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      // Placed between lookups, this assignment searches nothing and cannot report a missing ID. A
      // root that is not a FrameLayout throws ClassCastException here, after the image lookup but
      // before the progress bar lookup.
      FrameLayout thumbnailLayout = (FrameLayout) rootView;

      // If the image exists but the progress bar does not, id holds R.id.thumbnail_progress_bar
      // when the block breaks, and the title is never looked up.
      id = R.id.thumbnail_progress_bar;
      ProgressBar thumbnailProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailProgressBar == null) {
        break missingId;
      }

      id = R.id.thumbnail_title;
      TextView thumbnailTitle = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailTitle == null) {
        break missingId;
      }

      return new ThumbnailBinding((FrameLayout) rootView, thumbnailImage, thumbnailLayout,
          thumbnailProgressBar, thumbnailTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
