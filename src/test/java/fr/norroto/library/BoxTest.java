package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.norroto.library.device.Camera;
import stubs.EboBox;

/** The jobs of a connected eBo box, from the device list's demo row, against the stand-in box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BoxTest {
	private final List<EboBox> m_Boxes = new ArrayList<>();

	private EboBox box(int port, String password, List<EboBox.Camera> cameras) throws Exception {
		EboBox l_Box = new EboBox(port, "demo", password, cameras, EboBox.defaultIOs());
		l_Box.start();
		m_Boxes.add(l_Box);
		return l_Box;
	}

	@Before
	public void startDemoBox() throws Exception {
		box(30001, "demo", EboBox.defaultCameras());
	}

	@After
	public void stopBoxes() {
		for (EboBox l_Box : m_Boxes) {
			l_Box.stop();
		}
	}

	/** Taps the demo row with the multiview setting given and opens the screen that the connection leads to. */
	private static Activity connect(boolean multiview) {
		DeviceList l_DeviceList = App.startToDeviceList();
		((Application) l_DeviceList.getApplication()).setM_SettingMultiview(multiview);
		App.click(l_DeviceList, 1);
		assertNotNull(ShadowDialog.getLatestDialog());
		return App.waitForNext(l_DeviceList, 20000);
	}

	private static View row(ListView list, String text) {
		App.run(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.rows(list.getAdapter()).get(list.getFirstVisiblePosition() + i).startsWith(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static Display openDisplay(String camera) {
		CameraList l_CameraList = (CameraList) connect(false);
		List<String> l_Rows = App.rows(l_CameraList.getListAdapter());
		App.click(l_CameraList, l_Rows.indexOf(camera));
		Display l_Display = (Display) App.next(l_CameraList);
		App.runUntil("a first image", () -> l_Display.getApplicationContext() != null
				&& ((Application) l_Display.getApplication()).getM_p_Camera().getM_ImageBitmap() != null, 20000);
		return l_Display;
	}

	private static Camera camera(Activity activity) {
		return ((Application) activity.getApplication()).getM_p_Camera();
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void slide(Activity display, float x1, float y1, float x2, float y2) {
		View l_View = display.getWindow().getDecorView();
		MotionEvent l_Down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0);
		display.onTouchEvent(l_Down);
		for (int i = 1; i <= 5; i++) {
			display.onTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		display.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Two fingers spread apart from the centre of the screen. */
	private static void pinch(Activity display) {
		MotionEvent.PointerProperties[] l_Properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		l_Properties[0].id = 0;
		l_Properties[1].id = 1;
		float[][] l_Steps = {{150, 200}, {100, 250}, {50, 300}};
		MotionEvent.PointerCoords[] l_Coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		l_Coords[0].x = 180;
		l_Coords[1].x = 180;
		l_Coords[0].y = l_Steps[0][0];
		l_Coords[1].y = l_Steps[0][1];
		display.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		display.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		for (float[] l_Step : l_Steps) {
			l_Coords[0].y = l_Step[0];
			l_Coords[1].y = l_Step[1];
			display.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 2, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		display.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
		display.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 1, l_Properties, l_Coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void cameraListShowsTheCamerasAndIOValuesOfTheBox() {
		CameraList l_CameraList = (CameraList) connect(false);
		App.runUntil("the IO values", () -> App.rows(l_CameraList.getListAdapter()).contains("Temperature | 21.5"), 10000);
		assertEquals(Arrays.asList("Cameras", "Entrance", "Parking", "Garage", "Inputs and outputs", "Light", "Temperature | 21.5"),
				App.rows(l_CameraList.getListAdapter()));
		m_Boxes.get(0).setIoValue(2, 19);
		App.runUntil("the new IO value", () -> App.rows(l_CameraList.getListAdapter()).contains("Temperature | 19"), 10000);
	}

	@Test
	public void switchInTheCameraListSetsTheBoxOutput() {
		CameraList l_CameraList = (CameraList) connect(false);
		Switch l_Switch = row(l_CameraList.getListView(), "Light").findViewById(R.id.list_switch_switch);
		l_Switch.performClick();
		App.runUntil("the box's output to be set", () -> m_Boxes.get(0).getIoValue(1) == 1, 10000);
	}

	private static List<EboBox.Camera> cameras(String prefix, int count) {
		List<EboBox.Camera> l_Cameras = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			l_Cameras.add(new EboBox.Camera(i, prefix + " " + i, 15, false));
		}
		return l_Cameras;
	}

	/** The thumbnails of the multiview's current page that show an image. */
	private static int shownThumbnails(Multiview multiview) {
		HorizontalScrollView l_Scroll = multiview.findViewById(R.id.multiview_horizontal_scroll);
		int l_Page = ((PageControlView) multiview.findViewById(R.id.multiview_page_control)).getM_CurrentPage() + 1;
		ThumbnailPage l_ThumbnailPage = (ThumbnailPage) ((android.view.ViewGroup) multiview.findViewById(R.id.multiview_content_scroll)).getChildAt(l_Page);
		int l_Shown = 0;
		for (android.widget.FrameLayout l_Thumbnail : l_ThumbnailPage.getM_ThumbnailArray()) {
			if (((android.widget.ImageView) l_Thumbnail.findViewById(R.id.thumbnail_image)).getDrawable() != null) {
				l_Shown++;
			}
		}
		return l_Shown;
	}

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
		App.runUntil("the three thumbnails", () -> shownThumbnails(l_Multiview) == 3, 20000);
		assertEquals(1, ((PageControlView) l_Multiview.findViewById(R.id.multiview_page_control)).getM_NumberOfPages());
	}

	@Test
	public void multiviewPagesThenSwipesToTheNextServer() throws Exception {
		m_Boxes.get(0).stop();
		m_Boxes.clear();
		EboBox l_First = box(30001, "demo", cameras("Hall", 8));
		EboBox l_Second = box(30002, "demo", cameras("Yard", 2));
		DeviceList l_DeviceList = App.startToDeviceList();
		((Application) l_DeviceList.getApplication()).getM_DbModel().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0,
				"second", "127.0.0.1", "30002", "", "", "demo", "demo", 0, null);
		App.click(l_DeviceList, 1);
		Multiview l_Multiview = (Multiview) App.waitForNext(l_DeviceList, 20000);
		App.runUntil("the first page", () -> shownThumbnails(l_Multiview) == 6, 20000);
		assertEquals(2, ((PageControlView) l_Multiview.findViewById(R.id.multiview_page_control)).getM_NumberOfPages());
		swipeLeft(l_Multiview);
		App.runUntil("cameras 7 and 8", () -> l_First.getLastImageRequest(8) != null && shownThumbnails(l_Multiview) == 2, 20000);
		swipeLeft(l_Multiview);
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
		assertEquals("Parking", camera(l_Display).getM_Name());
		App.runUntil("its live images", () -> m_Boxes.get(0).getLastImageRequest(2).realTime(), 20000);
	}

	@Test
	public void cameraOfTheListShowsLiveImages() {
		Display l_Display = openDisplay("Entrance");
		Bitmap l_First = camera(l_Display).getM_ImageBitmap();
		App.runUntil("a newer image", () -> camera(l_Display).getM_ImageBitmap() != l_First, 10000);
		assertTrue(m_Boxes.get(0).getLastImageRequest(1).realTime());
	}

	@Test
	public void slideAndPinchZoomDigitallyOnAFixedCamera() {
		Display l_Display = openDisplay("Entrance");
		pinch(l_Display);
		App.runUntil("a zoomed image", () -> m_Boxes.get(0).getLastImageRequest(1).zoom() > 1, 10000);
		int l_CenterX = m_Boxes.get(0).getLastImageRequest(1).centerX();
		slide(l_Display, 100, 300, 250, 300);
		App.runUntil("a moved image", () -> m_Boxes.get(0).getLastImageRequest(1).centerX() != l_CenterX, 10000);
		assertTrue(m_Boxes.get(0).getPilotingCommands().isEmpty());
	}

	@Test
	public void slideAndPinchPilotAPtzCamera() {
		Display l_Display = openDisplay("Parking");
		slide(l_Display, 100, 300, 250, 300);
		App.runUntil("a PTZ slide", () -> !m_Boxes.get(0).getPilotingCommands().isEmpty(), 10000);
		pinch(l_Display);
		App.runUntil("a PTZ zoom", () -> m_Boxes.get(0).getPilotingCommands().stream().anyMatch(p -> p.mode() == 1), 10000);
		assertEquals(0, m_Boxes.get(0).getPilotingCommands().get(0).mode());
	}

	@Test
	public void rotationAsksForImagesOfTheTurnedSize() {
		Display l_Display = openDisplay("Entrance");
		EboBox.ImageRequest l_Before = m_Boxes.get(0).getLastImageRequest(1);
		Configuration l_Landscape = new Configuration(l_Display.getResources().getConfiguration());
		l_Landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		l_Display.onConfigurationChanged(l_Landscape);
		App.runUntil("images of the turned size", () -> m_Boxes.get(0).getLastImageRequest(1).width() == l_Before.height(), 10000);
		assertEquals(l_Before.width(), m_Boxes.get(0).getLastImageRequest(1).height());
	}
}
