/*
 * Holds typed references to the views of the advert layout, so callers can reach them without
 * repeated lookups. Both inflate overloads build the view tree and then hand it to bind, which
 * finds each required child by id and fails fast, naming the missing id's resource. The root must
 * be a FrameLayout, and advertLayout is that same root object, not a separate child.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class AdvertBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton advertImage;

  @NonNull
  public final FrameLayout advertLayout;

  @NonNull
  public final ImageButton closeButton;

  private AdvertBinding(@NonNull FrameLayout rootView, @NonNull ImageButton advertImage,
      @NonNull FrameLayout advertLayout, @NonNull ImageButton closeButton) {
    this.rootView = rootView;
    this.advertImage = advertImage;
    this.advertLayout = advertLayout;
    this.closeButton = closeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdvertBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container until
    // someone adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdvertBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent only supplies layout parameters; attaching is done separately below, so a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.advert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdvertBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.advertImage;
      ImageButton advertImage = ViewBindings.findChildViewById(rootView, id);
      if (advertImage == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so a root that is not a FrameLayout fails with
      // ClassCastException instead of the missing-view message.
      FrameLayout advertLayout = (FrameLayout) rootView;

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      return new AdvertBinding((FrameLayout) rootView, advertImage, advertLayout, closeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
