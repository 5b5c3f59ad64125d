/*
 * Drives the app's push features end to end under Robolectric, against a local NotifyService and
 * MediaHost that each test starts before it runs and stops after the app. The account screen is
 * reached from Settings, and the tests register and delete a phone number with it. Pushes are
 * handed straight to ApplicationFirebaseMessagingService, and the notification it posts is tapped
 * to open NotificationDisplay. The tests then check the display, the per-server NotificationList
 * and the media downloaded from the host. Most helpers click, then run the main looper with
 * App.run or App.runUntil until a dialog or a label change shows the result.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fr.norroto.library.firebase.ApplicationFirebaseMessagingService;
import stubs.MediaHost;
import stubs.NotifyService;

/** Push notifications: the account's registration, receiving, the list and the display, against the stand-in services. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The number used by the account tests; the service's getPendingCode and getRegisteredToken
	 * are looked up by it.
	 */
	private static final String NUMBER = "+33612345678";
	private NotifyService m_Notify;
	private MediaHost m_Media;

	@Before
	public void startStandIns() throws Exception {
		m_Notify = new NotifyService("127.0.0.3", 443, null, null);
		m_Notify.start();
		// Port 0 here, so the tests never write the media host's port and take its URLs from
		// getBaseUrl, addImageSet and addVideo.
		m_Media = new MediaHost("localhost", 0);
		m_Media.start();
	}

	@After
	public void stopStandIns() {
		App.stop();
		m_Notify.stop();
		m_Media.stop();
	}

	private static ApplicationFirebaseMessagingService service() {
		// Builds and creates a new service instance on each call; no instance is kept between
		// tokens or messages.
		return Robolectric.buildService(ApplicationFirebaseMessagingService.class).create().get();
	}

	/** With Play services installed and a token handed to the app, taps the settings' account row. */
	private static NotificationAccount account(Settings settings) {
		// Without this package the account row only shows the "feature not available" dialog, as
		// the first registration test checks before calling this helper.
		shadowOf(settings.getPackageManager()).addPackage("com.google.android.gms");
		// This token is the one the notify service later records for the registered number
		// ("token-1").
		service().onNewToken("token-1");
		App.click(settings, Settings.ADVANCED_ACCOUNT_ITEM_POS);
		return (NotificationAccount) App.next(settings);
	}

	private static CharSequence label(NotificationAccount account) {
		// The label shows the account's state (validation code, registered, not registered), and
		// tap() watches it to know an answer has come.
		return ((TextView) account.findViewById(R.id.notificationAccountLabelPhoneNumber)).getText();
	}

	/** Taps the positive button of the dialog shown last (its listener runs on the main looper). */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs 100 ms of main-looper time so the button's listener and what it posts have run
		// before the caller checks.
		App.run(100);
	}

	/** Types the text, taps the button (confirming when asked) and waits for the service's answer: a dialog or a new state. */
	private static void tap(NotificationAccount account, String text, int button, boolean confirm) {
		((EditText) account.findViewById(R.id.notificationAccountFieldPhoneNumber)).setText(text);
		// Read before the click, so that a new state can be told apart from the old text.
		String l_Label = label(account).toString();
		account.findViewById(button).performClick();
		// Taken after the click, so with confirm it is the confirmation dialog itself; only a
		// dialog shown later, or a new label, ends the wait.
		Dialog l_Before = ShadowDialog.getLatestDialog();
		if (confirm) {
			ok();
		}
		// Waits at most 10 000 ms for either an answer dialog (an error or "registered") or a new
		// label.
		App.runUntil("the service's answer", () -> ShadowDialog.getLatestDialog() != l_Before || !label(account).toString().equals(l_Label), 10000);
	}

	private static CharSequence message() {
		// The message of whatever dialog was shown last, so it must be read right after the tap
		// that produced it.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
	}

	@Test
	public void accountRegistersTheNumberWithItsSmsCodeThenDeletesIt() {
		Settings l_Settings = SettingsTest.openSettings();
		App.click(l_Settings, Settings.ADVANCED_ACCOUNT_ITEM_POS);
		assertEquals(l_Settings.getString(R.string.settings_alert_dialog_title_feature_not_available),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		NotificationAccount l_Account = account(l_Settings);
		tap(l_Account, NUMBER, R.id.notificationAccountButtonValidate, true);
		assertEquals(l_Account.getString(R.string.notification_account_title_validation_code), label(l_Account));
		// The code comes from the service's pending code for the number, and sending it asks for
		// no confirmation.
		tap(l_Account, m_Notify.getPendingCode(NUMBER), R.id.notificationAccountButtonValidate, false);
		assertEquals(l_Account.getString(R.string.notification_account_alert_dialog_body_registered), message());
		assertEquals("token-1", m_Notify.getRegisteredToken(NUMBER));
		// Closes the "registered" dialog; opening the screen again must then show the registered
		// state.
		ok();
		l_Account = account(l_Settings);
		assertEquals(l_Account.getString(R.string.notification_account_title_registered), label(l_Account));
		// Deleting asks for confirmation, like sending the number.
		tap(l_Account, NUMBER, R.id.notificationAccountButtonDelete, true);
		assertEquals(l_Account.getString(R.string.notification_account_title_not_registered), label(l_Account));
		assertEquals(Set.of(), m_Notify.getRegisteredNumbers());
	}

	@Test
	public void accountShowsTheDialogsOfAnInvalidNumberAndOfAWrongCode() {
		NotificationAccount l_Account = account(SettingsTest.openSettings());
		tap(l_Account, "12", R.id.notificationAccountButtonValidate, true);
		assertEquals(l_Account.getString(R.string.notification_http_invalid_phone_number), message());
		tap(l_Account, NUMBER, R.id.notificationAccountButtonValidate, true);
		// A code that is not a number is not sent, and the app goes on.
		Throwable[] l_Crash = new Throwable[1];
		// Any uncaught exception from any thread is kept in l_Crash rather than ending the run;
		// the test asserts at the end that none came.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> l_Crash[0] = e);
		((EditText) l_Account.findViewById(R.id.notificationAccountFieldPhoneNumber)).setText("1a");
		l_Account.findViewById(R.id.notificationAccountButtonValidate).performClick();
		// There is no tap() here: a code that is not sent shows no dialog and changes no label, so
		// there is nothing to wait for, and 2000 ms are run instead.
		App.run(2000);
		// "1" is a number but not the pending code, which brings the wrong-code dialog.
		tap(l_Account, "1", R.id.notificationAccountButtonValidate, false);
		assertEquals(l_Account.getString(R.string.notification_http_wrong_validation_code), message());
		// The handler is reset before the assertion, so a failing assertion still leaves no
		// handler behind.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(l_Crash[0]);
	}

	/** Hands a push to the app's messaging service, then taps the system notification it posts. */
	private static NotificationDisplay push(String id, String server, String type, String url) throws Exception {
		return push(id, server, type, url, "alerts");
	}

	/** The same, the message naming the given channel (null: none); the notification is posted on a channel that exists. */
	private static NotificationDisplay push(String id, String server, String type, String url, String channel) throws Exception {
		// Both product fields get the server name, which the list later shows as group headers
		// (for example "A" and "B").
		Map<String, String> l_Data = new HashMap<>();
		l_Data.put("product_code", server);
		l_Data.put("product_code_name", server);
		l_Data.put("title", "Note " + id);
		// The id becomes the last seconds digit of the date, so a later single-digit id gives a
		// later time; the list then shows "Note 2" above "Note 1".
		l_Data.put("date", "2025-03-01T12:30:0" + id + "Z");
		l_Data.put("url", url);
		l_Data.put("name", "Entrance");
		l_Data.put("manifest", "");
		l_Data.put("type", type);
		l_Data.put("body", "Body " + id);
		// The notification part names the channel. A null channel (the third push of the grouping
		// test) must still end on an existing channel, as the check below requires.
		service().onMessageReceived(new RemoteMessage(id, l_Data, new RemoteMessage.Notification("Note " + id, "Body " + id, channel)));
		android.app.Application l_App = RuntimeEnvironment.getApplication();
		NotificationManager l_Manager = l_App.getSystemService(NotificationManager.class);
		// Looked up by tag = message id and id 0, so each push must post under its own id.
		android.app.Notification l_Notification = shadowOf(l_Manager).getNotification(id, 0);
		assertNotNull(l_Manager.getNotificationChannel(l_Notification.getChannelId()));
		// Sending the content intent stands for the tap; the activity it starts is taken from the
		// application's shadow and brought through setup.
		l_Notification.contentIntent.send();
		return Robolectric.buildActivity(NotificationDisplay.class, shadowOf(l_App).getNextStartedActivity()).setup().get();
	}

	private static Intent share(NotificationDisplay display) {
		// The share entry starts a chooser; the intent that is shared is the chooser's
		// EXTRA_INTENT.
		shadowOf(display).clickMenuItem(NotificationDisplay.SHARE_MEDIA);
		return shadowOf(display).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void pushPostsANotificationThatOpensStoresAndSharesTheText() throws Exception {
		NotificationDisplay l_Display = push("1", "BOX-1", "text", "");
		assertEquals("Body 1", ((TextView) l_Display.findViewById(R.id.textView)).getText().toString());
		assertTrue(share(l_Display).getStringExtra(Intent.EXTRA_TEXT).endsWith("Body 1"));
		// The device list shows its notification button once a notification has been stored.
		assertEquals(View.VISIBLE, App.startToDeviceList().findViewById(R.id.device_list_notification_button).getVisibility());
	}

	private static NotificationList notificationList() {
		DeviceList l_DeviceList = App.startToDeviceList();
		l_DeviceList.findViewById(R.id.device_list_notification_button).performClick();
		return (NotificationList) App.next(l_DeviceList);
	}

	/** The first text of each row: server names and notification titles. */
	private static List<String> rows(NotificationList list) {
		List<String> l_Rows = new ArrayList<>();
		for (String l_Row : App.rows(list.getListAdapter())) {
			// A row's texts are joined by " | ", and only the first is kept (split takes a regex,
			// hence the escaped bar).
			l_Rows.add(l_Row.split(" \\| ")[0]);
		}
		return l_Rows;
	}

	private static View child(NotificationList list, int position) {
		App.run(100);
		// Turns an adapter position into a child index, e.g. position 3 with first visible
		// position 1 is child 2. The 100 ms run before it lets the list lay out its children.
		return list.getListView().getChildAt(position - list.getListView().getFirstVisiblePosition());
	}

	/** Long-presses a row and picks the context menu's entry with that text; confirms when asked. */
	private static void contextMenu(NotificationList list, int position, int entry, boolean confirm) {
		list.getListView().showContextMenuForChild(child(list, position));
		// The context menu is found as the latest dialog, and its list holds the MenuItems.
		ListView l_Menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < l_Menu.getCount(); i++) {
			// Every entry with a matching title is clicked; if no title matches, nothing is
			// clicked.
			if (((MenuItem) l_Menu.getItemAtPosition(i)).getTitle().equals(list.getString(entry))) {
				shadowOf(l_Menu).performItemClick(i);
			}
		}
		if (confirm) {
			ok();
		}
	}

	@Test
	public void notificationListGroupsPerServerAndEditsTheGroups() throws Exception {
		push("1", "A", "text", "");
		push("2", "A", "text", "");
		push("3", "B", "text", "", null);
		NotificationList l_List = notificationList();
		// Servers are headers with their notifications below, newest first; A's group starts open
		// and B's closed, so Note 3 is hidden.
		assertEquals(Arrays.asList("A", "Note 2", "Note 1", "B"), rows(l_List));
		// Header arrows toggle a group: B opens and A closes, giving A, B, Note 3.
		child(l_List, 3).findViewById(R.id.list_header_complex_arrow).performClick();
		child(l_List, 0).findViewById(R.id.list_header_complex_arrow).performClick();
		assertEquals(Arrays.asList("A", "B", "Note 3"), rows(l_List));
		// "Up" on B moves its group above A. The order survives reopening the list, so it is
		// stored.
		contextMenu(l_List, 1, R.string.context_menu_up, false);
		assertEquals(Arrays.asList("B", "Note 3", "A"), rows(l_List));
		l_List = notificationList();
		assertEquals(Arrays.asList("B", "Note 3", "A"), rows(l_List));
		// "Down" moves B back below A, then A's arrow (row 0) opens A again while B stays open.
		contextMenu(l_List, 0, R.string.context_menu_down, false);
		child(l_List, 0).findViewById(R.id.list_header_complex_arrow).performClick();
		assertEquals(Arrays.asList("A", "Note 2", "Note 1", "B", "Note 3"), rows(l_List));
		// Deleting a notification row (Note 1) needs no confirmation. The next delete, on B's
		// header now at row 2, asks for one and removes B with Note 3.
		contextMenu(l_List, 2, R.string.context_menu_delete, false);
		contextMenu(l_List, 2, R.string.context_menu_delete, true);
		assertEquals(Arrays.asList("A", "Note 2"), rows(l_List));
		// Delete-all asks for confirmation; afterwards the list is empty and so is the database's
		// notification table.
		shadowOf(l_List).clickMenuItem(NotificationList.DELETE_ALL_NOTIFICATION);
		ok();
		assertEquals(Arrays.asList(), rows(l_List));
		assertTrue(((Application) l_List.getApplication()).getM_DbModel().notificationIsEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageNotificationShowsTheHostsImagesAsPagesAndSharesTheFile() throws Exception {
		// Three images; the returned manifest URL is what the push carries as its url.
		String l_Manifest = m_Media.addImageSet("Garden", 3);
		NotificationDisplay l_Display = push("1", "BOX-1", "image", l_Manifest);
		App.runUntil("the pages", () -> l_Display.findViewById(R.id.viewPagerMain) != null, 10000);
		ViewPager l_Pager = l_Display.findViewById(R.id.viewPagerMain);
		// One page per image of the set.
		assertEquals(3, l_Pager.getAdapter().getCount());
		// The first page shows the image that it downloaded and stored (640 pixels wide).
		App.runUntil("the first page's image", () -> l_Pager.getChildCount() > 0
				&& ((SubsamplingScaleImageView) l_Pager.getChildAt(0).findViewById(R.id.imageViewMain)).getSWidth() == 640, 10000);
		// Drawn (with real graphics, as a person sees it), the page loads that image's bitmap.
		SubsamplingScaleImageView l_Page = l_Pager.getChildAt(0).findViewById(R.id.imageViewMain);
		Canvas l_Canvas = new Canvas(Bitmap.createBitmap(l_Page.getWidth(), l_Page.getHeight(), Bitmap.Config.ARGB_8888));
		// Each check draws the page again; the wait ends when the view reports its image loaded.
		App.runUntil("the first page's bitmap", () -> {
			l_Page.draw(l_Canvas);
			return l_Page.isImageLoaded();
		}, 10000);
		Uri l_Stream = share(l_Display).getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared file is the first page's image, stored under the notification's id (1).
		assertEquals("/notifications/media/1/image1.jpg", l_Stream.getPath());
		NotificationList l_List = notificationList();
		// Row 1 is the notification below the BOX-1 header.
		ImageView l_Thumbnail = child(l_List, 1).findViewById(R.id.list_notification_thumbnail);
		// Both the host's thumbnail request and the image view's drawable must be seen before
		// going on.
		App.runUntil("the thumbnail", () -> m_Media.getRequestCount("/media/1/thumbnail.jpg") > 0 && l_Thumbnail.getDrawable() != null, 10000);
		// That row, recycled for a notification whose thumbnail is not stored, shows none.
		push("2", "BOX-1", "video", m_Media.getBaseUrl() + "/none");
		l_List = notificationList();
		// The rows are now BOX-1, Note 2, Note 1. Child 2 is the image row with its thumbnail;
		// rebinding row 1 (the video) into that view must clear the thumbnail.
		View l_Row = l_List.getListAdapter().getView(1, child(l_List, 2), l_List.getListView());
		assertNull(((ImageView) l_Row.findViewById(R.id.list_notification_thumbnail)).getDrawable());
	}

	@Test
	public void videoNotificationGivesTheDownloadedVideoToTheVideoView() throws Exception {
		NotificationDisplay l_Display = push("1", "BOX-1", "video", m_Media.addVideo("Door"));
		App.runUntil("the video", () -> l_Display.findViewById(R.id.videoView) != null, 10000);
		String l_Video = shadowOf((VideoView) l_Display.findViewById(R.id.videoView)).getVideoURIString();
		// The VideoView gets a local file path, and the file there holds the host's 4096 bytes.
		assertEquals(4096, new File(l_Video).length());
	}
}
