/*
 * Binds the date and time picker layout: a LinearLayout root holding a label, a DatePicker, a
 * TimePicker and OK and Cancel buttons, each exposed as a final field. inflate builds the tree and
 * hands its root to bind. bind resolves every child by id and either returns a complete binding or
 * throws, so no field is ever left null.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class DateTimePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button dateTimePickerButtonCancel;

  @NonNull
  public final Button dateTimePickerButtonOk;

  @NonNull
  public final DatePicker dateTimePickerDate;

  @NonNull
  public final TextView dateTimePickerLabel;

  /**
   * Same object as rootView; it is taken from the root itself, not found among the children.
   */
  @NonNull
  public final LinearLayout dateTimePickerRootLayout;

  @NonNull
  public final TimePicker dateTimePickerTime;

  private DateTimePickerBinding(@NonNull LinearLayout rootView,
      @NonNull Button dateTimePickerButtonCancel, @NonNull Button dateTimePickerButtonOk,
      @NonNull DatePicker dateTimePickerDate, @NonNull TextView dateTimePickerLabel,
      @NonNull LinearLayout dateTimePickerRootLayout, @NonNull TimePicker dateTimePickerTime) {
    this.rootView = rootView;
    this.dateTimePickerButtonCancel = dateTimePickerButtonCancel;
    this.dateTimePickerButtonOk = dateTimePickerButtonOk;
    this.dateTimePickerDate = dateTimePickerDate;
    this.dateTimePickerLabel = dateTimePickerLabel;
    this.dateTimePickerRootLayout = dateTimePickerRootLayout;
    this.dateTimePickerTime = dateTimePickerTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DateTimePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DateTimePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout parameters; adding to it happens next, and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.date_time_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DateTimePickerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Lookups run in the order cancel, OK, date, label, time, so when several views are absent the
    // message names the first of them; for example, with both the label and the time picker
    // absent, the error cites the label's id.
    missingId: {
      id = R.id.dateTimePickerButtonCancel;
      Button dateTimePickerButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerButtonCancel == null) {
        break missingId;
      }

      id = R.id.dateTimePickerButtonOk;
      Button dateTimePickerButtonOk = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerButtonOk == null) {
        break missingId;
      }

      id = R.id.dateTimePickerDate;
      DatePicker dateTimePickerDate = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerDate == null) {
        break missingId;
      }

      id = R.id.dateTimePickerLabel;
      TextView dateTimePickerLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerLabel == null) {
        break missingId;
      }

      // The cast sits before the time picker lookup, so a root that is not a LinearLayout throws
      // ClassCastException even if the time picker is also missing.
      LinearLayout dateTimePickerRootLayout = (LinearLayout) rootView;

      id = R.id.dateTimePickerTime;
      TimePicker dateTimePickerTime = ViewBindings.findChildViewById(rootView, id);
      if (dateTimePickerTime == null) {
        break missingId;
      }

      // The root and dateTimePickerRootLayout receive the same cast view.
      return new DateTimePickerBinding((LinearLayout) rootView, dateTimePickerButtonCancel,
          dateTimePickerButtonOk, dateTimePickerDate, dateTimePickerLabel,
          dateTimePickerRootLayout, dateTimePickerTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
