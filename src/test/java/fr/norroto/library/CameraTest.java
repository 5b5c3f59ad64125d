/*
 * Robolectric tests that start an IpCamera server on a free port with an admin login and password,
 * save a camera row in the app's database, tap it in the device list, and check the display's
 * frames, PTZ commands, failure dialog and gallery photo. tapCamera writes the row before the
 * device list starts so that the row is listed, and openDisplay waits for the next screen and its
 * first image. image() reads the application's camera bitmap, but only once the progress bar is
 * hidden, so a loading display counts as having no image. assertFramesChange ties what the display
 * shows to the frames the camera sent and to the authorization header it received.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import fr.norroto.library.databinding.EditingBinding;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.error.Error.RET;
import stubs.IpCamera;

/** The IP camera jobs, from the device list, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CameraTest {
	/**
	 * Started before each test and stopped after the app in stopCamera.
	 */
	private IpCamera m_Camera;

	@Before
	public void startCamera() throws Exception {
		// Port 0 lets the system choose a free port, read later through getPort.
		m_Camera = new IpCamera(0, "admin", "secret");
		m_Camera.start();
	}

	@After
	public void stopCamera() {
		App.stop();
		m_Camera.stop();
	}

	/** Saves a camera row, starts from the launcher and taps that row. */
	private Activity tapCamera(Camera.MANUFACTURER_ID manufacturer, int ptz, int port) {
		((Application) RuntimeEnvironment.getApplication()).getM_DbModel().createDeviceForTable(DeviceList.CAMERA_LIVE_SECTION,
				manufacturer.name(), manufacturer.ordinal(), "", "", ptz, "Porch", "localhost", String.valueOf(port), null, null,
				"admin", "secret", 0, null);
		DeviceList l_DeviceList = App.startToDeviceList();
		// The row is found by its name, so its position does not matter.
		App.click(l_DeviceList, App.rows(l_DeviceList.getListAdapter()).indexOf("Porch"));
		return l_DeviceList;
	}

	private Display openDisplay(Camera.MANUFACTURER_ID manufacturer, int ptz) {
		Display l_Display = (Display) App.waitForNext(tapCamera(manufacturer, ptz, m_Camera.getPort()), 20000);
		App.runUntil("a first image", () -> image(l_Display) != null, 20000);
		return l_Display;
	}

	private static Bitmap image(Activity activity) {
		// While the progress bar is visible the image is treated as absent, even if a bitmap is
		// held.
		return activity.findViewById(R.id.display_progress_bar).getVisibility() == View.VISIBLE ? null
				: ((Application) activity.getApplication()).getM_p_Camera().getM_ImageBitmap();
	}

	private void assertFramesChange(Display display) {
		Bitmap l_First = image(display);
		int l_Sent = m_Camera.getFramesSent();
		// A new bitmap and at least three more frames sent, so the screen is following the stream
		// and not a single frame.
		App.runUntil("a newer image", () -> image(display) != l_First && m_Camera.getFramesSent() > l_Sent + 2, 10000);
		// Each frame request must carry a Basic authorization header.
		assertTrue(m_Camera.getLastAuthorization().startsWith("Basic "));
	}

	/** Chooses an item of the activity's options menu. */
	private static void menu(Activity activity, int item) {
		RoboMenu l_Menu = new RoboMenu(activity);
		// The menu is filled by the activity itself, so only items it really offers can be chosen.
		activity.onCreateOptionsMenu(l_Menu);
		assertNotNull(l_Menu.findItem(item));
		activity.onMenuItemSelected(0, l_Menu.findItem(item));
	}

	@Test
	public void cameraAddedThroughEditingShowsWithItsPtzIcon() {
		DeviceList l_DeviceList = App.startToDeviceList();
		menu(l_DeviceList, DeviceList.ADD_CAMERA);
		Editing l_Editing = (Editing) App.next(l_DeviceList);
		EditingBinding l_Binding = EditingBinding.bind(l_Editing.findViewById(R.id.editingLinearLayoutParent));
		l_Binding.editingFieldName.setText("Porch");
		// The spinner position is the manufacturer enum's ordinal.
		l_Binding.editingSpinnerManufacturer.setSelection(Camera.MANUFACTURER_ID.AXIS.ordinal());
		// Ticks the PTZ box, which decides the icon checked below.
		l_Binding.editingCheckBoxPTZ.performClick();
		l_Binding.editingFieldIPAddress.setText("localhost");
		l_Binding.editingFieldPort.setText(String.valueOf(m_Camera.getPort()));
		l_Binding.editingFieldLogin.setText("admin");
		l_Binding.editingFieldPassword.setText("secret");
		l_Binding.editingButtonSave.performClick();
		assertTrue(l_Editing.isFinishing());
		shadowOf(l_DeviceList).receiveResult(l_Editing.getIntent(),
				shadowOf(l_Editing).getResultCode(), shadowOf(l_Editing).getResultIntent());
		// Rows 2 and 3 are the new camera section header and the new row.
		assertEquals(l_DeviceList.getString(R.string.camera) + "|Porch",
				String.join("|", App.rows(l_DeviceList.getListAdapter()).subList(2, 4)));
		ListView l_List = l_DeviceList.getListView();
		ImageView l_Icon = l_List.getAdapter().getView(3, null, l_List).findViewById(R.id.list_item_image);
		Drawable l_Ptz = l_DeviceList.getDrawable(R.drawable.camera_ptz);
		// Drawables are compared by constant state, since each getDrawable call returns a new
		// object.
		assertEquals(l_Ptz.getConstantState(), l_Icon.getDrawable().getConstantState());
	}

	@Test
	public void jpegCameraShowsChangingFrames() {
		assertFramesChange(openDisplay(Camera.MANUFACTURER_ID.SONY, 0));
	}

	@Test
	public void mjpegCameraShowsChangingFrames() {
		assertFramesChange(openDisplay(Camera.MANUFACTURER_ID.AXIS, 0));
	}

	@Test
	public void jpegFramesCutAtTheirMarkersShow() {
		// With the split flag, the camera sends its frames cut apart.
		m_Camera.setSplit(true);
		assertFramesChange(openDisplay(Camera.MANUFACTURER_ID.SONY, 0));
	}

	@Test
	public void mjpegFramesCutAtTheirMarkersAllShow() {
		m_Camera.setSplit(true);
		Display l_Display = openDisplay(Camera.MANUFACTURER_ID.AXIS, 0);
		// The stand-in paints frame n in the hue n x 6 degrees.
		Set<Integer> l_Frames = new HashSet<>();
		App.runUntil("a frame and the next one", () -> {
			// A hue of 126 degrees rounds to frame 21; the modulo folds 360 degrees back to frame
			// 0.
			int l_Frame = Math.round(BoxTest.hue(image(l_Display)) / 6) % 60;
			l_Frames.add(l_Frame);
			// Ends once a neighbouring frame, one before or one after modulo 60, was also shown,
			// so that two frames in a row both came through.
			return l_Frames.contains((l_Frame + 1) % 60) || l_Frames.contains((l_Frame + 59) % 60);
		}, 10000);
	}

	@Test
	public void cameraWithNothingListeningShowsCameraUnreachable() {
		// The port is read before stopping, so the row points at a port where nothing listens.
		int l_Port = m_Camera.getPort();
		m_Camera.stop();
		String l_Title = tapCamera(Camera.MANUFACTURER_ID.AXIS, 0, l_Port).getString(R.string.camera_unreachable);
		App.runUntil("the camera unreachable dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& l_Title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000);
		// An image asked all the same reports the failure again.
		CameraLive l_Live = ((Application) RuntimeEnvironment.getApplication()).getM_p_CameraLive();
		// Asking again after the failure must report the error once more and not hang.
		l_Live.getImage();
		App.runUntil("the failure again", () -> l_Live.answer() == RET.ERROR, 10000);
	}

	@Test
	public void slideAndPinchPilotAnAxisPtzCamera() {
		Display l_Display = openDisplay(Camera.MANUFACTURER_ID.AXIS, 1);
		BoxTest.slide(l_Display, 100, 300, 250, 300);
		// The slide must send a center command and the pinch an areazoom command, in that order.
		App.runUntil("a center command", () -> m_Camera.getPtzCommands().stream().anyMatch(c -> c.startsWith("center=")), 10000);
		BoxTest.pinch(l_Display);
		App.runUntil("an areazoom command", () -> m_Camera.getPtzCommands().stream().anyMatch(c -> c.startsWith("areazoom=")), 10000);
		assertTrue(m_Camera.getPtzCommands().get(0).startsWith("center="));
	}

	@Test
	public void pinchAndSlideOnAPtzCameraWithoutPtzCommandsLeaveItsImagesComing() {
		// A PTZ row whose camera gets no PTZ commands: after each gesture the frames must keep
		// coming.
		Display l_Display = openDisplay(Camera.MANUFACTURER_ID.SONY, 1);
		BoxTest.pinch(l_Display);
		App.run(1000);
		assertFramesChange(l_Display);
		BoxTest.slide(l_Display, 100, 300, 250, 300);
		App.run(1000);
		assertFramesChange(l_Display);
	}

	@Test
	public void photoFromTheMenuIsSavedToTheGallery() {
		// Taken before the display opens so the saved photo lands in this stream.
		ByteArrayOutputStream l_Gallery = App.gallery();
		Display l_Display = openDisplay(Camera.MANUFACTURER_ID.SONY, 0);
		menu(l_Display, Display.ADD_PHOTO);
		App.runUntil("a JPEG in the gallery", () -> l_Gallery.size() > 0, 10000);
		// JPEG data starts with FF D8, so the second byte must be 0xD8.
		assertEquals((byte) 0xD8, l_Gallery.toByteArray()[1]);
		App.run(200);
		// No dialog since the device list's "connecting" one (no "photo not shot").
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}
}
