/*
 * Robolectric tests of the device list's options and context menus, of the ConnectList product
 * code picker, of connections through a RelayService tunnel and its failure dialogs, and of the
 * database upgrade from version 6. Child screens hand their results back through close() or
 * receiveResult, since the shadows do not pass them to the parent by themselves. Servers get their
 * rows through createDeviceForTable with the connect flag set and a product code, so that each
 * connection asks the relay for that code. The relay and box fields stay null unless a test starts
 * them, and stopServers stops only the ones set. Version6App writes an old-format database before
 * the app opens it, so that the app finds version 6 and upgrades it.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.EboBox;
import stubs.RelayService;

/** Adding, editing and deleting devices, product codes, the relay service and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private RelayService m_Relay;
	private EboBox m_Box;

	@After
	public void stopServers() {
		App.stop();
		if (m_Relay != null) m_Relay.stop();
		if (m_Box != null) m_Box.stop();
	}

	private RelayService relay() throws Exception {
		m_Relay = new RelayService("127.0.0.2", 443, null, "demo", "demo");
		m_Relay.start();
		return m_Relay;
	}

	private static DatabaseAdapter db() {
		return ((Application) RuntimeEnvironment.getApplication()).getM_DbModel();
	}

	private static void addServer(String name, String password, String productCode) {
		// Empty address and port, with the connect flag set to 1 and the given product code.
		db().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, name, "", "", "", "", "demo", password, 1, productCode);
	}

	private static List<String> rows(Activity list) {
		return App.rows(((android.app.ListActivity) list).getListAdapter());
	}

	/** Chooses an item of the options menu and opens the screen it starts. */
	private static Activity menu(DeviceList list, int id) {
		// Acts as if the item had been chosen in the options panel, then returns the screen it
		// started.
		list.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		return App.next(list);
	}

	/** Long-presses a row and chooses the context menu item with that title. */
	private static void contextMenu(DeviceList list, int position, int title) {
		// Lets the list lay out its children; position is a child index, that is, a row on screen.
		App.run(100);
		list.getListView().getChildAt(position).performLongClick();
		AlertDialog l_Menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter l_Items = l_Menu.getListView().getAdapter();
		// Clicks every item with that title; the loop does not stop at the first.
		for (int i = 0; i < l_Items.getCount(); i++) {
			if (l_Items.getItem(i).toString().equals(list.getString(title))) {
				shadowOf(l_Menu).clickOnItem(i);
			}
		}
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps a button that ends the screen and hands its result back, as Android does. */
	private static void close(Activity child, int button, Activity parent) {
		child.findViewById(button).performClick();
		// The button must end the child before its result is handed to the parent's
		// onActivityResult.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void addServerAndCameraShowTheirSectionRows() {
		DeviceList l_DeviceList = App.startToDeviceList();
		Activity l_Editing = menu(l_DeviceList, DeviceList.ADD_SERVER);
		// The server form shows the loopback and connect rows and hides the manufacturer and PTZ
		// rows.
		assertTrue(shown(l_Editing, R.id.editingRowIPLoopback) && shown(l_Editing, R.id.editingRowConnect));
		assertTrue(!shown(l_Editing, R.id.editingRowManufacturer) && !shown(l_Editing, R.id.editingRowPTZ));
		type(l_Editing, R.id.editingFieldName, "Office");
		close(l_Editing, R.id.editingButtonSave, l_DeviceList);
		// Saving ends the form with result code 1.
		assertEquals(1, shadowOf(l_Editing).getResultCode());
		l_Editing = menu(l_DeviceList, DeviceList.ADD_CAMERA);
		type(l_Editing, R.id.editingFieldName, "Porch");
		// Cancelling must add no row: "Porch" is absent from the list checked below.
		close(l_Editing, R.id.editingButtonCancel, l_DeviceList);
		l_Editing = menu(l_DeviceList, DeviceList.ADD_CAMERA);
		assertTrue(!shown(l_Editing, R.id.editingRowIPLoopback) && shown(l_Editing, R.id.editingRowPTZ));
		type(l_Editing, R.id.editingFieldName, "Garden");
		close(l_Editing, R.id.editingButtonSave, l_DeviceList);
		assertEquals(Arrays.asList("Servers", "Office", "demo", "Cameras", "Garden"), rows(l_DeviceList));
	}

	@Test
	public void editShowsTheRowAndSavesTheChange() {
		DeviceList l_DeviceList = App.startToDeviceList();
		// Row 1 is the server row the list starts with.
		contextMenu(l_DeviceList, 1, R.string.context_menu_edit);
		Activity l_Editing = App.next(l_DeviceList);
		assertEquals("demo.server.example", ((EditText) l_Editing.findViewById(R.id.editingFieldIPAddress)).getText().toString());
		type(l_Editing, R.id.editingFieldName, "Shop");
		close(l_Editing, R.id.editingButtonSave, l_DeviceList);
		// The renamed row replaces the original, it is not added beside it.
		assertEquals(Arrays.asList("Servers", "Shop", "Cameras"), rows(l_DeviceList));
	}

	@Test
	public void deleteRemovesTheRow() {
		DeviceList l_DeviceList = App.startToDeviceList();
		contextMenu(l_DeviceList, 1, R.string.context_menu_delete);
		assertEquals(Arrays.asList("Servers", "Cameras"), rows(l_DeviceList));
	}

	@Test
	public void connectServerGetsItsProductCodeFromTheList() {
		db().createServer("ABC123", "Home");
		db().createServer("XYZ789", "Shop");
		DeviceList l_DeviceList = App.startToDeviceList();
		Activity l_Editing = menu(l_DeviceList, DeviceList.ADD_SERVER);
		// The connect box has to be ticked before the product code field opens the list.
		l_Editing.findViewById(R.id.editingCheckBoxConnect).performClick();
		l_Editing.findViewById(R.id.editingFieldProductCodeConnect).performClick();
		ConnectList l_ConnectList = (ConnectList) App.next(l_Editing);
		// Each code is shown with its name as "code | name".
		assertEquals(Arrays.asList("ABC123 | Home", "XYZ789 | Shop"), rows(l_ConnectList));
		App.run(100);
		// Position 1 is the second code, XYZ789.
		App.click(l_ConnectList, 1);
		// The back key ends the list with the chosen code as its result.
		l_ConnectList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(l_Editing).receiveResult(l_ConnectList.getIntent(), shadowOf(l_ConnectList).getResultCode(), shadowOf(l_ConnectList).getResultIntent());
		close(l_Editing, R.id.editingButtonSave, l_DeviceList);
		Cursor l_Cursor = db().fetchAllDeviceForTable(DeviceList.EBOO_SERVER_SECTION);
		l_Cursor.moveToFirst();
		// The first server row of the table must hold the chosen code and the connect flag.
		assertEquals("XYZ789", l_Cursor.getString(l_Cursor.getColumnIndexOrThrow("product_code_connect")));
		assertEquals(1, l_Cursor.getInt(l_Cursor.getColumnIndexOrThrow("connect")));
	}

	@Test
	public void connectServerReachesTheBoxThroughTheRelay() throws Exception {
		m_Box = new EboBox(30005, "demo", "demo", EboBox.defaultCameras(), EboBox.defaultIOs());
		m_Box.start();
		// The relay maps product code ABC123 to the box on port 30005.
		relay().addTunnel("ABC123", "localhost", 30005);
		addServer("relay", "demo", "ABC123");
		DeviceList l_DeviceList = App.startToDeviceList();
		((Application) l_DeviceList.getApplication()).setM_SettingMultiview(false);
		// Row 2 is the server added above.
		App.click(l_DeviceList, 2);
		assertTrue(App.waitForNext(l_DeviceList, 20000) instanceof CameraList);
		// The relay was asked for the code exactly once.
		assertEquals(Arrays.asList("ABC123"), m_Relay.getLookups());
	}

	@Test
	public void relayFailuresShowTheirDialogs() throws Exception {
		// ZERO's only tunnel has port 0 and BAD's port is no number: neither can be used.
		relay().addExpired("EXP").addOffline("OFF").addTunnel("ZERO", "localhost", 0).addTunnel("BAD", "localhost", "none");
		// One expected title for each of the rows r1 to r6, in the same order.
		int[] l_Titles = {R.string.access_denied, R.string.connect_expired_service, R.string.connect_product_code_not_found,
				R.string.connect_service_unreachable, R.string.connect_service_unreachable, R.string.connect_service_unreachable};
		// A wrong password on an otherwise valid code must show access denied.
		addServer("r1", "wrong", "EXP");
		addServer("r2", "demo", "EXP");
		addServer("r3", "demo", "NONE");
		addServer("r4", "demo", "OFF");
		addServer("r5", "demo", "ZERO");
		addServer("r6", "demo", "BAD");
		DeviceList l_DeviceList = App.startToDeviceList();
		for (int i = 0; i < l_Titles.length; i++) {
			// Rows r1 to r6 sit at positions 2 to 7.
			App.click(l_DeviceList, 2 + i);
			String l_Title = l_DeviceList.getString(l_Titles[i]);
			App.runUntil(l_Title, () -> l_Title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
			// After each failure the connection progress dialog must be gone.
			assertNull(shadowOf(l_DeviceList).getDialogById(DeviceList.PROGRESS_CONNECTION_DIALOG));
		}
		// Every row asked the relay once, in click order, including the one with the wrong
		// password.
		assertEquals(Arrays.asList("EXP", "EXP", "NONE", "OFF", "ZERO", "BAD"), m_Relay.getLookups());
	}

	/** The app as installed over a version-6 database: the file is written before the app opens it. */
	public static class Version6App extends Application {
		@Override
		public void onCreate() {
			// The app's database file, written before super.onCreate so that the app opens it
			// already at version 6.
			File l_File = getDatabasePath("AppData");
			l_File.getParentFile().mkdirs();
			SQLiteDatabase l_Db = SQLiteDatabase.openOrCreateDatabase(l_File, null);
			// Each text column reads "text not null default '', ", so a row inserted with only
			// some columns holds empty strings in the others.
			String l_Text = " text not null default '', ";
			l_Db.execSQL("create table eboo_server (_id integer primary key autoincrement, name" + l_Text + "ip_address" + l_Text
					+ "port" + l_Text + "ip_loopback" + l_Text + "port_loopback" + l_Text + "login" + l_Text + "password" + l_Text
					+ "product_code" + l_Text + "connect integer not null default 0, product_code_connect text not null default '')");
			l_Db.execSQL("create table camera_live (_id integer primary key autoincrement, manufacturer" + l_Text
					+ "manufacturer_id integer not null default 0, ref" + l_Text + "type" + l_Text + "ptz integer not null default 0, name"
					+ l_Text + "ip_address" + l_Text + "port" + l_Text + "login" + l_Text + "password text not null default '')");
			l_Db.execSQL("create table settings (_id integer primary key autoincrement, name" + l_Text + "value text not null default '')");
			l_Db.execSQL("insert into eboo_server (name, ip_address, port) values (?, ?, ?)", new Object[] {"Home", "home.example", "30001"});
			l_Db.execSQL("insert into camera_live (name, ip_address, port) values (?, ?, ?)", new Object[] {"Porch", "porch.example", "80"});
			// Name and value pairs, inserted two entries at a time.
			String[] l_Settings = {"quality", "75", "zoom_sensitivity", "25", "disconnection", "1", "multivue", "0", "previous version",
					"1.20.0", "uuid", "6"};
			for (int i = 0; i < l_Settings.length; i += 2) {
				l_Db.execSQL("insert into settings (name, value) values (?, ?)", new Object[] {l_Settings[i], l_Settings[i + 1]});
			}
			// Version 6 is what makes the app run its upgrade steps when it opens the file.
			l_Db.setVersion(6);
			l_Db.close();
			super.onCreate();
		}
	}

	@Test
	@Config(application = Version6App.class)
	public void version6DatabaseOpensAtVersion8WithItsRows() {
		DeviceList l_DeviceList = App.startToDeviceList();
		// The rows written into the old tables must survive the upgrade.
		assertEquals(Arrays.asList("Servers", "Home", "Cameras", "Porch"), rows(l_DeviceList));
		// Creating a notification must succeed after the upgrade, which gives a row id above 0.
		assertTrue(db().createNotification(db().createServer("ABC123", "Home"), "m1", "Door", "", "", "", "", "text", "Opened") > 0);
		// The file on disk must now be at version 8.
		assertEquals(8, SQLiteDatabase.openDatabase(l_DeviceList.getDatabasePath("AppData").getPath(), null, SQLiteDatabase.OPEN_READONLY).getVersion());
	}
}
