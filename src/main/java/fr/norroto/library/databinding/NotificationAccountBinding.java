/*
 * Gives typed access to the views of the notification account editing layout: a phone number label
 * and field inside a table row, plus cancel, delete and validate buttons, all under a scrolling
 * container. Callers either inflate the layout through one of two inflate overloads or pass an
 * already inflated tree to bind. Both paths end in bind, which resolves eleven children by ID and
 * takes one field from the root itself. A binding is returned only when every lookup succeeds, so
 * all public fields are non-null once construction completes.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

public final class NotificationAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout editingLinearLayoutParent;

  @NonNull
  public final LinearLayout editingLinearLayoutScrollview;

  @NonNull
  public final ScrollView editingScrollview;

  @NonNull
  public final TableLayout editingTableLayout;

  @NonNull
  public final Button notificationAccountButtonCancel;

  @NonNull
  public final Button notificationAccountButtonDelete;

  @NonNull
  public final Button notificationAccountButtonValidate;

  @NonNull
  public final EditText notificationAccountFieldPhoneNumber;

  @NonNull
  public final TextView notificationAccountLabelPhoneNumber;

  @NonNull
  public final LinearLayout notificationAccountLinearLayoutButton;

  @NonNull
  public final LinearLayout notificationAccountPhoneNumber;

  @NonNull
  public final TableRow notificationAccountRowPhoneNumber;

  private NotificationAccountBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout editingLinearLayoutParent,
      @NonNull LinearLayout editingLinearLayoutScrollview, @NonNull ScrollView editingScrollview,
      @NonNull TableLayout editingTableLayout, @NonNull Button notificationAccountButtonCancel,
      @NonNull Button notificationAccountButtonDelete,
      @NonNull Button notificationAccountButtonValidate,
      @NonNull EditText notificationAccountFieldPhoneNumber,
      @NonNull TextView notificationAccountLabelPhoneNumber,
      @NonNull LinearLayout notificationAccountLinearLayoutButton,
      @NonNull LinearLayout notificationAccountPhoneNumber,
      @NonNull TableRow notificationAccountRowPhoneNumber) {
    this.rootView = rootView;
    this.editingLinearLayoutParent = editingLinearLayoutParent;
    this.editingLinearLayoutScrollview = editingLinearLayoutScrollview;
    this.editingScrollview = editingScrollview;
    this.editingTableLayout = editingTableLayout;
    this.notificationAccountButtonCancel = notificationAccountButtonCancel;
    this.notificationAccountButtonDelete = notificationAccountButtonDelete;
    this.notificationAccountButtonValidate = notificationAccountButtonValidate;
    this.notificationAccountFieldPhoneNumber = notificationAccountFieldPhoneNumber;
    this.notificationAccountLabelPhoneNumber = notificationAccountLabelPhoneNumber;
    this.notificationAccountLinearLayoutButton = notificationAccountLinearLayoutButton;
    this.notificationAccountPhoneNumber = notificationAccountPhoneNumber;
    this.notificationAccountRowPhoneNumber = notificationAccountRowPhoneNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the returned root is detached and gets no
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, and the view is added by hand below. When attachToParent
    // is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.notification_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is used as this field directly, while every other field below is found by
      // searching beneath rootView.
      LinearLayout editingLinearLayoutParent = (LinearLayout) rootView;

      // Lookups run in this order and stop at the first absent view. For example, if the delete
      // button is missing, the three lookups before it succeed, id is left as
      // R.id.notificationAccountButtonDelete, and the later lookups never run.
      id = R.id.editingLinearLayoutScrollview;
      LinearLayout editingLinearLayoutScrollview = ViewBindings.findChildViewById(rootView, id);
      if (editingLinearLayoutScrollview == null) {
        break missingId;
      }

      id = R.id.editingScrollview;
      ScrollView editingScrollview = ViewBindings.findChildViewById(rootView, id);
      if (editingScrollview == null) {
        break missingId;
      }

      id = R.id.editingTableLayout;
      TableLayout editingTableLayout = ViewBindings.findChildViewById(rootView, id);
      if (editingTableLayout == null) {
        break missingId;
      }

      id = R.id.notificationAccountButtonCancel;
      Button notificationAccountButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountButtonCancel == null) {
        break missingId;
      }

      id = R.id.notificationAccountButtonDelete;
      Button notificationAccountButtonDelete = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountButtonDelete == null) {
        break missingId;
      }

      id = R.id.notificationAccountButtonValidate;
      Button notificationAccountButtonValidate = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountButtonValidate == null) {
        break missingId;
      }

      id = R.id.notificationAccountFieldPhoneNumber;
      EditText notificationAccountFieldPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountFieldPhoneNumber == null) {
        break missingId;
      }

      id = R.id.notificationAccountLabelPhoneNumber;
      TextView notificationAccountLabelPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountLabelPhoneNumber == null) {
        break missingId;
      }

      id = R.id.notificationAccountLinearLayoutButton;
      LinearLayout notificationAccountLinearLayoutButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountLinearLayoutButton == null) {
        break missingId;
      }

      id = R.id.notificationAccountPhoneNumber;
      LinearLayout notificationAccountPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountPhoneNumber == null) {
        break missingId;
      }

      id = R.id.notificationAccountRowPhoneNumber;
      TableRow notificationAccountRowPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccountRowPhoneNumber == null) {
        break missingId;
      }

      // The same argument fills two parameters: once cast as rootView and once as
      // editingLinearLayoutParent, which was assigned from it above.
      return new NotificationAccountBinding((LinearLayout) rootView, editingLinearLayoutParent,
          editingLinearLayoutScrollview, editingScrollview, editingTableLayout,
          notificationAccountButtonCancel, notificationAccountButtonDelete,
          notificationAccountButtonValidate, notificationAccountFieldPhoneNumber,
          notificationAccountLabelPhoneNumber, notificationAccountLinearLayoutButton,
          notificationAccountPhoneNumber, notificationAccountRowPhoneNumber);
    }
    // The message carries the resource name of the first missing ID. A layout change that drops or
    // renames one of these views therefore fails here, at bind time, rather than later at first
    // use.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
