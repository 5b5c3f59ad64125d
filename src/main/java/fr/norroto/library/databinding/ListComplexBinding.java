/*
 * Wraps the list_complex layout, a LinearLayout root with a caption text view and a title text
 * view. inflate builds the view tree from the layout and passes it to bind, which finds the two
 * children by id and returns a binding holding them, or throws when either is absent.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListComplexBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listComplexCaption;

  @NonNull
  public final TextView listComplexTitle;

  private ListComplexBinding(@NonNull LinearLayout rootView,
      @NonNull TextView listComplexCaption, @NonNull TextView listComplexTitle) {
    this.rootView = rootView;
    this.listComplexCaption = listComplexCaption;
    this.listComplexTitle = listComplexTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListComplexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListComplexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With the one-argument inflate the parent is null and attachToParent is false, so the root
    // comes back detached and without layout parameters from any parent.
    View root = inflater.inflate(R.layout.list_complex, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListComplexBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.list_complex_caption;
      TextView listComplexCaption = ViewBindings.findChildViewById(rootView, id);
      if (listComplexCaption == null) {
        break missingId;
      }

      id = R.id.list_complex_title;
      TextView listComplexTitle = ViewBindings.findChildViewById(rootView, id);
      if (listComplexTitle == null) {
        break missingId;
      }

      // Reached only once both lookups have found a view; the cast throws ClassCastException if
      // the root given to bind is not a LinearLayout.
      return new ListComplexBinding((LinearLayout) rootView, listComplexCaption, listComplexTitle);
    }
    // Example: a layout lacking the title leaves id at R.id.list_complex_title, so the message
    // names that resource and not the caption.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
