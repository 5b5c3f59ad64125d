/*
 * Starts the app from its launcher and checks the device list's rows: the server header, the
 * "demo" server, then the camera.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheDeviceListWithTheDemoServer() {
		DeviceList l_DeviceList = App.startToDeviceList();
		assertEquals(Arrays.asList(l_DeviceList.getString(R.string.eboo_server), "demo", l_DeviceList.getString(R.string.camera)),
				App.rows(l_DeviceList.getListAdapter()));
	}
}
