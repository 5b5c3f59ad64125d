/*
 * Inflates or wraps the list_checkbox layout and keeps typed references to its caption text, check
 * box and title text. Both inflate overloads turn the layout into a view tree and pass it to bind,
 * which searches the root's children by id and fails on the first one it cannot find; bind can
 * also be used alone on a tree built elsewhere. Each reference is final and is set once in the
 * private constructor.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListCheckboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView listCheckboxCaption;

  @NonNull
  public final CheckBox listCheckboxCheck;

  @NonNull
  public final TextView listCheckboxTitle;

  /**
   * Private, so bind is the only way to create an instance, and bind passes only views it has
   * already checked for null.
   */
  private ListCheckboxBinding(@NonNull LinearLayout rootView,
      @NonNull TextView listCheckboxCaption, @NonNull CheckBox listCheckboxCheck,
      @NonNull TextView listCheckboxTitle) {
    this.rootView = rootView;
    this.listCheckboxCaption = listCheckboxCaption;
    this.listCheckboxCheck = listCheckboxCheck;
    this.listCheckboxTitle = listCheckboxTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends its layout parameters to the root, while false stops the inflater from
    // adding the root to it; the next lines attach the root only on request, and attachToParent
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.list_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListCheckboxBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.list_checkbox_caption;
      TextView listCheckboxCaption = ViewBindings.findChildViewById(rootView, id);
      if (listCheckboxCaption == null) {
        break missingId;
      }

      id = R.id.list_checkbox_check;
      CheckBox listCheckboxCheck = ViewBindings.findChildViewById(rootView, id);
      if (listCheckboxCheck == null) {
        break missingId;
      }

      id = R.id.list_checkbox_title;
      TextView listCheckboxTitle = ViewBindings.findChildViewById(rootView, id);
      if (listCheckboxTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, and that happens
      // only after all three lookups have succeeded.
      return new ListCheckboxBinding((LinearLayout) rootView, listCheckboxCaption, listCheckboxCheck,
          listCheckboxTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child is reported as NullPointerException with the resource name, for example
    // "fr.norroto.library:id/list_checkbox_title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
