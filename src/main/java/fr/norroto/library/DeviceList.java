/*
 * Lists the stored servers and cameras from the application's database in one sectioned list, and
 * starts a connection to the device the user taps. Adding, editing and deleting devices each read
 * or write rows through the DatabaseAdapter and then rebuild the list with fillData. Editing
 * reports back through onActivityResult under the same constants that serve as menu ids.
 * Connections start on the shared Application object, which calls back onApplicationChangeState;
 * there the progress dialog closes and either a viewer activity or an error alert opens. Servers
 * whose connect flag is set first ask a relay service for a tunnel endpoint in a background task
 * and only then connect.
 */
package fr.norroto.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import fr.norroto.library.device.Device;
import fr.norroto.library.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends ListActivity
implements ApplicationListener {
	/**
	 * Section ids are passed to the database adapter to pick a device table. They are also matched
	 * against the section id that the list adapter returns for a tapped row.
	 */
	static public final int EBOO_SERVER_SECTION = 0;
	static public final int CAMERA_LIVE_SECTION = 1;
	//
	static final int IDENTIFICATION_DIALOG = 1;
	/**
	 * Dialog ids are given to showDialog and resolved in onCreateDialog. The progress dialog uses
	 * id 0, declared further down.
	 */
	static final int NO_CAMERA_DIALOG = 2;
	static final int SERVER_NOT_REACHABLE_DIALOG = 3;
	static final int CAMERA_NOT_REACHABLE_DIALOG = 4;
	static final int NO_NETWORK_DIALOG = 5;
	static final int INCOMPATIBLE_APPLICATION_DIALOG = 6;
	static final int SERVICE_NOT_REACHABLE_DIALOG = 7;
	static final int SERVICE_EXPIRED_DIALOG = 8;
	static final int SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG = 9;
	//
	static final int PROGRESS_CONNECTION_DIALOG = 0;
	//
	public static final String ACTION = "action";
	//
	public static final String SECTION = "section";
	//
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";
	//
	static public final int ADD_SERVER = (Menu.FIRST);
	/**
	 * Each of these values is both a menu item id and a request code for startActivityForResult,
	 * so onActivityResult and finishActivity use the same numbers. EDIT_DEVICE is FIRST+2 and
	 * DELETE_DEVICE is FIRST+3, so the values are not in declaration order.
	 */
	static public final int ADD_CAMERA = (Menu.FIRST + 1);
	static public final int DELETE_DEVICE = (Menu.FIRST + 3);
	static public final int EDIT_DEVICE = (Menu.FIRST + 2);
	static public final int SETTINGS = (Menu.FIRST + 4);
	static public final int DISPLAY = (Menu.FIRST + 7);
	static public final int CAMERA_LIST = (Menu.FIRST + 5);
	static public final int MULTIVIEW = (Menu.FIRST + 6);
	static public final int NOTIFICATION_LIST = (Menu.FIRST + 8);
	//
	private DatabaseAdapter m_DbHelper;
	//
	private Cursor m_EbooServerCursor;
	/**
	 * These cursors back the two list sections. The click and menu handlers move them to the
	 * tapped row and read columns by name, so their row order must match the order in which
	 * fillData built the list.
	 */
	private Cursor m_CameraLiveCursor;
	//
	private SeparatedListAdapter m_ListAdapter;
	//
	private Application m_p_Application;
	//
	private BroadcastReceiver m_FinishReceiver;
	//
	private FetchProductCodeConnectInformation m_FetchProductCodeConnectInformation;
	//
	private ImageButton m_NotificationButton;
	
	/**
	 * Builds the screen in this order: the optional logo, database access taken from the
	 * application, the views, the finish receiver and the list. setListeners needs the button that
	 * findViews looks up, so it runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//
		int logo_id = getResources().getIdentifier("logo", "drawable", getPackageName());
		// Personnalisation du logo de l'acceuil
		if(logo_id > 0) {
			//logo
			ActionBar acb = getActionBar();  
			// getIdentifier returns 0 when no drawable named logo exists, so the custom action bar
			// view is used only by builds that ship one.
			acb.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);  
			acb.setCustomView(R.layout.logo);
			ImageView image = (ImageView) findViewById(R.id.logo_image);
			image.setImageResource(logo_id);
		}
		//
		m_p_Application = (Application)getApplication();
		//
		m_DbHelper = m_p_Application.getM_DbModel();	
		//
		setContentView(R.layout.device_list);
		//
		findViews();
		//
		m_FinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast with action "finish" closes every child activity started under these
				// request codes and drops the progress dialog, which brings the user back to this
				// list.
				finishActivity(CAMERA_LIST);
				finishActivity(MULTIVIEW);
				finishActivity(DISPLAY);
				finishActivity(NOTIFICATION_LIST);
				// An IllegalArgumentException from removing the dialog is ignored so that the
				// receiver completes.
				try {
					removeDialog(PROGRESS_CONNECTION_DIALOG);
				}
				catch(IllegalArgumentException e) {
				}
			}
		};
		// From API level 34 a runtime receiver must state whether it is exported. This one is not,
		// so broadcasts from other apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		    registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
		} else {
		    registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		}
		//
		fillData();
		//
		setListeners();
	}

	@Override
	protected void onResume() {
        // This activity becomes the listener for connection state changes on every resume, so the
        // callbacks come here again after a child screen closes. The notification button below is
        // hidden while the notification table is empty.
        m_p_Application.setListener(this);
		// Mark the current activity as having focus
		m_p_Application.incCounterFocus();
        //
		if(m_DbHelper.notificationIsEmpty())
				m_NotificationButton.setVisibility(View.GONE);
		else
			m_NotificationButton.setVisibility(View.VISIBLE);
		//
		super.onResume();
	}
	
	/**
	 * Undoes the increment made in onResume. The two calls must stay paired or the application's
	 * focus count drifts.
	 */
	@Override
	protected void onPause() {
		// Mark the current activity as no longer having focus
		m_p_Application.decCounterFocus();
		//
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so no finish broadcast is delivered after the
		// activity is destroyed.
		unregisterReceiver(m_FinishReceiver);
		m_FinishReceiver = null;
		//
		super.onDestroy();
	}

	private void findViews() {
		m_NotificationButton = (ImageButton)findViewById(R.id.device_list_notification_button);
	}

	/**
	 * Rebuilds the whole list from the two device tables. Each row becomes a map keyed by the
	 * string form of a view id, and SimpleAdapter binds that value to the view with that id. This
	 * runs after every add, edit and delete, and it replaces the cursors and the adapter together.
	 */
	private void fillData() {
		// The cursors of the previous fill are let go before new ones are read.
		if(m_EbooServerCursor != null) {
			// Only the server cursor is tested because both cursors are assigned together below,
			// so they are null or non-null together.
			stopManagingCursor(m_EbooServerCursor);
			m_EbooServerCursor.close();
			stopManagingCursor(m_CameraLiveCursor);
			m_CameraLiveCursor.close();
		}
		// Get all of rows from the database and create the item list
		m_EbooServerCursor = m_DbHelper.fetchAllDeviceForTable(EBOO_SERVER_SECTION);
		// Managed cursors follow the activity lifecycle. The old ones are unmanaged before being
		// closed, so the activity no longer handles a closed cursor.
		startManagingCursor(m_EbooServerCursor);
		//
		m_CameraLiveCursor = m_DbHelper.fetchAllDeviceForTable(CAMERA_LIVE_SECTION);
		startManagingCursor(m_CameraLiveCursor);
		//
		ArrayList<HashMap<String, String>> l_EbooServerData = new ArrayList<HashMap<String,String>>();
		//
		int name_col_index = m_EbooServerCursor.getColumnIndex("name");
		// Rows are visited in cursor order, so list position i in the server section matches
		// cursor position i.
		for(int i=0; i<m_EbooServerCursor.getCount(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			m_EbooServerCursor.moveToPosition(i);
			item.put(String.valueOf(R.id.list_item_title), m_EbooServerCursor.getString(name_col_index));
			// The image value is the drawable id as a string; SimpleAdapter parses it and sets it
			// as the image resource.
			item.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.server));
			l_EbooServerData.add(item);
		}
		//
		SimpleAdapter eboo_server_item = new SimpleAdapter(	this, l_EbooServerData, R.layout.list_item,
															new String[] { String.valueOf(R.id.list_item_title),
																			String.valueOf(R.id.list_item_image) },
															new int[] { R.id.list_item_title,
																		R.id.list_item_image });
		//
		ArrayList<HashMap<String, String>> l_CameraLiveData = new ArrayList<HashMap<String,String>>();
		//
		name_col_index = m_CameraLiveCursor.getColumnIndex("name");
		int ptz_col_index = m_CameraLiveCursor.getColumnIndex("ptz");
		for(int i=0; i<m_CameraLiveCursor.getCount(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			m_CameraLiveCursor.moveToPosition(i);
			item.put(String.valueOf(R.id.list_item_title), m_CameraLiveCursor.getString(name_col_index));
			// A ptz value of exactly 1 picks the moving-camera icon; any other value, such as 0 or
			// 2, shows the fixed-camera icon.
			if(m_CameraLiveCursor.getInt(ptz_col_index) == 1)
				item.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_ptz));
			else
				item.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_fix));
			l_CameraLiveData.add(item);
		}
		//
		SimpleAdapter camera_live_item = new SimpleAdapter(	this, l_CameraLiveData, R.layout.list_item,
															new String[] { String.valueOf(R.id.list_item_title),
																			String.valueOf(R.id.list_item_image) },
															new int[] { R.id.list_item_title,
																		R.id.list_item_image });
		//
		m_ListAdapter = new SeparatedListAdapter(this);
        // The server section is always added first. The camera section is added only when the
        // section_camera boolean resource is true, so camera rows can be fetched yet not shown.
        m_ListAdapter.addSection(getString(R.string.eboo_server), eboo_server_item);
        if(getResources().getBoolean(R.bool.section_camera)) {
			m_ListAdapter.addSection(getString(R.string.camera), camera_live_item);
        }
        //
        setListAdapter(m_ListAdapter);
	}
	
	/**
	 * Long presses on the list open the menu built in onCreateContextMenu. The notification button
	 * opens NotificationList under its own request code, so the finish broadcast can close it.
	 */
	private void setListeners() {
		// Register context menu
		registerForContextMenu(getListView());
		//
		m_NotificationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
					Intent notification_list_intent = new Intent(getApplicationContext(), NotificationList.class);
					startActivityForResult(notification_list_intent, NOTIFICATION_LIST);
			}	
		});
	}

    /**
     * The framework calls this the first time showDialog is used for an id and keeps the dialog
     * for later calls until removeDialog drops it. That is why the progress dialog is removed
     * rather than dismissed: it is then built fresh with its message and listeners the next time.
     * An unknown id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        ProgressDialog progressDialog = null;

        switch(id)
        {
		case PROGRESS_CONNECTION_DIALOG:
			progressDialog = (ProgressDialog)createProgressDialog();
			progressDialog.setMessage(getResources().getString(R.string.connection));
			// The Cancel button and cancelling the dialog both run cancelConnection, so either way
			// the connection attempt and any relay lookup stop.
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.general_cancel),
					cancelConnectionClickListener);
			progressDialog.setOnCancelListener(cancelConnectionCancelListener);
			return progressDialog;
        // Every alert gets the same OK button and warning icon from createAlertDialog and differs
        // only in its title and message.
        case IDENTIFICATION_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.access_denied));
            dialog.setMessage(getResources().getString(R.string.check_login_password));
            return dialog;
        case NO_CAMERA_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.no_camera));
            dialog.setMessage(getResources().getString(R.string.check_server_settings));
            return dialog;
        case SERVER_NOT_REACHABLE_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.server_unreachable));
            dialog.setMessage(getResources().getString(R.string.check_server_settings_connectivity));
            return dialog;
        case CAMERA_NOT_REACHABLE_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.camera_unreachable));
            dialog.setMessage(getResources().getString(R.string.check_camera_settings_connectivity));
            return dialog;
        case NO_NETWORK_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.network_not_found));
            dialog.setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
            return dialog;
        case INCOMPATIBLE_APPLICATION_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.access_denied));
            dialog.setMessage(getResources().getString(R.string.check_server_compatibility));
            return dialog;
        case SERVICE_NOT_REACHABLE_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.connect_service_unreachable));
            dialog.setMessage(getResources().getString(R.string.connect_check_server_accessing));
            return dialog;
        case SERVICE_EXPIRED_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.connect_expired_service));
            dialog.setMessage(getResources().getString(R.string.connect_please_contact_your_dealer));
            return dialog;
        case SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.connect_product_code_not_found));
            dialog.setMessage(getResources().getString(R.string.connect_check_server_settings));
            return dialog;
        }

        return null;
    }

    /**
     * Builds the same dialogs as onCreateDialog for the same ids, but it is not the framework
     * callback, so each call returns a new dialog.
     */
    protected Dialog onCreateDialogCustom(int id) {
        AlertDialog dialog = null;
        ProgressDialog progressDialog = null;

        switch(id)
        {
		case PROGRESS_CONNECTION_DIALOG:
			progressDialog = (ProgressDialog)createProgressDialog();
			progressDialog.setMessage(getResources().getString(R.string.connection));
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.general_cancel),
					cancelConnectionClickListener);
			progressDialog.setOnCancelListener(cancelConnectionCancelListener);
			return progressDialog;
        case IDENTIFICATION_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.access_denied));
            dialog.setMessage(getResources().getString(R.string.check_login_password));
            return dialog;
        case NO_CAMERA_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.no_camera));
            dialog.setMessage(getResources().getString(R.string.check_server_settings));
            return dialog;
        case SERVER_NOT_REACHABLE_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.server_unreachable));
            dialog.setMessage(getResources().getString(R.string.check_server_settings_connectivity));
            return dialog;
        case CAMERA_NOT_REACHABLE_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.camera_unreachable));
            dialog.setMessage(getResources().getString(R.string.check_camera_settings_connectivity));
            return dialog;
        case NO_NETWORK_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.network_not_found));
            dialog.setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
            return dialog;
        case INCOMPATIBLE_APPLICATION_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.access_denied));
            dialog.setMessage(getResources().getString(R.string.check_server_compatibility));
            return dialog;
        case SERVICE_NOT_REACHABLE_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.connect_service_unreachable));
            dialog.setMessage(getResources().getString(R.string.connect_check_server_accessing));
            return dialog;
        case SERVICE_EXPIRED_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.connect_expired_service));
            dialog.setMessage(getResources().getString(R.string.connect_please_contact_your_dealer));
            return dialog;
        case SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG:
            dialog = (AlertDialog)createAlertDialog();
            dialog.setTitle(getResources().getString(R.string.connect_product_code_not_found));
            dialog.setMessage(getResources().getString(R.string.connect_check_server_settings));
            return dialog;
        }

        return null;
    }

    /**
     * An empty OK listener is enough because an AlertDialog button dismisses the dialog after its
     * listener runs.
     */
    private Dialog createAlertDialog() {
        AlertDialog.Builder dialog_builder;
        //
    	dialog_builder = new AlertDialog.Builder(DeviceList.this);
    	dialog_builder.setPositiveButton(	getResources().getString(R.string.general_ok),
    										emptyListener);
    	dialog_builder.setIcon(android.R.drawable.ic_dialog_alert);
    	//
        return dialog_builder.create();
    }
    
    /**
     * Progress starts at 0. The caller sets the message, which is the only content shown.
     */
    private Dialog createProgressDialog() {
    	ProgressDialog dialog = new ProgressDialog(this);
    	//
    	dialog.setProgress(0);
    	//
    	return dialog;
    }
    
    DialogInterface.OnClickListener emptyListener =
    	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	};

    DialogInterface.OnClickListener cancelConnectionClickListener =
    	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			cancelConnection();
    		}
    	};

    /**
     * The progress dialog goes first, then the application's connection is dropped. If a relay
     * lookup was started, it is then cancelled with interruption so its read loop stops at the
     * next isCancelled check. The task field is not cleared afterwards.
     */
    private void cancelConnection() {
		removeDialog(PROGRESS_CONNECTION_DIALOG);
		m_p_Application.disconnectG7();
		//
		if(m_FetchProductCodeConnectInformation != null) {
			m_FetchProductCodeConnectInformation.cancel(true);
		}
    }
    
    DialogInterface.OnCancelListener cancelConnectionCancelListener =
    	new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			cancelConnection();
    		}
    	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add entries appear only when their boolean resources are true. Settings is always
        // offered.
        super.onCreateOptionsMenu(menu);
        //
        if(getResources().getBoolean(R.bool.menu_add_server))
        menu.add(0, ADD_SERVER, 1, R.string.menu_add_server).setIcon(android.R.drawable.ic_menu_add);
        //
        if(getResources().getBoolean(R.bool.menu_add_camera))
        menu.add(0, ADD_CAMERA, 2, R.string.menu_add_camera).setIcon(android.R.drawable.ic_menu_add);
        //
        menu.add(0, SETTINGS, 3, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
        //
        return true;
    }
	
    /**
     * The add entries launch Editing with ACTION set to the request code, so it knows which form
     * to show. The saved values come back in onActivityResult under the same code. Settings is
     * started without asking for a result.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent i;
        //
        Bundle bundle = new Bundle();
        //
        switch (item.getItemId()) {
        case ADD_SERVER:
    		bundle.putInt(ACTION, ADD_SERVER);
    		//
            i = new Intent(this, Editing.class);
            i.putExtras(bundle);
            //
            startActivityForResult(i, ADD_SERVER);
            break;
        case ADD_CAMERA:
    		bundle.putInt(ACTION, ADD_CAMERA);
    		//
            i = new Intent(this, Editing.class);
            i.putExtras(bundle);
            //
            startActivityForResult(i, ADD_CAMERA);
            break;
        case SETTINGS:
        	i = new Intent(this, Settings.class);
            startActivity(i);	
            break;
        }
        //
        return super.onMenuItemSelected(featureId, item);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
		super.onCreateContextMenu(menu, view, menu_info);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu_info;
		//
		Cursor cursor = null;
		int position;
		// The list adapter's item id is split into a section and a position inside it. The
		// matching cursor is moved there to title the menu with the device name, or with a single
		// space when the name is null.
		int section = m_ListAdapter.getItemSectionId((int)info.id);
		position = m_ListAdapter.getRelativeItemId((int)info.id);
		switch(section) {	
		case EBOO_SERVER_SECTION:
			cursor = m_EbooServerCursor;
			break;
		case CAMERA_LIVE_SECTION:
			cursor = m_CameraLiveCursor;
			break;
		}
		//
		cursor.moveToPosition(position);
		String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		menu.setHeaderTitle(title==null ? " " : title);
		// Edit is always offered; Delete only when the context_menu_delete resource is true.
		menu.add(Menu.NONE, EDIT_DEVICE, 0, R.string.context_menu_edit);
		//
		if(getResources().getBoolean(R.bool.context_menu_delete))
		 menu.add(Menu.NONE, DELETE_DEVICE, 0, R.string.context_menu_delete);
	}
	
	/**
	 * Uses the same id-to-section mapping as onCreateContextMenu. Edit copies every column that
	 * Editing needs into the extras, section-specific ones first. onActivityResult later reads
	 * SECTION and _id back from the returned intent to find the row to update.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		//
		Cursor cursor = null;
		int position;
		int section = m_ListAdapter.getItemSectionId((int)info.id);
		position = m_ListAdapter.getRelativeItemId((int)info.id);
		//
		Intent i;
		//
		switch (item.getItemId()) {
		case EDIT_DEVICE:
			//
			Bundle bundle = new Bundle();
	    	//
	        bundle.putInt(ACTION, EDIT_DEVICE);
	        bundle.putInt(SECTION, section);
			switch(section) {	
			case EBOO_SERVER_SECTION:
				cursor = m_EbooServerCursor;
				cursor.moveToPosition(position);
				//
				bundle.putString("ip_loopback", cursor.getString(cursor.getColumnIndexOrThrow("ip_loopback")));
				bundle.putString("port_loopback", cursor.getString(cursor.getColumnIndexOrThrow("port_loopback")));
				bundle.putInt("connect", cursor.getInt(cursor.getColumnIndexOrThrow("connect")));
				bundle.putString("product_code_connect", cursor.getString(cursor.getColumnIndexOrThrow("product_code_connect")));
				break;
			case CAMERA_LIVE_SECTION:
				cursor = m_CameraLiveCursor;
				cursor.moveToPosition(position);
				//
				bundle.putInt("manufacturer_id", cursor.getInt(cursor.getColumnIndexOrThrow("manufacturer_id")));
				bundle.putInt("ptz", cursor.getInt(cursor.getColumnIndexOrThrow("ptz")));
				break;
			}
			//
			bundle.putInt("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			bundle.putString("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
			bundle.putString("ip_address", cursor.getString(cursor.getColumnIndexOrThrow("ip_address")));
			bundle.putString("port", cursor.getString(cursor.getColumnIndexOrThrow("port")));
			bundle.putString("login", cursor.getString(cursor.getColumnIndexOrThrow("login")));
			bundle.putString("password", cursor.getString(cursor.getColumnIndexOrThrow("password")));
			//
			i = new Intent(this, Editing.class);
			i.putExtras(bundle);
			//
			startActivityForResult(i, EDIT_DEVICE);
			break;
		case DELETE_DEVICE:
			switch(section) {	
			case EBOO_SERVER_SECTION:
				cursor = m_EbooServerCursor;
				cursor.moveToPosition(position);
				break;
			case CAMERA_LIVE_SECTION:
				cursor = m_CameraLiveCursor;
				cursor.moveToPosition(position);
				break;
			}
			// The row is deleted by its _id from the table of its section. The list is then
			// rebuilt so that positions match the new cursors.
			m_DbHelper.deleteDeviceForTable(section, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			fillData();
			break;
		}
		//
		return super.onContextItemSelected(item);
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
    	// The progress dialog is shown before any work starts. It is later closed in
    	// onApplicationChangeState, by the relay task when that fails, or by cancelConnection.
    	showDialog(PROGRESS_CONNECTION_DIALOG);
    	//
		Cursor cursor = null;
		int type = m_ListAdapter.getItemSectionId((int)id);
		// The adapter id is mapped to a section and a row position, and the position parameter is
		// overwritten with that row position.
		position = m_ListAdapter.getRelativeItemId((int)id);
    	//
		switch(type) {
		case EBOO_SERVER_SECTION:
			cursor = m_EbooServerCursor;
			// The cursor stays on this row afterwards; onApplicationChangeState reads it back with
			// getPosition to tell the next screen which server was chosen.
			cursor.moveToPosition(position);
			//
			String ip_address = cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
			String port = cursor.getString(cursor.getColumnIndexOrThrow("port"));
			String ip_loopback = cursor.getString(cursor.getColumnIndexOrThrow("ip_loopback"));
			String port_loopback = cursor.getString(cursor.getColumnIndexOrThrow("port_loopback"));
			String login = cursor.getString(cursor.getColumnIndexOrThrow("login"));
			String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
	    	//
	    	if(cursor.getInt(cursor.getColumnIndexOrThrow("connect")) > 0) {
		    	//
		    	String product_code = cursor.getString(cursor.getColumnIndexOrThrow("product_code_connect"));
		    	//
		    	String[] cred = {product_code, login, password};
		    	// A server with connect above 0 is reached through the relay. The product code,
		    	// login and password go to the background task in that order, and it reads them as
		    	// args 0, 1 and 2.
		    	m_FetchProductCodeConnectInformation = new FetchProductCodeConnectInformation();
				m_FetchProductCodeConnectInformation.execute(cred);
	    	}
	    	else {
	    		
				// Otherwise the stored address, the loopback address and the credentials are used
				// directly.
				m_p_Application.connectEbooServer(ip_address, port, ip_loopback, port_loopback, login, password);
	    	}
			break;
		case CAMERA_LIVE_SECTION:
			cursor = m_CameraLiveCursor;
			cursor.moveToPosition(position);
			//
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			ip_address = cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
			port = cursor.getString(cursor.getColumnIndexOrThrow("port"));
			login = cursor.getString(cursor.getColumnIndexOrThrow("login"));
			password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
	    	//
	    	int manufacturer_id = cursor.getInt(cursor.getColumnIndexOrThrow("manufacturer_id"));
	    	int ptz = cursor.getInt(cursor.getColumnIndexOrThrow("ptz"));
	    	//
			m_p_Application.connectCameraLive(name, ip_address, port, login, password, manufacturer_id, ptz);
			break;
		}
	}
    
	/**
	 * extras stays null when no intent came back. The save branches read it only when Editing
	 * returned RESULT_SAVE.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//
		Bundle extras = null;
		if(data != null) {
			extras = data.getExtras();
		}
		//
		switch(requestCode) {
		case ADD_SERVER:
			// A new server row gets null manufacturer, ref and type, and 0 for manufacturer id and
			// ptz, since those are camera fields.
			if(resultCode == Editing.RESULT_SAVE) {
				String name = extras.getString("name");
				String ip_address = extras.getString("ip_address");
				String port = extras.getString("port");
				//
				String ip_loopback = extras.getString("ip_loopback");
				String port_loopback = extras.getString("port_loopback");
				//
				String login = extras.getString("login");
				String password = extras.getString("password");
				//
				int connect = extras.getInt("connect");
				//
				String product_code = extras.getString("product_code_connect");
				//
				m_DbHelper.createDeviceForTable(EBOO_SERVER_SECTION, null, 0, null, null, 0, name, ip_address, port,
																	ip_loopback, port_loopback,
																	login, password, connect, product_code);
				//
				fillData();
			}
			break;
		case ADD_CAMERA:
			// A new camera row gets null loopback fields, connect 0 and no product code, since
			// those are server fields.
			if(resultCode == Editing.RESULT_SAVE) {
				String manufacturer = extras.getString("manufacturer");
                int manufacturer_id = extras.getInt("manufacturer_id");
				String ref = extras.getString("ref");
				String type = extras.getString("type");
				int ptz = extras.getInt("ptz");
				String name = extras.getString("name");
				String ip_address = extras.getString("ip_address");
				String port = extras.getString("port");
				String login = extras.getString("login");
				String password = extras.getString("password");
				//
				m_DbHelper.createDeviceForTable(CAMERA_LIVE_SECTION,
						manufacturer, manufacturer_id, ref, type,
						ptz, name, ip_address, port,
						null, null, login, password, 0, null);
				//
				fillData();
			}
			break;
		case EDIT_DEVICE:
			// Fields of the other section keep their null or 0 defaults, so an edited row carries
			// values only for its own table's columns.
			if(resultCode == Editing.RESULT_SAVE) {
				String manufacturer = null;
				int manufacturer_id = 0;
				String ref = null;
				String type = null;
				int ptz = 0;
				String name = extras.getString("name");
				String ip_address = extras.getString("ip_address");
				String port = extras.getString("port");
				//
				String ip_loopback = null;
				String port_loopback = null;
				//
				String login = extras.getString("login");
				String password = extras.getString("password");
				//
				int connect = 0;
				//
				String product_code = null;
				//
				int section = extras.getInt(SECTION);
				// SECTION and _id come back from Editing as onContextItemSelected sent them, and
				// they select the table and row to update.
				int id = extras.getInt("_id");
				switch(section) {	
				case EBOO_SERVER_SECTION:
					ip_loopback = extras.getString("ip_loopback");
					port_loopback = extras.getString("port_loopback");
					connect = extras.getInt("connect");
					product_code = extras.getString("product_code_connect");
					break;
				case CAMERA_LIVE_SECTION:
					manufacturer = extras.getString("manufacturer");
					manufacturer_id = extras.getInt("manufacturer_id");
					ref = extras.getString("ref");
					type = extras.getString("type");
					ptz = extras.getInt("ptz");
					break;
				}
				//
				m_DbHelper.updateDeviceForTable(section, id, manufacturer, manufacturer_id, ref, type,
																	ptz, name, ip_address, port, ip_loopback,
																	port_loopback, login, password, connect, product_code);
				//
				fillData();
			}
			break;
		// Whenever a viewer opened after a connection returns, the application connection is
		// closed, whatever the result code.
		case CAMERA_LIST:
		case MULTIVIEW:
		case DISPLAY:
		    m_p_Application.disconnectG7();
			break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	switch (keyCode) 
    	{
    	case KeyEvent.KEYCODE_BACK:
    	{
    		// Back finishes this screen and kills the application. Returning true keeps the
    		// default back handling from also running.
    		finish();
	        m_p_Application.kill();
    		return true;
    	}
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Runs when the application's connection changes state. The progress dialog is removed first
     * in every case. State 0 opens the viewer that matches the device type, and state -1 maps the
     * error code to an alert.
     */
    @Override
    public void onApplicationChangeState(int state, fr.norroto.library.error.Error.RET ret) {
    	Device p_Device = m_p_Application.getM_p_Device();
    	//
        try {
        	removeDialog(PROGRESS_CONNECTION_DIALOG);
        }
        catch(IllegalArgumentException e) {
        }
        //
        switch(state)
        {
        // Connected
        case 0:
        	switch(p_Device.getType())
        	{
        	case EBOO_BOX:
        		// With the multiview setting on, a server opens Multiview, otherwise CameraList.
        		// Both receive the server cursor's current position, the row onListItemClick moved
        		// to, under Multiview's key.
        		if(m_p_Application.isM_SettingMultiview()) {
					Intent multiview_intent = new Intent(this, Multiview.class);
		            multiview_intent.putExtra(Multiview.EBOO_SERVER_CURSOR_POSITION, m_EbooServerCursor.getPosition());
					startActivityForResult(multiview_intent, MULTIVIEW);
        		}
        		else {
					Intent camera_list_intent = new Intent(this, CameraList.class);
		            camera_list_intent.putExtra(Multiview.EBOO_SERVER_CURSOR_POSITION, m_EbooServerCursor.getPosition());
					startActivityForResult(camera_list_intent, CAMERA_LIST);
        		}
	            break;
        	case CAMERA_LIVE:
				// A camera opens Display directly, with no extras.
				Intent display_intent = new Intent(this, Display.class);
				startActivityForResult(display_intent, DISPLAY);
	            break;
        	default:
        		break;
        	}
        	break;
        // Disconnected
        case -1:
        	switch(ret)
        	{
			case NO_DATA:
				showDialog(NO_CAMERA_DIALOG);
				break;
			case IDENTIFICATION_FAILED:
				showDialog(IDENTIFICATION_DIALOG);
				break;
			case INCOMPATIBLE_APPLICATION:
				showDialog(INCOMPATIBLE_APPLICATION_DIALOG);
				break;
			case NO_NETWORK:
				showDialog(NO_NETWORK_DIALOG);
				break;
			// Generic failures show the server or the camera unreachable message, depending on the
			// device type.
			case ERROR:
			case TIMEOUT:
			case CONNECTION_CLOSED:
	        	switch(p_Device.getType()) {
				case EBOO_BOX:
					showDialog(SERVER_NOT_REACHABLE_DIALOG);
					break;
	        	case CAMERA_LIVE:
					showDialog(CAMERA_NOT_REACHABLE_DIALOG);
					break;
	        	default:
	        		break;
	        	}
				break;
			default:
				break;
        	}
            break;
        }
    }

	/**
	 * Carries the relay reply to the UI thread. It holds the HTTP status, or -1 when the request
	 * failed; the body text on a 200 reply; and the credentials to reuse for the tunnel
	 * connection.
	 */
	private class Wrapper {
	    public int responseCode;
	    public String response;
	    public String login;
	    public String password;
	}

	/**
	 * Asks the relay service for the tunnel entries of a product code on a background thread. Back
	 * on the UI thread, it connects to the first usable entry or shows the alert that matches the
	 * HTTP status.
	 */
	private class FetchProductCodeConnectInformation extends AsyncTask<String, Void, Wrapper> {
	    @Override
	    protected Wrapper doInBackground(String... args) {
	    	Wrapper result = new Wrapper();
	    	//
			HttpURLConnection connection = null;
	        BufferedReader reader = null;
			try
			{
				// args[0], the product code, is the last path segment. args[1] and args[2] are the
				// login and password, sent as Basic authorization built from login:password.
				URL url = new URL("https://api.relay-service.example/connect/tunnel/" + args[0]);
				connection = (HttpURLConnection) url.openConnection();
				//
				connection.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString(args[1] + ":" + args[2]));
				connection.setRequestMethod("GET");
				//
				connection.connect();
				//
				result.responseCode = connection.getResponseCode();
				// Only a 200 reply is read. Any other status leaves response null, and the result
				// is returned after the finally block.
				if(result.responseCode == HttpURLConnection.HTTP_OK)
				{
	                // Read the input stream into a String
	                InputStream inputStream = connection.getInputStream();
	                StringBuffer buffer = new StringBuffer();
	                // A null result is later reported as an identification failure, the same as an
	                // empty body.
	                if (inputStream == null) {
	                    // Nothing to do.
	                    return null;
	                }
	                reader = new BufferedReader(new InputStreamReader(inputStream));
	                String line;
	                while ((line = reader.readLine()) != null) {
	                    // Lines are appended without newlines; JSON parsing does not need them.
	                	if(isCancelled()) {
	                		// Cancellation stops the read and yields null.
	                		return null;
	                	}
	                    buffer.append(line);
	                }
	                if (buffer.length() == 0) {
	                    // Stream was empty.  No point in parsing.
	                    return null;
	                }
	                // The credentials are copied so that onPostExecute can pass them on to the
	                // tunnel connection.
	                result.response = buffer.toString();
	                result.login = args[1];
	                result.password = args[2];
	                return result;					
				}
			}
			catch (IOException e)
	        {
	            // The request failed, there is nothing to parse: the service is reported unreachable.
	            result.responseCode = -1;
	            return result;
	        }
			finally
			{
	            // The finally block runs on every return above, so the connection is disconnected
	            // and the reader closed even on the early null returns.
	            if (connection != null) {
	            	connection.disconnect();
	            }
	            if (reader != null) {
	                try {
	                    reader.close();
	                } catch (final IOException e) {
	                }
	            }
			}
	    	// Non-OK response: the caller handles the response code
			return result;
	    }

	    @Override
	    protected void onPostExecute(Wrapper result) {
	        super.onPostExecute(result);
	        //
			try
			{
				// A cancelled task only removes the progress dialog.
				if(isCancelled()) {
			        removeDialog(PROGRESS_CONNECTION_DIALOG);
					return;
				}
				//
				if(result != null) {
					switch(result.responseCode) {
					case HttpURLConnection.HTTP_OK:
			            // Example: given [{protocol web}, {protocol mobile, remote_port "0"},
			            // {protocol mobile, ssh_server_host h, remote_port "2201"}], the first
			            // entry is skipped for its protocol and the second for its port. The third
			            // connects to h on port 2201.
			            JSONArray array = new JSONArray(result.response);
			            boolean tunnel_found = false;
			            for (int i = 0; i < array.length(); i++) {
			                JSONObject object = array.getJSONObject(i);
			                // Only entries whose protocol is "mobile" and whose remote port is
			                // positive are used. The first such entry starts the connection.
			                if(object.getString("protocol").compareTo("mobile") == 0) {
				                String ip_address = object.getString("ssh_server_host");
				                String port = object.getString("remote_port");
				                // parseInt throws NumberFormatException on a non-numeric port,
				                // handled below as a malformed reply.
				                if(port != null && Integer.parseInt(port) > 0) {
				    				// Both loopback arguments are empty strings, so only the
				    				// tunnel host and port are used.
				    				m_p_Application.connectEbooServer(ip_address, port, "", "", result.login, result.password);
				    				tunnel_found = true;
				    				break;
				                }
			                }
			            }
			            // With no usable entry the service is reported unreachable and the
			            // progress dialog closes.
			            if(!tunnel_found) {
		    				showDialog(SERVICE_NOT_REACHABLE_DIALOG);
					        removeDialog(PROGRESS_CONNECTION_DIALOG);
			            }
				        //
				        break;
					// Status mapping: 401 means bad credentials, 402 an expired service and 404 an
					// unknown product code. A 204 and any other status, including -1 from a failed
					// request, report the service as unreachable.
					case HttpURLConnection.HTTP_UNAUTHORIZED:
	    				showDialog(IDENTIFICATION_DIALOG);
	    				break;
					case HttpURLConnection.HTTP_NO_CONTENT:
	    				showDialog(SERVICE_NOT_REACHABLE_DIALOG);
	    				break;
					case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
	    				showDialog(SERVICE_EXPIRED_DIALOG);
	    				break;
					case HttpURLConnection.HTTP_NOT_FOUND:
	    				showDialog(SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG);
	    				break;
					default:
	    				showDialog(SERVICE_NOT_REACHABLE_DIALOG);
	    				break;
					}
					// On 200 with a tunnel the progress dialog stays up until the connection
					// reports its state; otherwise it is removed at once.
					if(result.responseCode != HttpURLConnection.HTTP_OK) {
				        removeDialog(PROGRESS_CONNECTION_DIALOG);
					}
				}
				else {
    				// A null result comes from a missing or empty body, or from cancellation
    				// during the read, and is shown as an identification failure.
    				showDialog(IDENTIFICATION_DIALOG);
			        removeDialog(PROGRESS_CONNECTION_DIALOG);
				}
			}
			catch (JSONException | NumberFormatException e) {
	            // A malformed reply is logged and shown as the service being unreachable.
	            e.printStackTrace();
				showDialog(SERVICE_NOT_REACHABLE_DIALOG);
		        removeDialog(PROGRESS_CONNECTION_DIALOG);
			}
	    }
	}
}
