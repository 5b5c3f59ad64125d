package fr.norroto.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Drives the app as a person would under Robolectric: from the launcher to the screen it opens. */
public final class App {
	private App() {
	}

	/** Starts the launcher activity that the manifest names, lets its timer run and opens the screen it starts. */
	public static DeviceList startToDeviceList() {
		android.content.Context l_Context = RuntimeEnvironment.getApplication();
		Intent l_Launch = l_Context.getPackageManager().getLaunchIntentForPackage(l_Context.getPackageName());
		// Screens left by an earlier start in this test are closed first, so the stack begins
		// empty.
		closeAll();
		Activity l_Splash = open(Splash.class, l_Launch);
		// Three seconds of main-looper time let the splash timer fire and start DeviceList.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		return (DeviceList) next(l_Splash);
	}

	/** The screens opened, the top one last: each one pauses the one below it. */
	private static final List<ActivityController<? extends Activity>> s_Screens = new ArrayList<>();

	private static Activity open(Class<? extends Activity> screen, Intent intent) {
		if (!s_Screens.isEmpty()) {
			// The top screen pauses before the new one is set up, as Android pauses the screen
			// being left.
			s_Screens.get(s_Screens.size() - 1).pause();
		}
		ActivityController<? extends Activity> l_Controller = Robolectric.buildActivity(screen, intent).setup();
		s_Screens.add(l_Controller);
		return l_Controller.get();
	}

	/** Closes the top screen, as its finish() or the back key does, and resumes the one below. */
	public static void back() {
		// Needs at least two screens, since the one below is resumed.
		s_Screens.remove(s_Screens.size() - 1).pause().stop().destroy();
		s_Screens.get(s_Screens.size() - 1).resume();
	}

	/** Whether home() has paused and stopped the top screen. */
	private static boolean s_Background;

	/** Sends the app to the background, as the home key does: the top screen pauses and stops. */
	public static void home() {
		s_Screens.get(s_Screens.size() - 1).pause().stop();
		// Recorded so that closeAll does not pause and stop this screen a second time.
		s_Background = true;
	}

	/** Ends the run of a test: its screens close and the app lets its device go. */
	public static void stop() {
		// Closing the screens first lets their onPause calls lower the focus counter before kill
		// removes the pending focus check.
		closeAll();
		((Application) RuntimeEnvironment.getApplication()).kill();
	}

	/** The application of the test that opened s_Screens: each test has its own. */
	private static android.app.Application s_Application;

	/** Closes the screens of an earlier start of this test, the top one first. */
	private static void closeAll() {
		// A new test has a new application; the screens of the old one are then dropped without
		// lifecycle calls.
		if (s_Application == RuntimeEnvironment.getApplication()) {
			for (int i = s_Screens.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> l_Screen = s_Screens.get(i);
				// Screens below the top were already paused by the one above.
				if (i < s_Screens.size() - 1) {
					// Paused by the screen above it.
					l_Screen.stop();
				} else if (!s_Background) {
					l_Screen.pause().stop();
				}
				l_Screen.destroy();
			}
		}
		s_Screens.clear();
		s_Background = false;
		s_Application = RuntimeEnvironment.getApplication();
	}

	/** Opens, as Android would, the activity that the given one started last, pausing the given one. */
	public static Activity next(Activity from) {
		// getNextStartedActivity consumes the intent, so each started activity is opened once.
		Intent l_Intent = shadowOf(from).getNextStartedActivity();
		if (l_Intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> l_Class = (Class<? extends Activity>) Class.forName(l_Intent.getComponent().getClassName());
			return open(l_Class, l_Intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper for the given time, so handlers, the display loop and the device threads move on. */
	public static void run(long millis) {
		long l_End = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < l_End) {
			// Both looper time and real time move on: the looper runs posted handlers, and the
			// sleep lets device threads work.
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void runUntil(String what, java.util.function.BooleanSupplier condition, long millis) {
		long l_End = System.currentTimeMillis() + millis;
		// The condition is checked before each step, so one that already holds returns at once
		// without running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > l_End) {
				throw new AssertionError("timed out waiting for " + what);
			}
			run(20);
		}
	}

	/** Waits for the activity to start another one, and opens it. */
	public static Activity waitForNext(Activity from, long millis) {
		// Peeking leaves the intent in place for next() to take.
		runUntil(from.getClass().getSimpleName() + " to start an activity", () -> shadowOf(from).peekNextStartedActivity() != null, millis);
		return next(from);
	}

	/** Taps a row of a list as a person would. */
	public static void click(android.app.ListActivity activity, int position) {
		shadowOf(activity.getListView()).performItemClick(position);
	}

	/** The texts of each row of a list, header rows included, as the list's adapter shows them. */
	public static List<String> rows(ListAdapter adapter) {
		List<String> l_Rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			l_Rows.add(texts(adapter.getView(i, null, null)));
		}
		return l_Rows;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder l_Texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String l_Text = texts(((ViewGroup) view).getChildAt(i));
				if (!l_Text.isEmpty()) {
					l_Texts.append(l_Texts.length() > 0 ? " | " : "").append(l_Text);
				}
			}
		}
		return l_Texts.toString();
	}

	/**
	 * Grants the photo permission and gives what the app writes as the gallery's first image:
	 * Robolectric's content resolver has no media store to write it to.
	 */
	public static ByteArrayOutputStream gallery() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ByteArrayOutputStream l_Gallery = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), l_Gallery);
		return l_Gallery;
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View l_Root = activity.getWindow().getDecorView();
		// The window must already be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap l_Bitmap = Bitmap.createBitmap(l_Root.getWidth(), l_Root.getHeight(), Bitmap.Config.ARGB_8888);
		l_Root.draw(new Canvas(l_Bitmap));
		// The file is written under "target", relative to the working directory, which must
		// already exist.
		File l_File = new File("target", name + ".png");
		try (FileOutputStream l_Out = new FileOutputStream(l_File)) {
			l_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, l_Out);
		}
		return l_File;
	}
}
