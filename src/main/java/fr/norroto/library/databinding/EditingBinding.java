/*
 * Gives typed, final references to the views of the editing layout so callers use the buttons,
 * check boxes, text fields, spinner, rows and containers directly instead of calling findViewById
 * again. A caller either inflates the layout through one of the two inflate methods, which both
 * end in bind, or passes an existing view tree straight to bind. bind looks up each view in a
 * fixed order and stops at the first id it cannot find, then throws with that id's resource name.
 * As a result, a returned instance has every field set. After construction the instance only hands
 * out references and keeps no other state.
 */
package fr.norroto.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.norroto.library.R;

/**
 * Implementing ViewBinding lets code that accepts any binding reach the root through getRoot. The
 * constructor is private, so bind is the only place an instance is created.
 */
public final class EditingBinding implements ViewBinding {
  /**
   * Holds the view tree that bind received, cast to LinearLayout. It is the same object as
   * editingLinearLayoutParent, so both names lead to the root.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * bind only finds the buttons and attaches no click listeners to them. Any behaviour on cancel
   * or save has to be wired up by the caller.
   */
  @NonNull
  public final Button editingButtonCancel;

  @NonNull
  public final Button editingButtonSave;

  /**
   * The checked state lives in the CheckBox widgets, not in this binding, so it is read or set
   * through these fields each time it is needed.
   */
  @NonNull
  public final CheckBox editingCheckBoxConnect;

  @NonNull
  public final CheckBox editingCheckBoxPTZ;

  @NonNull
  public final LinearLayout editingConnect;

  /**
   * The EditText fields give access to whatever the widget currently holds. Nothing here parses or
   * validates the addresses, ports, login or password.
   */
  @NonNull
  public final EditText editingFieldIPAddress;

  @NonNull
  public final EditText editingFieldIPLoopback;

  @NonNull
  public final EditText editingFieldLogin;

  @NonNull
  public final EditText editingFieldName;

  @NonNull
  public final EditText editingFieldPassword;

  @NonNull
  public final EditText editingFieldPort;

  @NonNull
  public final EditText editingFieldPortLoopback;

  /**
   * Declared as a TextView rather than an EditText, unlike the other editingField entries, so code
   * using it gets only TextView methods without a cast.
   */
  @NonNull
  public final TextView editingFieldProductCodeConnect;

  @NonNull
  public final LinearLayout editingIPAddress;

  @NonNull
  public final LinearLayout editingIPLoopback;

  @NonNull
  public final TextView editingLabelConnect;

  @NonNull
  public final TextView editingLabelIPAddress;

  @NonNull
  public final TextView editingLabelIPLoopback;

  @NonNull
  public final TextView editingLabelLogin;

  @NonNull
  public final TextView editingLabelManufacturer;

  @NonNull
  public final TextView editingLabelName;

  @NonNull
  public final TextView editingLabelPTZ;

  @NonNull
  public final TextView editingLabelPassword;

  @NonNull
  public final TextView editingLabelPort;

  @NonNull
  public final TextView editingLabelPortLoopback;

  @NonNull
  public final TextView editingLabelProductCodeConnect;

  @NonNull
  public final LinearLayout editingLinearLayoutButtons;

  /**
   * Not looked up by id: bind stores the root view itself here, so this field and getRoot return
   * the same LinearLayout.
   */
  @NonNull
  public final LinearLayout editingLinearLayoutParent;

  @NonNull
  public final LinearLayout editingLinearLayoutRoutingGroup;

  @NonNull
  public final LinearLayout editingLinearLayoutScrollview;

  @NonNull
  public final LinearLayout editingLogin;

  @NonNull
  public final LinearLayout editingManufacturer;

  @NonNull
  public final LinearLayout editingName;

  @NonNull
  public final LinearLayout editingPTZ;

  @NonNull
  public final LinearLayout editingPassword;

  @NonNull
  public final LinearLayout editingPort;

  @NonNull
  public final LinearLayout editingPortLoopback;

  @NonNull
  public final LinearLayout editingProductCodeConnect;

  @NonNull
  public final TableRow editingRowConnect;

  @NonNull
  public final TableRow editingRowIPAddress;

  @NonNull
  public final TableRow editingRowIPLoopback;

  @NonNull
  public final TableRow editingRowLogin;

  @NonNull
  public final TableRow editingRowManufacturer;

  @NonNull
  public final TableRow editingRowName;

  @NonNull
  public final TableRow editingRowPTZ;

  @NonNull
  public final TableRow editingRowPassword;

  @NonNull
  public final TableRow editingRowPort;

