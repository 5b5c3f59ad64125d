/*
 * Robolectric tests that start local EboBox servers, drive the app from the device list through
 * the camera list, multiview and display screens, and then check either what each box received
 * (image requests, piloting commands, IO values, snapshots) or what the screens show. Every box a
 * test uses comes from box(), which retries the port bind and records the box in m_Boxes so that
 * stopBoxes can stop it after the app. The chain connect, then openDisplay, taps the first device
 * row, waits for the next screen, taps a camera row and waits for a first bitmap. The gesture
 * helpers slide and pinch send MotionEvents straight to the activity's onTouchEvent. Tests that
 * need other cameras stop and clear the port-30001 box made by startDemoBox and start their own on
 * the same port.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import stubs.EboBox;

/** The jobs of a connected eBo box, from the device list's demo row, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BoxTest {
	/**
	 * Boxes in start order; tests reach them by index, so a box started after another was stopped
	 * without clearing the list sits at index 1.
	 */
	private final List<EboBox> m_Boxes = new ArrayList<>();

	/**
	 * Starts a box on the given port with that password, those cameras and the default IOs, and
	 * registers it for stopping.
	 */
	private EboBox box(int port, String password, List<EboBox.Camera> cameras) throws Exception {
		EboBox l_Box = new EboBox(port, "demo", password, cameras, EboBox.defaultIOs());
		// The port of a box stopped a moment ago may take a little while to be free.
		for (int i = 0; ; i++) {
			try {
				l_Box.start();
				break;
			} catch (java.net.BindException e) {
				if (i == 20) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Added only once start succeeded, so stopBoxes never sees a box whose start threw.
		m_Boxes.add(l_Box);
		return l_Box;
	}

	@Before
	public void startDemoBox() throws Exception {
		// Each test begins with this box on port 30001, password "demo" and the default cameras.
		box(30001, "demo", EboBox.defaultCameras());
	}

	@After
	public void stopBoxes() {
		// The app is stopped before the boxes, and every box in the list is stopped, including one
		// a test already stopped.
		App.stop();
		for (EboBox l_Box : m_Boxes) {
			l_Box.stop();
		}
	}

	/** Taps the demo row with the multiview setting given and opens the screen that the connection leads to. */
	static Activity connect(boolean multiview) {
		DeviceList l_DeviceList = App.startToDeviceList();
		((Application) l_DeviceList.getApplication()).setM_SettingMultiview(multiview);
		App.click(l_DeviceList, 1);
		// A dialog has to be showing right after the tap, before the connection completes.
		assertNotNull(ShadowDialog.getLatestDialog());
		return App.waitForNext(l_DeviceList, 20000);
	}

	private static View row(ListView list, String text) {
		// Lets the list lay out its children before they are read.
		App.run(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Child i shows adapter position getFirstVisiblePosition() + i, so only rows on screen
			// can match; the first whose text starts with the given text wins.
			if (App.rows(list.getAdapter()).get(list.getFirstVisiblePosition() + i).startsWith(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	static Display openDisplay(String camera) {
		return openDisplay((CameraList) connect(false), camera);
	}

	private static Display openDisplay(CameraList cameraList, String camera) {
		// The row index in the adapter's text list is the click position; a missing camera gives
		// indexOf -1.
		List<String> l_Rows = App.rows(cameraList.getListAdapter());
		App.click(cameraList, l_Rows.indexOf(camera));
		Display l_Display = (Display) App.next(cameraList);
		// Both checks are needed: the activity must already have its context before the
		// application and its camera can be read.
		App.runUntil("a first image", () -> l_Display.getApplicationContext() != null
				&& ((Application) l_Display.getApplication()).getM_p_Camera().getM_ImageBitmap() != null, 20000);
		return l_Display;
	}

	private static Camera camera(Activity activity) {
		return ((Application) activity.getApplication()).getM_p_Camera();
	}

	/**
	 * One down, five moves and one up, 10 ms apart; slide(d, 100, 300, 250, 300) moves 30 px a
	 * step, through x 130, 160, 190, 220 and 250.
	 */
	static void slide(Activity display, float x1, float y1, float x2, float y2) {
		MotionEvent l_Down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0);
		display.onTouchEvent(l_Down);
		for (int i = 1; i <= 5; i++) {
			display.onTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		display.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Two fingers spread apart from the centre of the screen; the first one is reported once more after the second lifts. */
	static void pinch(Activity display) {
		// Both fingers stay at x 180 and spread vertically, from 50 px apart (150 and 200) to 250
		// px apart (50 and 300).
		MotionEvent.PointerProperties[] l_Properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		l_Properties[0].id = 0;
		l_Properties[1].id = 1;
		float[][] l_Steps = {{150, 200}, {100, 250}, {50, 300}};
		MotionEvent.PointerCoords[] l_Coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		l_Coords[0].x = 180;
		l_Coords[1].x = 180;
		l_Coords[0].y = l_Steps[0][0];
		l_Coords[1].y = l_Steps[0][1];
		// With a pointer count of 1 only the first pointer's properties and coordinates are read.
		display.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The pointer index shifted into the action marks pointer 1 as the finger going down.
		display.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The first step repeats the starting positions, then the gap widens by 100 px each step.
		for (float[] l_Step : l_Steps) {
			l_Coords[0].y = l_Step[0];
			l_Coords[1].y = l_Step[1];
			display.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 2, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		display.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The move after the second finger lifts carries only pointer 0, the extra report of the
		// first finger.
		display.onTouchEvent(MotionEvent.obtain(0, 35, MotionEvent.ACTION_MOVE, 1, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		display.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 1, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void cameraListShowsTheCamerasAndIOValuesOfTheBox() {
		CameraList l_CameraList = (CameraList) connect(false);
		// The IO values come after the camera rows, so the full list is compared only once the
		// temperature row has appeared.
		App.runUntil("the IO values", () -> App.rows(l_CameraList.getListAdapter()).contains("Temperature | 21.5"), 10000);
		assertEquals(Arrays.asList("Cameras", "Entrance", "Parking", "Garage", "Inputs and outputs", "Light", "Temperature | 21.5"),
				App.rows(l_CameraList.getListAdapter()));
		// Changes IO 2 on the box; the row must follow without any user action.
		m_Boxes.get(0).setIoValue(2, 19);
		App.runUntil("the new IO value", () -> App.rows(l_CameraList.getListAdapter()).contains("Temperature | 19"), 10000);
	}

	@Test
	public void sessionOpenedAgainForACameraOfTheBox() {
		CameraList l_CameraList = (CameraList) connect(false);
		EbooBox l_Box = ((Application) l_CameraList.getApplication()).getM_p_EbooBox();
		Camera l_Camera = l_Box.getM_CameraList().get(0);
		// The session before reopening, to tell the new one apart.
		int l_Session = l_Camera.getM_SessionID();
		// Retried until openSession returns true, then the camera's session ID must differ.
		App.runUntil("the box to take the request", () -> l_Box.openSession(l_Camera), 10000);
		App.runUntil("a new session", () -> l_Camera.getM_SessionID() != l_Session, 10000);
	}

	@Test
	public void flushedReadQueueDropsTheBytesAlreadyBuffered() throws Exception {
		// Port 0 lets the system choose a free port; the stream connects to it by its number as
		// text.
		try (java.net.ServerSocket l_Server = new java.net.ServerSocket(0)) {
			SocketStream l_Stream = new SocketStream("localhost", String.valueOf(l_Server.getLocalPort()));
			assertEquals(RET.OK, l_Stream.connect());
			java.io.OutputStream l_Peer = l_Server.accept().getOutputStream();
			byte[] l_Byte = new byte[1];
			l_Peer.write(new byte[] {1, 2});
			// Reading the first byte buffers the second.
			l_Stream.readJAVAByte(l_Byte);
			// The flush has to drop byte 2 from the buffer, so the next read must return 3 and not
			// 2.
			l_Stream.flushReadQueue();
			l_Peer.write(3);
			assertEquals(RET.OK, l_Stream.readJAVAByte(l_Byte));
			assertEquals(3, l_Byte[0]);
			l_Stream.disconnect();
		}
	}

	@Test
	public void switchInTheCameraListSetsTheBoxOutput() {
		CameraList l_CameraList = (CameraList) connect(false);
		// The Light row's switch; clicking it must set IO 1 on the box to 1.
		Switch l_Switch = row(l_CameraList.getListView(), "Light").findViewById(R.id.list_switch_switch);
		l_Switch.performClick();
		App.runUntil("the box's output to be set", () -> m_Boxes.get(0).getIoValue(1) == 1, 10000);
	}

	private static List<EboBox.Camera> cameras(String prefix, int count) {
		// Cameras numbered from 1 to count and named "prefix n", such as "Hall 1" to "Hall 8".
		List<EboBox.Camera> l_Cameras = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			l_Cameras.add(new EboBox.Camera(i, prefix + " " + i, 15, false));
		}
		return l_Cameras;
	}

	/** The thumbnails of the multiview's current page that show an image. */
	private static int shownThumbnails(Multiview multiview) {
		// The scroll's children are offset by one from page numbers: page 0 is child 1.
		int l_Page = ((PageControlView) multiview.findViewById(R.id.multiview_page_control)).getM_CurrentPage() + 1;
		ThumbnailPage l_ThumbnailPage = (ThumbnailPage) ((android.view.ViewGroup) multiview.findViewById(R.id.multiview_content_scroll)).getChildAt(l_Page);
		int l_Shown = 0;
		// Counts only thumbnails whose image view already holds a drawable.
		for (android.widget.FrameLayout l_Thumbnail : l_ThumbnailPage.getM_ThumbnailArray()) {
			if (((android.widget.ImageView) l_Thumbnail.findViewById(R.id.thumbnail_image)).getDrawable() != null) {
				l_Shown++;
			}
		}
		return l_Shown;
	}

	/**
	 * A drag from x 340 to x 20 at y 300 over 900 ms on the horizontal scroll, then 200 ms of app
	 * time to let it settle.
	 */
	private static void swipeLeft(Multiview multiview) {
		View l_Scroll = multiview.findViewById(R.id.multiview_horizontal_scroll);
		long l_Time = android.os.SystemClock.uptimeMillis();
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time, l_Time, MotionEvent.ACTION_DOWN, 340, 300, 0));
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time, l_Time + 400, MotionEvent.ACTION_MOVE, 180, 300, 0));
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time, l_Time + 800, MotionEvent.ACTION_MOVE, 20, 300, 0));
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time, l_Time + 900, MotionEvent.ACTION_UP, 20, 300, 0));
		App.run(200);
	}

	@Test
	public void multiviewShowsTheThumbnailsOfThePage() {
		Multiview l_Multiview = (Multiview) connect(true);
		// Three default cameras fit on one page.
		App.runUntil("the three thumbnails", () -> shownThumbnails(l_Multiview) == 3, 20000);
		assertEquals(1, ((PageControlView) l_Multiview.findViewById(R.id.multiview_page_control)).getM_NumberOfPages());
	}

	@Test
	public void multiviewPagesThenSwipesToTheNextServer() throws Exception {
		// This test needs two boxes, so the default one is stopped and forgotten first.
		m_Boxes.get(0).stop();
		m_Boxes.clear();
		EboBox l_First = box(30001, "demo", cameras("Hall", 8));
		EboBox l_Second = box(30002, "demo", cameras("Yard", 2));
		DeviceList l_DeviceList = App.startToDeviceList();
		((Application) l_DeviceList.getApplication()).getM_DbModel().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0,
				"second", "localhost", "30002", "", "", "demo", "demo", 0, "");
		App.click(l_DeviceList, 1);
		Multiview l_Multiview = (Multiview) App.waitForNext(l_DeviceList, 20000);
		// Eight cameras show six on the first page and two on the second, hence two pages.
		App.runUntil("the first page", () -> shownThumbnails(l_Multiview) == 6, 20000);
		assertEquals(2, ((PageControlView) l_Multiview.findViewById(R.id.multiview_page_control)).getM_NumberOfPages());
		swipeLeft(l_Multiview);
		// The second page must show the last two cameras, and the box must have been asked for
		// camera 8's image.
		App.runUntil("cameras 7 and 8", () -> l_First.getLastImageRequest(8) != null && shownThumbnails(l_Multiview) == 2, 20000);
		swipeLeft(l_Multiview);
		// Swiping past the last page moves to the next server, which takes a connection.
		App.run(3000);
		App.runUntil("the next server's cameras", () -> l_Second.getLastImageRequest(2) != null && shownThumbnails(l_Multiview) == 2, 20000);
	}

	@Test
	public void doubleTapOnAThumbnailOpensItsCamera() {
		Multiview l_Multiview = (Multiview) connect(true);
		App.runUntil("the three thumbnails", () -> shownThumbnails(l_Multiview) == 3, 20000);
		View l_Scroll = l_Multiview.findViewById(R.id.multiview_horizontal_scroll);
		long l_Time = android.os.SystemClock.uptimeMillis();
		// The second thumbnail of the first row.
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time, l_Time, MotionEvent.ACTION_DOWN, 270, 50, 0));
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time, l_Time + 10, MotionEvent.ACTION_UP, 270, 50, 0));
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time + 100, l_Time + 100, MotionEvent.ACTION_DOWN, 270, 50, 0));
		l_Scroll.dispatchTouchEvent(MotionEvent.obtain(l_Time + 100, l_Time + 110, MotionEvent.ACTION_UP, 270, 50, 0));
		Display l_Display = (Display) App.next(l_Multiview);
		// The second thumbnail belongs to the second default camera.
		assertEquals("Parking", camera(l_Display).getM_Name());
		// The opened display asks camera 2 for live images.
		App.runUntil("its live images", () -> m_Boxes.get(0).getLastImageRequest(2).realTime(), 20000);
	}

	@Test
	public void cameraOfTheListShowsLiveImages() {
		Display l_Display = openDisplay("Entrance");
		// Bitmaps are compared by reference, so a newer image means a new object.
		Bitmap l_First = camera(l_Display).getM_ImageBitmap();
		App.runUntil("a newer image", () -> camera(l_Display).getM_ImageBitmap() != l_First, 10000);
		assertTrue(m_Boxes.get(0).getLastImageRequest(1).realTime());
	}

	/** The hue of the ground at the bottom left of an image: the stand-in box paints each camera's in its own. */
	static float hue(Bitmap image) {
		float[] l_Hsv = new float[3];
		// Samples the pixel at 1/20 of the width and 3/4 of the height; colorToHSV puts the hue in
		// degrees, from 0 to 360, at index 0.
		android.graphics.Color.colorToHSV(image.getPixel(image.getWidth() / 20, image.getHeight() * 3 / 4), l_Hsv);
		return l_Hsv[0];
	}

	@Test
	public void nextCameraOfTheListShowsOnlyItsOwnImages() {
		CameraList l_CameraList = (CameraList) connect(false);
		Display l_Display = openDisplay(l_CameraList, "Entrance");
		float l_Entrance = hue(camera(l_Display).getM_ImageBitmap());
		// Back is sent to the display and then to the app, and three seconds pass, so the first
		// display has closed before the next one opens.
		l_Display.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.back();
		App.run(3000);
		Display l_Next = openDisplay(l_CameraList, "Parking");
		List<Bitmap> l_Images = new ArrayList<>();
		// Each new bitmap must differ in hue by more than 20 degrees from the Entrance image,
		// until ten distinct images have been checked.
		App.runUntil("ten images", () -> {
			Bitmap l_Image = camera(l_Next).getM_ImageBitmap();
			if (!l_Images.contains(l_Image)) {
				l_Images.add(l_Image);
				assertTrue("image " + l_Images.size() + " is of the first camera", Math.abs(hue(l_Image) - l_Entrance) > 20);
			}
			return l_Images.size() == 10;
		}, 10000);
	}

	@Test
	public void slideAndPinchZoomDigitallyOnAFixedCamera() {
		// On this camera, gestures must change the image request (zoom, then centre) and send no
		// piloting command.
		Display l_Display = openDisplay("Entrance");
		pinch(l_Display);
		App.runUntil("a zoomed image", () -> m_Boxes.get(0).getLastImageRequest(1).zoom() > 1, 10000);
		// The centre after the pinch, to detect the move the slide causes.
		int l_CenterX = m_Boxes.get(0).getLastImageRequest(1).centerX();
		slide(l_Display, 100, 300, 250, 300);
		App.runUntil("a moved image", () -> m_Boxes.get(0).getLastImageRequest(1).centerX() != l_CenterX, 10000);
		assertTrue(m_Boxes.get(0).getPilotingCommands().isEmpty());
	}

	@Test
	public void slideAndPinchPilotAPtzCamera() {
		// On this camera, gestures must turn into piloting commands instead.
		Display l_Display = openDisplay("Parking");
		slide(l_Display, 100, 300, 250, 300);
		App.runUntil("a PTZ slide", () -> !m_Boxes.get(0).getPilotingCommands().isEmpty(), 10000);
		pinch(l_Display);
		App.runUntil("a PTZ zoom", () -> m_Boxes.get(0).getPilotingCommands().stream().anyMatch(p -> p.mode() == 1), 10000);
		// The slide came first, so the first command is mode 0 and the pinch adds mode 1.
		assertEquals(0, m_Boxes.get(0).getPilotingCommands().get(0).mode());
	}

	@Test
	public void tapAndPinchEndDoNotSlideAPtzCamera() {
		Display l_Display = openDisplay("Parking");
		// A tap that jitters within the touch slop.
		slide(l_Display, 180, 300, 182, 301);
		pinch(l_Display);
		App.runUntil("a PTZ zoom", () -> m_Boxes.get(0).getPilotingCommands().stream().anyMatch(p -> p.mode() == 1), 10000);
		// Only the pinch's centring and zoom: neither the tap nor the finger left after the pinch slid.
		assertEquals(Arrays.asList(0, 1), m_Boxes.get(0).getPilotingCommands().stream().map(EboBox.Piloting::mode).toList());
	}

	@Test
	public void rotationAsksForImagesOfTheTurnedSize() {
		Display l_Display = openDisplay("Entrance");
		// The size asked for in portrait, compared after the turn.
		EboBox.ImageRequest l_Before = m_Boxes.get(0).getLastImageRequest(1);
		Configuration l_Landscape = new Configuration(l_Display.getResources().getConfiguration());
		l_Landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		l_Display.onConfigurationChanged(l_Landscape);
		// Landscape must swap the requested width and height.
		App.runUntil("images of the turned size", () -> m_Boxes.get(0).getLastImageRequest(1).width() == l_Before.height(), 10000);
		assertEquals(l_Before.width(), m_Boxes.get(0).getLastImageRequest(1).height());
	}

	@Test
	public void dateChosenInTheCalendarBringsImagesFromThatDate() {
		Display l_Display = openDisplay("Entrance");
		l_Display.findViewById(R.id.display_calendar_tab).performClick();
		// The starting intent is taken before App.next so that the picker's result can be handed
		// back as the answer to it.
		Intent l_Request = shadowOf(l_Display).peekNextStartedActivity();
		DateTimePicker l_Picker = (DateTimePicker) App.next(l_Display);
		// Half an hour before the image shown, in the wall-clock time that the pickers show.
		Calendar l_Date = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		l_Date.setTimeInMillis(camera(l_Display).getM_Date() - 1800_000);
		TimePicker l_Time = l_Picker.findViewById(R.id.dateTimePickerTime);
		l_Time.setHour(l_Date.get(Calendar.HOUR_OF_DAY));
		l_Time.setMinute(l_Date.get(Calendar.MINUTE));
		l_Picker.findViewById(R.id.dateTimePickerButtonOk).performClick();
		// The OK button must end the picker with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(l_Picker).getResultCode());
		shadowOf(l_Display).receiveResult(l_Request, Activity.RESULT_OK, shadowOf(l_Picker).getResultIntent());
		App.back();
		App.runUntil("an image of that date", () -> {
			EboBox.ImageRequest l_Last = m_Boxes.get(0).getLastImageRequest(1);
			// The box must get a non-live request within one minute of the chosen time.
			return !l_Last.realTime() && Math.abs(l_Last.date() - l_Date.getTimeInMillis()) < 60_000;
		}, 10000);
		assertEquals(5, m_Boxes.get(0).getLastImageRequest(1).mode());
	}

	/** Taps the given slot of the seven of the VCR bar, at the bottom of the screen. */
	private static void tapVCR(Display display, int slot) {
		GraphicView l_Graphic = display.findViewById(R.id.display_touch_view);
		// Centre of the slot: with a 700 px wide view, slot 6 gives 700 × 6.5 / 7 = 650.
		float l_X = l_Graphic.getWidth() * (slot + 0.5f) / 7;
		// Five pixels above the bottom edge, inside the bar.
		float l_Y = l_Graphic.getHeight() - 5;
		long l_Time = android.os.SystemClock.uptimeMillis();
		display.onTouchEvent(MotionEvent.obtain(l_Time, l_Time, MotionEvent.ACTION_DOWN, l_X, l_Y, 0));
		display.onTouchEvent(MotionEvent.obtain(l_Time, l_Time + 20, MotionEvent.ACTION_UP, l_X, l_Y, 0));
		// Lets the app act on the tap before the next check.
		App.run(600);
	}

	private static void awaitMode(EboBox box, int mode) {
		// Camera 2's request is the one watched, matching the camera the VCR test opens.
		App.runUntil("GET_IMAGE mode " + mode, () -> box.getLastImageRequest(2).mode() == mode, 10000);
	}

	@Test
	public void vcrPlaysPausesAndMovesByImageAndEvent() {
		EboBox l_Box = m_Boxes.get(0);
		Display l_Display = openDisplay("Parking");
		l_Display.findViewById(R.id.display_vcr_tab).performClick();
		// The event matrix has to arrive before the VCR buttons are tapped.
		App.runUntil("the event matrix", () -> l_Box.getLastEventMatrix() != null, 10000);
		tapVCR(l_Display, 6);
		awaitMode(l_Box, 3);
		tapVCR(l_Display, 0);
		awaitMode(l_Box, 4);
		tapVCR(l_Display, 2);
		awaitMode(l_Box, 2);
		tapVCR(l_Display, 4);
		awaitMode(l_Box, 1);
		// The middle button pauses what the last button started, then plays.
		tapVCR(l_Display, 3);
		// The date where playback starts, so that progress can be measured from it.
		long l_From = l_Box.getLastImageRequest(2).date();
		tapVCR(l_Display, 3);
		// Playing means mode 5 requests whose date moved more than one second past the pause
		// point.
		App.runUntil("images played", () -> l_Box.getLastImageRequest(2).mode() == 5 && l_Box.getLastImageRequest(2).date() > l_From + 1000, 10000);
		tapVCR(l_Display, 3);
		// After the pause, the last request must stay equal to this one for 1.5 s.
		EboBox.ImageRequest l_Paused = l_Box.getLastImageRequest(2);
		App.run(1500);
		assertEquals(l_Paused, l_Box.getLastImageRequest(2));
	}

	@Test
	public void vcrViewOpenedAgainSendsItsWholeEventMatrix() {
		EboBox l_Box = m_Boxes.get(0);
		CameraList l_CameraList = (CameraList) connect(false);
		Display l_Display = openDisplay(l_CameraList, "Entrance");
		l_Display.findViewById(R.id.display_vcr_tab).performClick();
		App.runUntil("the event matrix", () -> l_Box.getLastEventMatrix() != null, 10000);
		// Pinching in VCR mode zooms the view, so its matrix now holds false entries.
		pinch(l_Display);
		App.runUntil("the zoomed view's event matrix", () -> Arrays.toString(l_Box.getLastEventMatrix()).contains("false"), 10000);
		l_Display.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		App.back();
		// Opened again in VCR mode, the view starts unzoomed.
		openDisplay(l_CameraList, "Entrance");
		// Without any false entry, the matrix sent is the whole one of the unzoomed view.
		App.runUntil("the whole event matrix", () -> !Arrays.toString(l_Box.getLastEventMatrix()).contains("false"), 10000);
	}

	@Test
	public void photoIsSavedToTheGallery() {
		Display l_Display = openDisplay("Entrance");
		// Taken before the menu item so that the saved photo lands in this stream.
		java.io.ByteArrayOutputStream l_Gallery = App.gallery();
		shadowOf(l_Display).clickMenuItem(Display.ADD_PHOTO);
		App.runUntil("an image in the gallery", () -> l_Gallery.size() > 0, 10000);
		// JPEG data starts with the bytes FF D8, so the second byte must be 0xD8.
		assertEquals((byte) 0xD8, l_Gallery.toByteArray()[1]);
		// The box must also hold the snapshot under this name.
		assertNotNull(m_Boxes.get(0).getSnapshot("snapshot-1-1.jpg"));
		App.run(200);
		// No dialog since the device list's "connecting" one (no "photo not shot").
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void photoOfACameraThatRecordsNothingIsNotShot() throws Exception {
		m_Boxes.get(0).stop();
		m_Boxes.clear();
		// A single camera built with different settings from the default ones.
		box(30001, "demo", List.of(new EboBox.Camera(1, "Porch", 9, false)));
		Display l_Display = openDisplay("Porch");
		App.gallery();
		shadowOf(l_Display).clickMenuItem(Display.ADD_PHOTO);
		// Waits for a showing dialog that is not the connection progress dialog.
		App.runUntil("the photo-not-shot dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		// That dialog's message must be the photo-not-shot text.
		assertEquals(l_Display.getString(R.string.photo_not_shot), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Taps the demo row against the box as it stands, and gives the title of the dialog that the failure shows. */
	private static String failure() {
		DeviceList l_DeviceList = App.startToDeviceList();
		// Row 1 is the row every test of this class connects through.
		App.click(l_DeviceList, 1);
		App.runUntil("a failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);
		AlertDialog l_Dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissed so that the next call can wait for a fresh dialog.
		l_Dialog.dismiss();
		// A failed connection must not start any screen.
		assertNull(shadowOf(l_DeviceList).peekNextStartedActivity());
		return shadowOf(l_Dialog).getTitle().toString();
	}

	@Test
	public void failedConnectionsShowTheirDialogs() throws Exception {
		android.content.Context l_Context = org.robolectric.RuntimeEnvironment.getApplication();
		m_Boxes.get(0).stop();
		m_Boxes.clear();
		// A box with another password makes the default password fail.
		box(30001, "other", EboBox.defaultCameras());
		assertEquals(l_Context.getString(R.string.access_denied), failure());
		m_Boxes.get(0).stop();
		// A box whose one camera has 0 in place of 15 must report no camera.
		box(30001, "demo", List.of(new EboBox.Camera(1, "Dark", 0, false)));
		assertEquals(l_Context.getString(R.string.no_camera), failure());
		// Index 1, because the list was not cleared after the previous stop; once stopped, nothing
		// listens on the port.
		m_Boxes.get(1).stop();
		assertEquals(l_Context.getString(R.string.server_unreachable), failure());
	}
}
