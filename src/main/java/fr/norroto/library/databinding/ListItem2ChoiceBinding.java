/*
 * Wraps the list_item_2_choice layout, whose root is a CheckableLinearLayout holding a
 * CheckedTextView text1 and a plain TextView text2. inflate creates the tree and calls bind; bind
 * finds text1 and then text2 among the root's children and returns a binding, or throws
 * NullPointerException naming the first missing id.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.CheckableLinearLayout;
import fr.norroto.library.R;

public final class ListItem2ChoiceBinding implements ViewBinding {
  @NonNull
  private final CheckableLinearLayout rootView;

  @NonNull
  public final CheckedTextView text1;

  @NonNull
  public final TextView text2;

  private ListItem2ChoiceBinding(@NonNull CheckableLinearLayout rootView,
      @NonNull CheckedTextView text1, @NonNull TextView text2) {
    this.rootView = rootView;
    this.text1 = text1;
    this.text2 = text2;
  }

  @Override
  @NonNull
  public CheckableLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItem2ChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItem2ChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_2_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItem2ChoiceBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.text1;
      CheckedTextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if bind is given a view tree whose root is not a
      // CheckableLinearLayout, for example one from another layout that also contains text1 and
      // text2.
      return new ListItem2ChoiceBinding((CheckableLinearLayout) rootView, text1, text2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