  @NonNull
  public final TableRow editingRowPortLoopback;

  @NonNull
  public final TableRow editingRowProductCodeConnect;

  /**
   * editingScrollview and editingLinearLayoutScrollview are separate lookups, and bind does not
   * check how they are nested.
   */
  @NonNull
  public final ScrollView editingScrollview;

  /**
   * bind only locates the Spinner. It sets no adapter, selection or listener, so those come from
   * the layout or the caller.
   */
  @NonNull
  public final Spinner editingSpinnerManufacturer;

  @NonNull
  public final TableLayout editingTableLayout;

  private EditingBinding(@NonNull LinearLayout rootView, @NonNull Button editingButtonCancel,
      @NonNull Button editingButtonSave, @NonNull CheckBox editingCheckBoxConnect,
      @NonNull CheckBox editingCheckBoxPTZ, @NonNull LinearLayout editingConnect,
      @NonNull EditText editingFieldIPAddress, @NonNull EditText editingFieldIPLoopback,
      @NonNull EditText editingFieldLogin, @NonNull EditText editingFieldName,
      @NonNull EditText editingFieldPassword, @NonNull EditText editingFieldPort,
      @NonNull EditText editingFieldPortLoopback,
      @NonNull TextView editingFieldProductCodeConnect,
      @NonNull LinearLayout editingIPAddress, @NonNull LinearLayout editingIPLoopback,
      @NonNull TextView editingLabelConnect, @NonNull TextView editingLabelIPAddress,
      @NonNull TextView editingLabelIPLoopback, @NonNull TextView editingLabelLogin,
      @NonNull TextView editingLabelManufacturer, @NonNull TextView editingLabelName,
      @NonNull TextView editingLabelPTZ, @NonNull TextView editingLabelPassword,
      @NonNull TextView editingLabelPort, @NonNull TextView editingLabelPortLoopback,
      @NonNull TextView editingLabelProductCodeConnect,
      @NonNull LinearLayout editingLinearLayoutButtons,
      @NonNull LinearLayout editingLinearLayoutParent,
      @NonNull LinearLayout editingLinearLayoutRoutingGroup,
      @NonNull LinearLayout editingLinearLayoutScrollview, @NonNull LinearLayout editingLogin,
      @NonNull LinearLayout editingManufacturer, @NonNull LinearLayout editingName,
      @NonNull LinearLayout editingPTZ, @NonNull LinearLayout editingPassword,
      @NonNull LinearLayout editingPort, @NonNull LinearLayout editingPortLoopback,
      @NonNull LinearLayout editingProductCodeConnect, @NonNull TableRow editingRowConnect,
      @NonNull TableRow editingRowIPAddress, @NonNull TableRow editingRowIPLoopback,
      @NonNull TableRow editingRowLogin, @NonNull TableRow editingRowManufacturer,
      @NonNull TableRow editingRowName, @NonNull TableRow editingRowPTZ,
      @NonNull TableRow editingRowPassword, @NonNull TableRow editingRowPort,
      @NonNull TableRow editingRowPortLoopback,
      @NonNull TableRow editingRowProductCodeConnect, @NonNull ScrollView editingScrollview,
      @NonNull Spinner editingSpinnerManufacturer, @NonNull TableLayout editingTableLayout) {
    // Only assignments happen here; no view is read, changed or configured.
    this.rootView = rootView;
    this.editingButtonCancel = editingButtonCancel;
    this.editingButtonSave = editingButtonSave;
    this.editingCheckBoxConnect = editingCheckBoxConnect;
    this.editingCheckBoxPTZ = editingCheckBoxPTZ;
    this.editingConnect = editingConnect;
    this.editingFieldIPAddress = editingFieldIPAddress;
    this.editingFieldIPLoopback = editingFieldIPLoopback;
    this.editingFieldLogin = editingFieldLogin;
    this.editingFieldName = editingFieldName;
    this.editingFieldPassword = editingFieldPassword;
    this.editingFieldPort = editingFieldPort;
    this.editingFieldPortLoopback = editingFieldPortLoopback;
    this.editingFieldProductCodeConnect = editingFieldProductCodeConnect;
    this.editingIPAddress = editingIPAddress;
    this.editingIPLoopback = editingIPLoopback;
    this.editingLabelConnect = editingLabelConnect;
    this.editingLabelIPAddress = editingLabelIPAddress;
    this.editingLabelIPLoopback = editingLabelIPLoopback;
    this.editingLabelLogin = editingLabelLogin;
    this.editingLabelManufacturer = editingLabelManufacturer;
    this.editingLabelName = editingLabelName;
    this.editingLabelPTZ = editingLabelPTZ;
    this.editingLabelPassword = editingLabelPassword;
    this.editingLabelPort = editingLabelPort;
    this.editingLabelPortLoopback = editingLabelPortLoopback;
    this.editingLabelProductCodeConnect = editingLabelProductCodeConnect;
    this.editingLinearLayoutButtons = editingLinearLayoutButtons;
    this.editingLinearLayoutParent = editingLinearLayoutParent;
    this.editingLinearLayoutRoutingGroup = editingLinearLayoutRoutingGroup;
    this.editingLinearLayoutScrollview = editingLinearLayoutScrollview;
    this.editingLogin = editingLogin;
    this.editingManufacturer = editingManufacturer;
    this.editingName = editingName;
    this.editingPTZ = editingPTZ;
    this.editingPassword = editingPassword;
    this.editingPort = editingPort;
    this.editingPortLoopback = editingPortLoopback;
    this.editingProductCodeConnect = editingProductCodeConnect;
    this.editingRowConnect = editingRowConnect;
    this.editingRowIPAddress = editingRowIPAddress;
    this.editingRowIPLoopback = editingRowIPLoopback;
    this.editingRowLogin = editingRowLogin;
    this.editingRowManufacturer = editingRowManufacturer;
    this.editingRowName = editingRowName;
    this.editingRowPTZ = editingRowPTZ;
    this.editingRowPassword = editingRowPassword;
    this.editingRowPort = editingRowPort;
    this.editingRowPortLoopback = editingRowPortLoopback;
    this.editingRowProductCodeConnect = editingRowProductCodeConnect;
    this.editingScrollview = editingScrollview;
    this.editingSpinnerManufacturer = editingSpinnerManufacturer;
    this.editingTableLayout = editingTableLayout;
  }

