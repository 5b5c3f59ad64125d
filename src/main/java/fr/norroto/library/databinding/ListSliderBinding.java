/*
 * Wraps the list_slider layout: a LinearLayout root with left and right text labels and a SeekBar.
 * bind first takes the root as listItemLayout, then fetches the two labels and the seek bar by id
 * in that order, and returns a binding only if all were found; otherwise it throws
 * NullPointerException naming the first missing id.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class ListSliderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as the root from getRoot; the name matches the field in ListItemBinding
   * although the layouts differ.
   */
  @NonNull
  public final LinearLayout listItemLayout;

  @NonNull
  public final TextView listSliderLabelLeft;

  @NonNull
  public final TextView listSliderLabelRight;

  @NonNull
  public final SeekBar listSliderSeekbar;

  private ListSliderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout listItemLayout,
      @NonNull TextView listSliderLabelLeft, @NonNull TextView listSliderLabelRight,
      @NonNull SeekBar listSliderSeekbar) {
    this.rootView = rootView;
    this.listItemLayout = listItemLayout;
    this.listSliderLabelLeft = listSliderLabelLeft;
    this.listSliderLabelRight = listSliderLabelRight;
    this.listSliderSeekbar = listSliderSeekbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListSliderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListSliderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListSliderBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      // This cast runs before any id is assigned, so a root that is not a LinearLayout throws
      // ClassCastException here and never reaches the missing-id report; taking the root from
      // rootView is needed because the child search skips the root.
      LinearLayout listItemLayout = (LinearLayout) rootView;

      id = R.id.list_slider_label_left;
      TextView listSliderLabelLeft = ViewBindings.findChildViewById(rootView, id);
      if (listSliderLabelLeft == null) {
        break missingId;
      }

      id = R.id.list_slider_label_right;
      TextView listSliderLabelRight = ViewBindings.findChildViewById(rootView, id);
      if (listSliderLabelRight == null) {
        break missingId;
      }

      id = R.id.list_slider_seekbar;
      SeekBar listSliderSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (listSliderSeekbar == null) {
        break missingId;
      }

      return new ListSliderBinding((LinearLayout) rootView, listItemLayout, listSliderLabelLeft,
          listSliderLabelRight, listSliderSeekbar);
    }
    // Example: with both labels present but no seek bar, id ends as R.id.list_slider_seekbar and
    // that resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
