/*
 * Binds the device list layout, whose FrameLayout root contains a notification ImageButton and a
 * ListView. inflate creates the tree, and bind collects both children by id, throwing with the
 * resource name of the first one it cannot find.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class DeviceListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton deviceListNotificationButton;

  @NonNull
  public final ListView list;

  private DeviceListBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton deviceListNotificationButton, @NonNull ListView list) {
    this.rootView = rootView;
    this.deviceListNotificationButton = deviceListNotificationButton;
    this.list = list;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false the inflated root stays detached, and parent serves only to compute
   * layout parameters.
   */
  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.device_list_notification_button;
      ImageButton deviceListNotificationButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceListNotificationButton == null) {
        break missingId;
      }

      // The list uses the platform id android.R.id.list rather than one of this library's ids, so
      // a missing list is reported with the framework resource name, in the form android:id/list.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root is cast only after both children are found, so a root that is not a FrameLayout
      // surfaces as ClassCastException here.
      return new DeviceListBinding((FrameLayout) rootView, deviceListNotificationButton, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
