/*
 * Checks the Settings screen opened from the device list's menu: its sliders and check row write
 * to the app's database, its link rows start view intents, and the values take effect on a
 * connection to a local EboBox. Other tests check whether going to the background closes the
 * connection, depending on the disconnection setting. A last test checks version comparison. Each
 * test starts the box on port 30001 with the "demo" credentials, then stops the app before the
 * box.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.norroto.library.utils.Version;
import stubs.EboBox;

/** Settings from the device list's menu, and the disconnection when the app goes to the background, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {
	private EboBox m_Box;

	@Before
	public void startDemoBox() throws Exception {
		m_Box = new EboBox(30001, "demo", "demo", EboBox.defaultCameras(), EboBox.defaultIOs());
		m_Box.start();
	}

	@After
	public void stopBox() {
		App.stop();
		m_Box.stop();
	}

	static Settings openSettings() {
		DeviceList l_DeviceList = App.startToDeviceList();
		shadowOf(l_DeviceList).clickMenuItem(DeviceList.SETTINGS);
		return (Settings) App.next(l_DeviceList);
	}

	private static int setting(Activity activity, String name) {
		return ((Application) activity.getApplication()).getM_DbModel().readIntSetting(name);
	}

	@Test
	public void settingsRowsStoreTheirValuesAndOpenTheirPages() {
		Settings l_Settings = openSettings();
		((SeekBar) l_Settings.getListView().getChildAt(1).findViewById(R.id.list_slider_seekbar)).setProgress(20);
		((SeekBar) l_Settings.getListView().getChildAt(3).findViewById(R.id.list_slider_seekbar)).setProgress(80);
		// List child 1 holds the quality slider and child 3 the zoom-sensitivity slider; the
		// progress values reach the database with no further step.
		assertEquals(20, setting(l_Settings, DatabaseAdapter.SETTINGS_QUALITY));
		assertEquals(80, setting(l_Settings, DatabaseAdapter.SETTINGS_ZOOM_SENSITIVITY));
		App.click(l_Settings, Settings.ADVANCED_DECONNECTION_ITEM_POS);
		// The setting starts on: one tap stores 0, and a second tap stores 1 again, as the
		// recycled-row test shows.
		assertEquals(0, setting(l_Settings, DatabaseAdapter.SETTINGS_DISCONNECTION));
		// Row 7 is the version row, showing the app's version.
		assertTrue(App.rows(l_Settings.getListAdapter()).get(7).contains("version 1.25.0"));
		App.click(l_Settings, Settings.ADVANCED_WEB_ITEM_POS);
		Intent l_Web = shadowOf(l_Settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, l_Web.getAction());
		assertEquals("http://" + l_Settings.getString(R.string.settings_advanced_web_caption), l_Web.getDataString());
		App.click(l_Settings, Settings.ADVANCED_PRIVACY_POLICIES_ITEM_POS);
		assertEquals(l_Settings.getString(R.string.settings_advanced_privacy_policies_link), shadowOf(l_Settings).getNextStartedActivity().getDataString());

		// The next connection takes the quality and the zoom sensitivity.
		Display l_Display = BoxTest.openDisplay("Parking");
		assertEquals(320, m_Box.getLastImageRequest(2).height());
		BoxTest.pinch(l_Display);
		App.runUntil("a PTZ zoom", () -> m_Box.getPilotingCommands().stream().anyMatch(p -> p.mode() == 1), 10000);
		// A zoom sensitivity of 80 gives z = 800 in the first mode-1 piloting command.
		assertEquals(800, m_Box.getPilotingCommands().stream().filter(p -> p.mode() == 1).findFirst().get().z());
	}

	@Test
	@Config(qualifiers = "w360dp-h400dp")
	public void disconnectionRowScrolledBackShowsItsTappedBox() {
		Settings l_Settings = openSettings();
		ListView l_List = l_Settings.getListView();
		App.click(l_Settings, Settings.ADVANCED_DECONNECTION_ITEM_POS);
		// Scrolled off the screen and back, the row is drawn again in a recycled view.
		for (int i = 0; i < 20; i++) {
			// Ten scrolls of 100 px down, then ten back up, so the list ends at its top and child
			// indexes match item positions again.
			l_List.scrollListBy(i < 10 ? 100 : -100);
			App.run(50);
		}
		CheckBox l_Box = l_List.getChildAt(Settings.ADVANCED_DECONNECTION_ITEM_POS).findViewById(R.id.list_checkbox_check);
		assertEquals(View.VISIBLE, l_Box.getVisibility());
		// The recycled row shows the state stored by the first tap: unchecked.
		assertFalse(l_Box.isChecked());
		App.click(l_Settings, Settings.ADVANCED_DECONNECTION_ITEM_POS);
		assertEquals(1, setting(l_Settings, DatabaseAdapter.SETTINGS_DISCONNECTION));
	}

	@Test
	public void versionsCompareByTheirNumbers() {
		// The version row's version, against one whose build is past a byte's range.
		assertEquals(1, Application.getVersion().compare("1.25.200"));
		// A build suffix such as "-B2" does not change the comparison.
		assertEquals(0, new Version("1.25.0-B2").compare("1.25.0"));
	}

	@Test
	public void backgroundClosesTheConnectionAndTheScreens() {
		Display l_Display = BoxTest.openDisplay("Entrance");
		App.home();
		// With the default setting, going home closes all of the box's connections within 10 s and
		// finishes the display.
		App.runUntil("the box's connections to close", () -> m_Box.getOpenConnectionCount() == 0, 10000);
		assertTrue(l_Display.isFinishing());
	}

	@Test
	public void backgroundKeepsTheConnectionWithTheSettingOff() {
		Settings l_Settings = openSettings();
		// One tap turns disconnection off; then, after 2500 ms at home, the connection stays open
		// and the display stays.
		App.click(l_Settings, Settings.ADVANCED_DECONNECTION_ITEM_POS);
		Display l_Display = BoxTest.openDisplay("Entrance");
		App.home();
		App.run(2500);
		assertTrue(m_Box.getOpenConnectionCount() > 0);
		assertFalse(l_Display.isFinishing());
	}
}
