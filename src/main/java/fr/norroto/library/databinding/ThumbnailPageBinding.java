/*
 * Wraps an inflated thumbnail page layout and its six thumbnail children, each bound through its
 * own ThumbnailBinding. Either inflate method builds the view tree and then calls bind, which
 * looks up the children by id in the order 0 to 5. It returns the binding only when all six are
 * found and throws NullPointerException naming the first missing id otherwise.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;
import fr.norroto.library.ThumbnailPage;

public final class ThumbnailPageBinding implements ViewBinding {
  @NonNull
  private final ThumbnailPage rootView;

  /**
   * Each thumbnailN field holds the binding for the child view with id thumbnail_N, set once in
   * the constructor.
   */
  @NonNull
  public final ThumbnailBinding thumbnail0;

  @NonNull
  public final ThumbnailBinding thumbnail1;

  @NonNull
  public final ThumbnailBinding thumbnail2;

  @NonNull
  public final ThumbnailBinding thumbnail3;

  @NonNull
  public final ThumbnailBinding thumbnail4;

  @NonNull
  public final ThumbnailBinding thumbnail5;

  private ThumbnailPageBinding(@NonNull ThumbnailPage rootView,
      @NonNull ThumbnailBinding thumbnail0, @NonNull ThumbnailBinding thumbnail1,
      @NonNull ThumbnailBinding thumbnail2, @NonNull ThumbnailBinding thumbnail3,
      @NonNull ThumbnailBinding thumbnail4, @NonNull ThumbnailBinding thumbnail5) {
    this.rootView = rootView;
    this.thumbnail0 = thumbnail0;
    this.thumbnail1 = thumbnail1;
    this.thumbnail2 = thumbnail2;
    this.thumbnail3 = thumbnail3;
    this.thumbnail4 = thumbnail4;
    this.thumbnail5 = thumbnail5;
  }

  @Override
  @NonNull
  public ThumbnailPage getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailPageBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, layout parameters on the layout's root element are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbnailPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so that root is the inflated view itself. When attachToParent
    // is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.thumbnail_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbnailPageBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the view
    // that was not found.
    int id;
    missingId: {
      View thumbnail0;
      id = R.id.thumbnail_0;
      // A null result breaks out of the block, skipping every later lookup and the constructor.
      thumbnail0 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail0 == null) {
        break missingId;
      }
      // The nested bind may itself throw if the thumbnail's own child views are missing.
      ThumbnailBinding binding_thumbnail0 = ThumbnailBinding.bind(thumbnail0);

      View thumbnail1;
      id = R.id.thumbnail_1;
      thumbnail1 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail1 == null) {
        break missingId;
      }
      ThumbnailBinding binding_thumbnail1 = ThumbnailBinding.bind(thumbnail1);

      View thumbnail2;
      id = R.id.thumbnail_2;
      thumbnail2 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail2 == null) {
        break missingId;
      }
      ThumbnailBinding binding_thumbnail2 = ThumbnailBinding.bind(thumbnail2);

      View thumbnail3;
      id = R.id.thumbnail_3;
      thumbnail3 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail3 == null) {
        break missingId;
      }
      ThumbnailBinding binding_thumbnail3 = ThumbnailBinding.bind(thumbnail3);

      View thumbnail4;
      id = R.id.thumbnail_4;
      thumbnail4 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail4 == null) {
        break missingId;
      }
      ThumbnailBinding binding_thumbnail4 = ThumbnailBinding.bind(thumbnail4);

      View thumbnail5;
      id = R.id.thumbnail_5;
      thumbnail5 = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail5 == null) {
        break missingId;
      }
      ThumbnailBinding binding_thumbnail5 = ThumbnailBinding.bind(thumbnail5);

      // The cast throws ClassCastException if the root view is not a ThumbnailPage.
      return new ThumbnailPageBinding((ThumbnailPage) rootView, binding_thumbnail0,
          binding_thumbnail1, binding_thumbnail2, binding_thumbnail3, binding_thumbnail4,
          binding_thumbnail5);
    }
    // If thumbnail_3 is missing, the bindings for thumbnails 0 to 2 are dropped and the message
    // names thumbnail_3's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
