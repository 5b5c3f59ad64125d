package fr.norroto.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the app from its launcher under Robolectric,
 * prints what the device list shows and saves the screen as target/device-list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		DeviceList l_DeviceList = App.startToDeviceList();
		// Lets the list load and lay out before the rows are printed and the screen is saved.
		App.run(500);
		System.out.println("Device list:");
		for (String l_Row : App.rows(l_DeviceList.getListAdapter())) {
			System.out.println("  " + l_Row);
		}
		System.out.println("Screenshot: " + App.screenshot(l_DeviceList, "device-list").getAbsolutePath());
	}
}