  /**
   * Returns the outermost view, which is what an activity passes to setContentView or a fragment
   * returns from onCreateView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot turn the root's layout_ attributes into LayoutParams, and
   * the view comes back detached for the caller to place.
   */
  @NonNull
  public static EditingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes attachToParent as false, so the null parent is never used for addView.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because it is used directly to add the
   * view.
   */
  @NonNull
  public static EditingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets attachToRoot false, even when the caller asks to attach. Passing
    // parent still makes the root's layout_ attributes into parent's LayoutParams, while inflate
    // returns the inflated root itself rather than parent, and bind needs that root.
    View root = inflater.inflate(R.layout.editing, parent, false);
    // Attaching by hand after inflation places the view in parent while root keeps pointing at the
    // inflated view.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if an id is missing, the exception comes after the view is
    // already inside parent.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one inflated here, as long as its descendants carry the
   * expected ids and types and the root is a LinearLayout. If the root is another type, the casts
   * throw ClassCastException.
   */
  @NonNull
  public static EditingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // The labeled block gives a single exit for failures: any failed lookup breaks to the code
    // after the block, while full success returns from inside it. Reaching the throw therefore
    // always means one lookup came back null.
    missingId: {
      // Lookups run in field order and only the first absent id is reported. For example, if
      // editingButtonCancel exists but editingButtonSave does not, id still holds
      // R.id.editingButtonSave at the break, and that name ends up in the message.
      id = R.id.editingButtonCancel;
      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id. The result is cast to the declared type on assignment, so a view of another type under
      // this id fails with ClassCastException instead of the missing-view message.
      Button editingButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (editingButtonCancel == null) {
        break missingId;
      }

      id = R.id.editingButtonSave;
      Button editingButtonSave = ViewBindings.findChildViewById(rootView, id);
      if (editingButtonSave == null) {
        break missingId;
      }

      id = R.id.editingCheckBoxConnect;
      CheckBox editingCheckBoxConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingCheckBoxConnect == null) {
        break missingId;
      }

      id = R.id.editingCheckBoxPTZ;
      CheckBox editingCheckBoxPTZ = ViewBindings.findChildViewById(rootView, id);
      if (editingCheckBoxPTZ == null) {
        break missingId;
      }

