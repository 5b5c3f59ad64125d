/*
 * Shows one form for adding or editing a server or a camera. The action extra picks the section
 * and the title: ADD_SERVER and ADD_CAMERA fix the section, and any other action reads SECTION
 * from the extras. Server-only and camera-only rows are shown or hidden by section, and every
 * field is filled from the extras. Save copies the incoming extras and writes the form's values
 * over them. ConnectList can be opened to pick a product code, and its answer fills that field.
 */
package fr.norroto.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.norroto.library.databinding.EditingBinding;
import fr.norroto.library.device.Camera;

/**
 * Adds or edits a server or a camera. The extras come from DeviceList (ACTION, SECTION and, for an
 * edit, the row's values); on save the activity returns result code 1 with the row's values under
 * the same names, on cancel or back nothing.
 */
public class Editing extends Activity {
	/**
	 * This is not RESULT_OK (-1), so the caller must compare the result code with this constant.
	 */
	public static final int RESULT_SAVE = 1;
	/**
	 * Request code for ConnectList; onActivityResult accepts no other.
	 */
	private static final int CONNECT_LIST = 1;

	private EditingBinding m_Binding;
	private Application m_p_Application;
	private Bundle m_Extras;
	/**
	 * Any section other than EBOO_SERVER_SECTION is handled as a camera form.
	 */
	private int m_Section;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		m_p_Application = (Application) getApplication();
		m_Binding = EditingBinding.inflate(getLayoutInflater());
		setContentView(m_Binding.getRoot());
		//
		m_Extras = (getIntent().getExtras() != null) ? getIntent().getExtras() : new Bundle();
		int l_Action = m_Extras.getInt(DeviceList.ACTION);
		switch (l_Action) {
		case DeviceList.ADD_SERVER:
			m_Section = DeviceList.EBOO_SERVER_SECTION;
			setTitle(R.string.menu_add_server);
			break;
		case DeviceList.ADD_CAMERA:
			m_Section = DeviceList.CAMERA_LIVE_SECTION;
			setTitle(R.string.menu_add_camera);
			break;
		default:
			// An edit brings the row's section in the extras; a missing SECTION reads as 0.
			m_Section = m_Extras.getInt(DeviceList.SECTION);
			setTitle(R.string.context_menu_edit);
			break;
		}
		//
		boolean l_f_Server = (m_Section == DeviceList.EBOO_SERVER_SECTION);
		// Server rows and camera rows always take opposite visibilities.
		int l_ServerRows = l_f_Server ? View.VISIBLE : View.GONE;
		int l_CameraRows = l_f_Server ? View.GONE : View.VISIBLE;
		m_Binding.editingRowIPLoopback.setVisibility(l_ServerRows);
		m_Binding.editingRowPortLoopback.setVisibility(l_ServerRows);
		m_Binding.editingRowConnect.setVisibility(l_ServerRows);
		m_Binding.editingRowManufacturer.setVisibility(l_CameraRows);
		m_Binding.editingRowPTZ.setVisibility(l_CameraRows);
		//
		ArrayAdapter<Camera.MANUFACTURER_ID> l_Manufacturers = new ArrayAdapter<Camera.MANUFACTURER_ID>(this,
				android.R.layout.simple_spinner_item, Camera.MANUFACTURER_ID.values());
		l_Manufacturers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_Binding.editingSpinnerManufacturer.setAdapter(l_Manufacturers);
		//
		m_Binding.editingFieldName.setText(m_Extras.getString("name"));
		m_Binding.editingFieldIPAddress.setText(m_Extras.getString("ip_address"));
		m_Binding.editingFieldPort.setText(m_Extras.getString("port"));
		m_Binding.editingFieldLogin.setText(m_Extras.getString("login"));
		m_Binding.editingFieldPassword.setText(m_Extras.getString("password"));
		m_Binding.editingFieldIPLoopback.setText(m_Extras.getString("ip_loopback"));
		m_Binding.editingFieldPortLoopback.setText(m_Extras.getString("port_loopback"));
		m_Binding.editingFieldProductCodeConnect.setText(m_Extras.getString("product_code_connect"));
		// connect is on for any value above zero, but ptz only for exactly 1, which is the value
		// save writes.
		m_Binding.editingCheckBoxConnect.setChecked(m_Extras.getInt("connect") > 0);
		m_Binding.editingCheckBoxPTZ.setChecked(m_Extras.getInt("ptz") == 1);
		// manufacturer_id is the enum ordinal that save writes back; when it is missing, 0 selects
		// the first manufacturer.
		m_Binding.editingSpinnerManufacturer.setSelection(m_Extras.getInt("manufacturer_id"));
		// The product code row shows only for a server with connect ticked; a camera form always
		// hides it.
		showConnect(l_f_Server && m_Binding.editingCheckBoxConnect.isChecked());
		//
		m_Binding.editingCheckBoxConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showConnect(isChecked);
			}
		});
		m_Binding.editingFieldProductCodeConnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseProductCode();
			}
		});
		m_Binding.editingButtonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		m_Binding.editingButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Each screen pairs this increase with the decrease in onPause, so the application's
		// counter tracks the screens in front.
		m_p_Application.incCounterFocus();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Each pause also restarts the application's delayed focus check.
		m_p_Application.decCounterFocus();
		super.onPause();
	}

	/**
	 * A server reached through the relay service is known by its product code, so the code row
	 * shows only with "connect" ticked.
	 */
	private void showConnect(boolean f_Connect) {
		m_Binding.editingRowProductCodeConnect.setVisibility(f_Connect ? View.VISIBLE : View.GONE);
	}

	/** Opens ConnectList with the product codes of the servers the app knows. */
	private void chooseProductCode() {
		// Each saved server becomes an object with its product code and name, and the whole array
		// is sent as one JSON string extra.
		JSONArray l_ProductCodes = new JSONArray();
		Cursor l_Cursor = m_p_Application.getM_DbModel().readAllServer();
		try {
			while (l_Cursor.moveToNext()) {
				JSONObject l_Product = new JSONObject();
				l_Product.put(ConnectList.PRODUCT_CODE, l_Cursor.getString(l_Cursor.getColumnIndexOrThrow(DatabaseAdapter.KEY_PRODUCT_CODE)));
				l_Product.put(ConnectList.NAME, l_Cursor.getString(l_Cursor.getColumnIndexOrThrow(DatabaseAdapter.KEY_NAME)));
				l_ProductCodes.put(l_Product);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closed in finally, so the cursor is released even when a JSON call throws.
			l_Cursor.close();
		}
		Intent l_Intent = new Intent(this, ConnectList.class);
		l_Intent.putExtra(ConnectList.PRODUCT_CODE_ARRAY, l_ProductCodes.toString());
		// The code and name now in the form are sent too.
		l_Intent.putExtra(ConnectList.PRODUCT_CODE, m_Binding.editingFieldProductCodeConnect.getText().toString());
		l_Intent.putExtra(ConnectList.NAME, m_Binding.editingFieldName.getText().toString());
		startActivityForResult(l_Intent, CONNECT_LIST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK answer with data changes the field, so a cancel keeps the old code.
		if (requestCode == CONNECT_LIST && resultCode == RESULT_OK && data != null) {
			m_Binding.editingFieldProductCodeConnect.setText(data.getStringExtra(ConnectList.PRODUCT_CODE));
		}
	}

	private void save() {
		// Starting from a copy keeps, in the result, the extras the form does not edit, such as
		// ACTION and SECTION.
		Bundle l_Result = new Bundle(m_Extras);
		l_Result.putString("name", m_Binding.editingFieldName.getText().toString());
		l_Result.putString("ip_address", m_Binding.editingFieldIPAddress.getText().toString());
		l_Result.putString("port", m_Binding.editingFieldPort.getText().toString());
		l_Result.putString("login", m_Binding.editingFieldLogin.getText().toString());
		l_Result.putString("password", m_Binding.editingFieldPassword.getText().toString());
		// Server keys are written only for the server section and camera keys only otherwise; any
		// other key keeps its incoming value.
		if (m_Section == DeviceList.EBOO_SERVER_SECTION) {
			l_Result.putString("ip_loopback", m_Binding.editingFieldIPLoopback.getText().toString());
			l_Result.putString("port_loopback", m_Binding.editingFieldPortLoopback.getText().toString());
			l_Result.putInt("connect", m_Binding.editingCheckBoxConnect.isChecked() ? 1 : 0);
			l_Result.putString("product_code_connect", m_Binding.editingFieldProductCodeConnect.getText().toString());
		} else {
			Camera.MANUFACTURER_ID l_Manufacturer = (Camera.MANUFACTURER_ID) m_Binding.editingSpinnerManufacturer.getSelectedItem();
			// Both the name and the ordinal are saved; connectCameraLive turns the ordinal back
			// into the enum.
			l_Result.putString("manufacturer", l_Manufacturer.name());
			l_Result.putInt("manufacturer_id", l_Manufacturer.ordinal());
			// ref and type are not on the form: they are copied from the extras, or set to empty
			// text when absent.
			l_Result.putString("ref", m_Extras.getString("ref", ""));
			l_Result.putString("type", m_Extras.getString("type", ""));
			l_Result.putInt("ptz", m_Binding.editingCheckBoxPTZ.isChecked() ? 1 : 0);
		}
		setResult(RESULT_SAVE, new Intent().putExtras(l_Result));
		finish();
	}
}
