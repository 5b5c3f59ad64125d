/*
 * Wraps the list_header_complex layout, a LinearLayout holding an arrow image and a title text.
 * inflate creates the tree, optionally adds it to a parent, then calls bind, which fetches both
 * children by id before building the binding; bind fails with NullPointerException naming the
 * first id it cannot find.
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

public final class ListHeaderComplexBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView listHeaderComplexArrow;

  @NonNull
  public final TextView listHeaderComplexTitle;

  private ListHeaderComplexBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView listHeaderComplexArrow, @NonNull TextView listHeaderComplexTitle) {
    this.rootView = rootView;
    this.listHeaderComplexArrow = listHeaderComplexArrow;
    this.listHeaderComplexTitle = listHeaderComplexTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListHeaderComplexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListHeaderComplexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take layout parameters that
    // suit that parent, while attachToParent alone decides whether it is added; passing true with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.list_header_complex, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListHeaderComplexBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.list_header_complex_arrow;
      // findChildViewById returns a generic type, so a view with this id that is not an ImageView
      // throws ClassCastException at this assignment instead of being reported as missing.
      ImageView listHeaderComplexArrow = ViewBindings.findChildViewById(rootView, id);
      if (listHeaderComplexArrow == null) {
        break missingId;
      }

      id = R.id.list_header_complex_title;
      TextView listHeaderComplexTitle = ViewBindings.findChildViewById(rootView, id);
      if (listHeaderComplexTitle == null) {
        break missingId;
      }

      return new ListHeaderComplexBinding((LinearLayout) rootView, listHeaderComplexArrow,
          listHeaderComplexTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