      id = R.id.editingConnect;
      LinearLayout editingConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingConnect == null) {
        break missingId;
      }

      id = R.id.editingFieldIPAddress;
      EditText editingFieldIPAddress = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldIPAddress == null) {
        break missingId;
      }

      id = R.id.editingFieldIPLoopback;
      EditText editingFieldIPLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldIPLoopback == null) {
        break missingId;
      }

      id = R.id.editingFieldLogin;
      EditText editingFieldLogin = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldLogin == null) {
        break missingId;
      }

      id = R.id.editingFieldName;
      EditText editingFieldName = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldName == null) {
        break missingId;
      }

      id = R.id.editingFieldPassword;
      EditText editingFieldPassword = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldPassword == null) {
        break missingId;
      }

      id = R.id.editingFieldPort;
      EditText editingFieldPort = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldPort == null) {
        break missingId;
      }

      id = R.id.editingFieldPortLoopback;
      EditText editingFieldPortLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldPortLoopback == null) {
        break missingId;
      }

      id = R.id.editingFieldProductCodeConnect;
      TextView editingFieldProductCodeConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingFieldProductCodeConnect == null) {
        break missingId;
      }

      id = R.id.editingIPAddress;
      LinearLayout editingIPAddress = ViewBindings.findChildViewById(rootView, id);
      if (editingIPAddress == null) {
        break missingId;
      }

      id = R.id.editingIPLoopback;
      LinearLayout editingIPLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingIPLoopback == null) {
        break missingId;
      }

      id = R.id.editingLabelConnect;
      TextView editingLabelConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelConnect == null) {
        break missingId;
      }

      id = R.id.editingLabelIPAddress;
      TextView editingLabelIPAddress = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelIPAddress == null) {
        break missingId;
      }

      id = R.id.editingLabelIPLoopback;
      TextView editingLabelIPLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelIPLoopback == null) {
        break missingId;
      }

      id = R.id.editingLabelLogin;
      TextView editingLabelLogin = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelLogin == null) {
        break missingId;
      }

      id = R.id.editingLabelManufacturer;
      TextView editingLabelManufacturer = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelManufacturer == null) {
        break missingId;
      }

      id = R.id.editingLabelName;
      TextView editingLabelName = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelName == null) {
        break missingId;
      }

      id = R.id.editingLabelPTZ;
      TextView editingLabelPTZ = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelPTZ == null) {
        break missingId;
      }

      id = R.id.editingLabelPassword;
      TextView editingLabelPassword = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelPassword == null) {
        break missingId;
      }

      id = R.id.editingLabelPort;
      TextView editingLabelPort = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelPort == null) {
        break missingId;
      }

      id = R.id.editingLabelPortLoopback;
      TextView editingLabelPortLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelPortLoopback == null) {
        break missingId;
      }

      id = R.id.editingLabelProductCodeConnect;
      TextView editingLabelProductCodeConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingLabelProductCodeConnect == null) {
        break missingId;
      }

      id = R.id.editingLinearLayoutButtons;
      LinearLayout editingLinearLayoutButtons = ViewBindings.findChildViewById(rootView, id);
      if (editingLinearLayoutButtons == null) {
        break missingId;
      }

      // No lookup and no change to id here: the parent layout is the root itself. This cast is the
      // only type check for it and throws ClassCastException if the root is not a LinearLayout.
      LinearLayout editingLinearLayoutParent = (LinearLayout) rootView;

      // Lookups by id resume here, so a missing view from this point on is again reported through
      // id.
      id = R.id.editingLinearLayoutRoutingGroup;
      LinearLayout editingLinearLayoutRoutingGroup = ViewBindings.findChildViewById(rootView, id);
      if (editingLinearLayoutRoutingGroup == null) {
        break missingId;
      }

      id = R.id.editingLinearLayoutScrollview;
      LinearLayout editingLinearLayoutScrollview = ViewBindings.findChildViewById(rootView, id);
      if (editingLinearLayoutScrollview == null) {
        break missingId;
      }

      id = R.id.editingLogin;
      LinearLayout editingLogin = ViewBindings.findChildViewById(rootView, id);
      if (editingLogin == null) {
        break missingId;
      }

      id = R.id.editingManufacturer;
      LinearLayout editingManufacturer = ViewBindings.findChildViewById(rootView, id);
      if (editingManufacturer == null) {
        break missingId;
      }

      id = R.id.editingName;
      LinearLayout editingName = ViewBindings.findChildViewById(rootView, id);
      if (editingName == null) {
        break missingId;
      }

      id = R.id.editingPTZ;
      LinearLayout editingPTZ = ViewBindings.findChildViewById(rootView, id);
      if (editingPTZ == null) {
        break missingId;
      }

      id = R.id.editingPassword;
      LinearLayout editingPassword = ViewBindings.findChildViewById(rootView, id);
      if (editingPassword == null) {
        break missingId;
      }

      id = R.id.editingPort;
      LinearLayout editingPort = ViewBindings.findChildViewById(rootView, id);
      if (editingPort == null) {
        break missingId;
      }

      id = R.id.editingPortLoopback;
      LinearLayout editingPortLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingPortLoopback == null) {
        break missingId;
      }

      id = R.id.editingProductCodeConnect;
      LinearLayout editingProductCodeConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingProductCodeConnect == null) {
        break missingId;
      }

      id = R.id.editingRowConnect;
      TableRow editingRowConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingRowConnect == null) {
        break missingId;
      }

      id = R.id.editingRowIPAddress;
      TableRow editingRowIPAddress = ViewBindings.findChildViewById(rootView, id);
      if (editingRowIPAddress == null) {
        break missingId;
      }

      id = R.id.editingRowIPLoopback;
      TableRow editingRowIPLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingRowIPLoopback == null) {
        break missingId;
      }

      id = R.id.editingRowLogin;
      TableRow editingRowLogin = ViewBindings.findChildViewById(rootView, id);
      if (editingRowLogin == null) {
        break missingId;
      }

      id = R.id.editingRowManufacturer;
      TableRow editingRowManufacturer = ViewBindings.findChildViewById(rootView, id);
      if (editingRowManufacturer == null) {
        break missingId;
      }

      id = R.id.editingRowName;
      TableRow editingRowName = ViewBindings.findChildViewById(rootView, id);
      if (editingRowName == null) {
        break missingId;
      }

      id = R.id.editingRowPTZ;
      TableRow editingRowPTZ = ViewBindings.findChildViewById(rootView, id);
      if (editingRowPTZ == null) {
        break missingId;
      }

      id = R.id.editingRowPassword;
      TableRow editingRowPassword = ViewBindings.findChildViewById(rootView, id);
      if (editingRowPassword == null) {
        break missingId;
      }

      id = R.id.editingRowPort;
      TableRow editingRowPort = ViewBindings.findChildViewById(rootView, id);
      if (editingRowPort == null) {
        break missingId;
      }

      id = R.id.editingRowPortLoopback;
      TableRow editingRowPortLoopback = ViewBindings.findChildViewById(rootView, id);
      if (editingRowPortLoopback == null) {
        break missingId;
      }

      id = R.id.editingRowProductCodeConnect;
      TableRow editingRowProductCodeConnect = ViewBindings.findChildViewById(rootView, id);
      if (editingRowProductCodeConnect == null) {
        break missingId;
      }

      id = R.id.editingScrollview;
      ScrollView editingScrollview = ViewBindings.findChildViewById(rootView, id);
      if (editingScrollview == null) {
        break missingId;
      }

      id = R.id.editingSpinnerManufacturer;
      Spinner editingSpinnerManufacturer = ViewBindings.findChildViewById(rootView, id);
      if (editingSpinnerManufacturer == null) {
        break missingId;
      }

      // The final lookup. Getting past it means every named view was found under rootView.
      id = R.id.editingTableLayout;
      TableLayout editingTableLayout = ViewBindings.findChildViewById(rootView, id);
      if (editingTableLayout == null) {
        break missingId;
      }

      // The root is cast again for the rootView field. editingLinearLayoutParent refers to the
      // same object, already cast.
      return new EditingBinding((LinearLayout) rootView, editingButtonCancel, editingButtonSave,
          editingCheckBoxConnect, editingCheckBoxPTZ, editingConnect, editingFieldIPAddress,
          editingFieldIPLoopback, editingFieldLogin, editingFieldName, editingFieldPassword,
          editingFieldPort, editingFieldPortLoopback, editingFieldProductCodeConnect,
          editingIPAddress, editingIPLoopback, editingLabelConnect, editingLabelIPAddress,
          editingLabelIPLoopback, editingLabelLogin, editingLabelManufacturer, editingLabelName,
          editingLabelPTZ, editingLabelPassword, editingLabelPort, editingLabelPortLoopback,
          editingLabelProductCodeConnect, editingLinearLayoutButtons, editingLinearLayoutParent,
          editingLinearLayoutRoutingGroup, editingLinearLayoutScrollview, editingLogin,
          editingManufacturer, editingName, editingPTZ, editingPassword, editingPort,
          editingPortLoopback, editingProductCodeConnect, editingRowConnect, editingRowIPAddress,
          editingRowIPLoopback, editingRowLogin, editingRowManufacturer, editingRowName,
          editingRowPTZ, editingRowPassword, editingRowPort, editingRowPortLoopback,
          editingRowProductCodeConnect, editingScrollview, editingSpinnerManufacturer,
          editingTableLayout);
    }
    // Only reached through a break, so id holds the resource id of the failed lookup.
    // getResourceName turns it into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception means the caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
