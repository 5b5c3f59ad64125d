/*
 * Binds the display screen's views: a title, a progress bar, a tab bar with calendar, real-time
 * and VCR tab buttons, a zoomable image view and a touch GraphicView. Unlike the other bindings
 * here, its root is an untyped View and the only inflate path needs a parent. The layout's
 * contents are added into that parent, and the parent itself becomes the binding's root. bind then
 * finds each of the eight children by id in that tree and throws with the first missing id's
 * resource name.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.GraphicView;
import fr.norroto.library.R;
import fr.norroto.library.zoom.ImageZoomView;

public final class DisplayBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton displayCalendarTab;

  @NonNull
  public final ImageZoomView displayImageZoomView;

  @NonNull
  public final ProgressBar displayProgressBar;

  @NonNull
  public final ImageButton displayRealTimeTab;

  @NonNull
  public final TableLayout displayTabBar;

  @NonNull
  public final TextView displayTitle;

  @NonNull
  public final GraphicView displayTouchView;

  @NonNull
  public final ImageButton displayVcrTab;

  private DisplayBinding(@NonNull View rootView, @NonNull ImageButton displayCalendarTab,
      @NonNull ImageZoomView displayImageZoomView, @NonNull ProgressBar displayProgressBar,
      @NonNull ImageButton displayRealTimeTab, @NonNull TableLayout displayTabBar,
      @NonNull TextView displayTitle, @NonNull GraphicView displayTouchView,
      @NonNull ImageButton displayVcrTab) {
    this.rootView = rootView;
    this.displayCalendarTab = displayCalendarTab;
    this.displayImageZoomView = displayImageZoomView;
    this.displayProgressBar = displayProgressBar;
    this.displayRealTimeTab = displayRealTimeTab;
    this.displayTabBar = displayTabBar;
    this.displayTitle = displayTitle;
    this.displayTouchView = displayTouchView;
    this.displayVcrTab = displayVcrTab;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only this two-argument form exists, with no detached variant, since the inflated views always
   * end up inside parent.
   */
  @NonNull
  public static DisplayBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The explicit check turns a null parent into an immediate NullPointerException with the
    // message "parent" instead of a failure inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout to parent and returns parent, so its result is
    // ignored and parent is bound directly.
    inflater.inflate(R.layout.display, parent);
    // Binding the parent means the lookups search all of parent's descendants, and getRoot returns
    // parent rather than a view from the layout.
    return bind(parent);
  }

  @NonNull
  public static DisplayBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.display_calendar_tab;
      ImageButton displayCalendarTab = ViewBindings.findChildViewById(rootView, id);
      if (displayCalendarTab == null) {
        break missingId;
      }

      id = R.id.display_image_zoom_view;
      ImageZoomView displayImageZoomView = ViewBindings.findChildViewById(rootView, id);
      if (displayImageZoomView == null) {
        break missingId;
      }

      id = R.id.display_progress_bar;
      ProgressBar displayProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (displayProgressBar == null) {
        break missingId;
      }

      id = R.id.display_real_time_tab;
      ImageButton displayRealTimeTab = ViewBindings.findChildViewById(rootView, id);
      if (displayRealTimeTab == null) {
        break missingId;
      }

      id = R.id.display_tab_bar;
      TableLayout displayTabBar = ViewBindings.findChildViewById(rootView, id);
      if (displayTabBar == null) {
        break missingId;
      }

      id = R.id.display_title;
      TextView displayTitle = ViewBindings.findChildViewById(rootView, id);
      if (displayTitle == null) {
        break missingId;
      }

      id = R.id.display_touch_view;
      GraphicView displayTouchView = ViewBindings.findChildViewById(rootView, id);
      if (displayTouchView == null) {
        break missingId;
      }

      id = R.id.display_vcr_tab;
      ImageButton displayVcrTab = ViewBindings.findChildViewById(rootView, id);
      if (displayVcrTab == null) {
        break missingId;
      }

      // No cast is needed because the root field is a plain View, so any container type is
      // accepted as the root.
      return new DisplayBinding(rootView, displayCalendarTab, displayImageZoomView,
          displayProgressBar, displayRealTimeTab, displayTabBar, displayTitle, displayTouchView,
          displayVcrTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
