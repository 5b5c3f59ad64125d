/*
 * Wraps the list_switch layout: a FrameLayout root holding a text label and a Switch. bind fetches
 * the label, takes the root as listSwitchLayout, then fetches the switch, and only then constructs
 * the binding; the first child it cannot find is reported by resource name in a
 * NullPointerException.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListSwitchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView listSwitchLabel;

  /**
   * The root view itself, the same instance that getRoot returns.
   */
  @NonNull
  public final FrameLayout listSwitchLayout;

  @NonNull
  public final Switch listSwitchSwitch;

  private ListSwitchBinding(@NonNull FrameLayout rootView, @NonNull TextView listSwitchLabel,
      @NonNull FrameLayout listSwitchLayout, @NonNull Switch listSwitchSwitch) {
    this.rootView = rootView;
    this.listSwitchLabel = listSwitchLabel;
    this.listSwitchLayout = listSwitchLayout;
    this.listSwitchSwitch = listSwitchSwitch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListSwitchBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      id = R.id.list_switch_label;
      TextView listSwitchLabel = ViewBindings.findChildViewById(rootView, id);
      if (listSwitchLabel == null) {
        break missingId;
      }

      // Cast from rootView because the child search does not include the root; it runs after the
      // label lookup, so a wrong root type only surfaces once the label has been found.
      FrameLayout listSwitchLayout = (FrameLayout) rootView;

      id = R.id.list_switch_switch;
      // A view with this id whose type is not Switch throws ClassCastException on assignment, so
      // it is not treated as missing.
      Switch listSwitchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (listSwitchSwitch == null) {
        break missingId;
      }

      return new ListSwitchBinding((FrameLayout) rootView, listSwitchLabel, listSwitchLayout,
          listSwitchSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
