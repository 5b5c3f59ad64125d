/*
 * Binds one pager item layout: a LinearLayout root whose only required child is a
 * SubsamplingScaleImageView from the subscaleview library. The inflate overloads create the tree
 * and pass it to bind, which finds the image view by ID. If it is missing, bind throws with that
 * ID's resource name; otherwise it returns a binding whose imageViewMain field is never null.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import fr.norroto.library.R;

public final class NotificationPagerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SubsamplingScaleImageView imageViewMain;

  private NotificationPagerItemBinding(@NonNull LinearLayout rootView,
      @NonNull SubsamplingScaleImageView imageViewMain) {
    this.rootView = rootView;
    this.imageViewMain = imageViewMain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationPagerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is returned unattached, with no layout params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationPagerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.notification_pager_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationPagerItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.imageViewMain;
      // The generic lookup is typed by this assignment. A view with this ID but of another type
      // therefore fails with ClassCastException here, not with the missing-ID error.
      SubsamplingScaleImageView imageViewMain = ViewBindings.findChildViewById(rootView, id);
      if (imageViewMain == null) {
        break missingId;
      }

      return new NotificationPagerItemBinding((LinearLayout) rootView, imageViewMain);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
