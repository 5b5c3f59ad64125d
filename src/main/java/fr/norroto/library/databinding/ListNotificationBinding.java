/*
 * Wraps the list_notification layout, a LinearLayout root carrying an arrow image, four text
 * labels, a thumbnail container and a thumbnail image. inflate produces the view tree and calls
 * bind, which performs seven lookups among the root's children in a fixed order and builds the
 * binding only when all seven succeed. The first lookup that returns null stops the sequence, and
 * its id is turned into a resource name for the NullPointerException message.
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

public final class ListNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found with R.id.list_header_complex_arrow, the same id ListHeaderComplexBinding uses for its
   * arrow, so both bindings give the field the same name.
   */
  @NonNull
  public final ImageView listHeaderComplexArrow;

  @NonNull
  public final TextView listNotificationLabel1;

  @NonNull
  public final TextView listNotificationLabel2;

  @NonNull
  public final TextView listNotificationLabel3;

  @NonNull
  public final TextView listNotificationLabel4;

  /**
   * A LinearLayout distinct from the root, found by its own id and not by a cast of rootView.
   */
  @NonNull
  public final LinearLayout listNotificationLayoutThumbnail;

  @NonNull
  public final ImageView listNotificationThumbnail;

  private ListNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView listHeaderComplexArrow, @NonNull TextView listNotificationLabel1,
      @NonNull TextView listNotificationLabel2, @NonNull TextView listNotificationLabel3,
      @NonNull TextView listNotificationLabel4,
      @NonNull LinearLayout listNotificationLayoutThumbnail,
      @NonNull ImageView listNotificationThumbnail) {
    this.rootView = rootView;
    this.listHeaderComplexArrow = listHeaderComplexArrow;
    this.listNotificationLabel1 = listNotificationLabel1;
    this.listNotificationLabel2 = listNotificationLabel2;
    this.listNotificationLabel3 = listNotificationLabel3;
    this.listNotificationLabel4 = listNotificationLabel4;
    this.listNotificationLayoutThumbnail = listNotificationLayoutThumbnail;
    this.listNotificationThumbnail = listNotificationThumbnail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; the root is attached on the next line when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.list_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListNotificationBinding bind(@NonNull View rootView) {
    // When a child view is missing, id holds the id that was not found.
    int id;
    missingId: {
      // Order decides only what is reported: with both label_2 and the thumbnail missing, the
      // block stops at label_2 and the thumbnail is never searched.
      id = R.id.list_header_complex_arrow;
      ImageView listHeaderComplexArrow = ViewBindings.findChildViewById(rootView, id);
      if (listHeaderComplexArrow == null) {
        break missingId;
      }

      id = R.id.list_notification_label_1;
      TextView listNotificationLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (listNotificationLabel1 == null) {
        break missingId;
      }

      id = R.id.list_notification_label_2;
      TextView listNotificationLabel2 = ViewBindings.findChildViewById(rootView, id);
      if (listNotificationLabel2 == null) {
        break missingId;
      }

      id = R.id.list_notification_label_3;
      TextView listNotificationLabel3 = ViewBindings.findChildViewById(rootView, id);
      if (listNotificationLabel3 == null) {
        break missingId;
      }

      id = R.id.list_notification_label_4;
      TextView listNotificationLabel4 = ViewBindings.findChildViewById(rootView, id);
      if (listNotificationLabel4 == null) {
        break missingId;
      }

      id = R.id.list_notification_layout_thumbnail;
      // A view with this id that is not a LinearLayout throws ClassCastException here, since the
      // generic result of findChildViewById is cast on assignment.
      LinearLayout listNotificationLayoutThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (listNotificationLayoutThumbnail == null) {
        break missingId;
      }

      id = R.id.list_notification_thumbnail;
      ImageView listNotificationThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (listNotificationThumbnail == null) {
        break missingId;
      }

      // Reached only after all seven views were found; the root cast throws ClassCastException if
      // bind was given a tree rooted in another view type.
      return new ListNotificationBinding((LinearLayout) rootView, listHeaderComplexArrow,
          listNotificationLabel1, listNotificationLabel2, listNotificationLabel3,
          listNotificationLabel4, listNotificationLayoutThumbnail, listNotificationThumbnail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
