/*
 * Full-screen activity that shows one notification: plain text in a scrolling view, a video played
 * from a locally stored file, or a swipeable pager of images. The notification arrives either
 * serialized in the intent extras or as raw message fields. In the raw case, its server row is
 * found or created and the notification is inserted into the database first. For media types, a
 * background thread fetches the manifest when needed; the main thread then picks the layout from
 * the manifest type, and a video is downloaded on a further thread before playback. The options
 * menu shares the body text or the shown media file, and a "finish" broadcast closes the activity.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import fr.norroto.library.utils.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDisplay extends Activity {
	private Notification m_Notification;
	/**
	 * Extras key under which callers pass a serialized Notification.
	 */
	public final static String NOTIFICATION = "notification";
	final String TAG = "NotificationDisplay";
	/**
	 * Menu item id of the share action, handled in onMenuItemSelected.
	 */
	public static final int SHARE_MEDIA = Menu.FIRST;
	private Application m_p_Application;
	private DatabaseAdapter m_DbHelper;
	private BroadcastReceiver m_FinishReceiver;
	/**
	 * The activity itself, kept so the nested runnables can build the MediaController.
	 */
	private Context m_Context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_Context = this;
		m_p_Application = ((Application)this.getApplication());
		m_DbHelper = m_p_Application.getM_DbModel();

		// Initial layout; the text, video or pager layout replaces it once the content is known.
		setContentView(R.layout.notification);

		if (getIntent() != null) {
			Bundle extras = getIntent().getExtras();

			if (extras != null) {
				Notification notification = (Notification)extras.getSerializable(NOTIFICATION);
				if (notification != null) {
					m_Notification = notification;
				} else {
					// Raw message fields: the server is looked up by product_code. An existing row
					// gets its name replaced when product_code_name differs; otherwise a new
					// server row is created. Either way its id links the new notification row.
					long server_id;
					Cursor cursor = m_DbHelper.readServer(extras.getString("product_code"));
					if (cursor.moveToFirst()) {
						server_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
						if (! name.equals(extras.getString("product_code_name"))) {
							m_DbHelper.setNameServer(server_id, extras.getString("product_code_name"));
						}
					} else {
						server_id = m_DbHelper.createServer(extras.getString("product_code"), extras.getString("product_code_name"));
					}
					cursor.close();
					// The same fields build the database row and the in-memory Notification, which
					// carries the id returned by the insert so later manifest updates reach this
					// row.
					long notification_id = m_DbHelper.createNotification(server_id, extras.getString("google.message_id"), extras.getString("title"), extras.getString("date"), extras.getString("url"),
							extras.getString("name"), extras.getString("manifest"), extras.getString("type"), extras.getString("body"));
					m_Notification = new Notification(notification_id, server_id, extras.getString("google.message_id"), extras.getString("title"), extras.getString("date"), extras.getString("url"),
							extras.getString("name"), extras.getString("manifest"), extras.getString("type"), extras.getString("body"));
				}
			}
		}

		// Text notifications are rendered at once; any other type goes through the manifest step
		// below.
		if (m_Notification.getType().equals("text")) {
			setContentView(R.layout.notification_display_text);
			TextView textView = findViewById(R.id.textView);
			textView.setMovementMethod(new ScrollingMovementMethod());
			textView.setText(m_Notification.getBody());
		} else {
			Executors.newSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// Status shared with the nested runnables: 200 continues, -1 is an I/O error,
					// -2 an empty body, failed save or unparsable media entry.
					int[] responseCode = new int[1];
					// Fetches the manifest only when none is stored, joining its lines and saving
					// it on the notification and in the database.
					if (m_Notification.getManifest() == null || m_Notification.getManifest().equals("")) {
						HttpURLConnection connection = null;
						try {
							URL url = new URL(m_Notification.getUrl());
							connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod("GET");

							responseCode[0] = connection.getResponseCode();
							if (responseCode[0] == HttpURLConnection.HTTP_OK) {
								InputStream stream = connection.getInputStream();
								StringBuffer buffer = new StringBuffer();
								if (stream != null) {
									BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
									String line;
									while ((line = reader.readLine()) != null) {
										buffer.append(line);
									}
									if (buffer.length() > 0) {
										m_Notification.setManifest(buffer.toString());
										m_DbHelper.updateNotification(m_Notification.getId(), m_Notification.getManifest());
									} else {
										responseCode[0] = -2;
									}
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							responseCode[0] = -1;
						} finally {
							if (connection != null) {
								connection.disconnect();
							}
						}
					} else {
						responseCode[0] = HttpURLConnection.HTTP_OK;
					}

					// On the main thread, a failed fetch or a manifest without medias shows the
					// failure dialog. Otherwise the manifest type picks the display, and a null or
					// other type leaves the initial layout.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							if (responseCode[0] != HttpURLConnection.HTTP_OK || m_Notification.getManifest("medias") == null) {
								alertFileNotLoad();
							} else {
								String type = (String) m_Notification.getManifest("type");
								JSONArray medias = (JSONArray) m_Notification.getManifest("medias");
								if (type != null) {
									if (type.equals("video")) {
										// Video: the first media entry is downloaded off the main
										// thread unless already stored. When it is already stored,
										// the status stays 200 from the manifest step and playback
										// starts directly.
										Executors.newSingleThreadExecutor().execute(new Runnable() {
											@Override
											public void run() {
												URL[] url = new URL[1];
												try {
													JSONObject object = medias.getJSONObject(0);
													url[0] = new URL(object.getString("url"));
													if (!Notification.dataExistsForURL(getApplicationContext(), url[0])) {
														HttpURLConnection connection = (HttpURLConnection) url[0].openConnection();
														connection.setRequestMethod("GET");

														responseCode[0] = connection.getResponseCode();
														if (responseCode[0] == HttpURLConnection.HTTP_OK) {
															InputStream stream = new BufferedInputStream(connection.getInputStream());
															boolean saved = Notification.saveDataForURL(getApplicationContext(), stream, url[0]);
															if (!saved) {
																responseCode[0] = -2;
															}
														}
														connection.disconnect();
													}
												} catch (MalformedURLException e) {
													e.printStackTrace();
													responseCode[0] = -2;
												} catch (JSONException e) {
													e.printStackTrace();
													responseCode[0] = -2;
												} catch (ProtocolException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
													responseCode[0] = -1;
												}
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													public void run() {
														if (responseCode[0] != HttpURLConnection.HTTP_OK) {
															alertFileNotLoad();
														} else {
															// Swaps in the video layout and plays the stored
															// file with standard playback controls.
															setContentView(R.layout.notification_display_video);

															VideoView videoView = findViewById(R.id.videoView);

															MediaController mediaController = new MediaController(m_Context);
															mediaController.setAnchorView(videoView);

															Uri uri = Uri.parse(Notification.storePathForURL(getApplicationContext(), url[0]));
															videoView.setMediaController(mediaController);
															videoView.setVideoURI(uri); 
															videoView.requestFocus();
															videoView.start();
														}
													} // Not in main thread anymore, execute on main thread
												});
											}
										});
									} else if (type.equals("image")) {
										new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												// Collects each media URL in order; an entry that
												// fails to parse leaves a null at its index.
												String[] listOfURLs = new String[medias.length()];
												for (int i = 0; i < medias.length(); i++) {
													try {
														JSONObject object = medias.getJSONObject(i);
														listOfURLs[i] = object.getString("url");
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}

												setContentView(R.layout.notification_pager);
												final ViewPager viewPager = findViewById(R.id.viewPagerMain);
												NotificationPagerAdapter viewpagerAdapter = new NotificationPagerAdapter(getApplicationContext(), listOfURLs);
												// Keeps the activity title on the date of the image
												// currently in view.
												viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
													@Override
													public void onPageSelected(int position) {
														super.onPageSelected(position);
														setTitle(titleForMediaIndex(viewPager.getCurrentItem()));
													}
												});
												viewPager.setAdapter(viewpagerAdapter);
											} // Not in main thread anymore, execute on main thread
										});
									}
								}
							}
						} // Not in main thread anymore, execute on main thread
					});
				}
			});
		}

		// Hides the status bar for the whole activity.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		m_p_Application = ((Application)this.getApplication());
		m_DbHelper = m_p_Application.getM_DbModel();

		fillData();
		// The first title uses the first media entry's date when a manifest is already stored,
		// otherwise the notification's own date.
		setTitle(titleForMediaIndex(0));

		// Lets other parts of the app close this screen by broadcasting the "finish" action.
		m_FinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		// From Android 14 a runtime receiver has to state whether it is exported; not exported
		// limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		}
	}

	@Override
	protected void onResume() {
		// Paired with decCounterFocus in onPause, so the application's counter rises and falls
		// once per visible period.
		m_p_Application.incCounterFocus();
		super.onResume();
	}

	@Override
	protected void onPause() {
		m_p_Application.decCounterFocus();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; the receiver must not outlive the activity.
		unregisterReceiver(m_FinishReceiver);
		m_FinishReceiver = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, SHARE_MEDIA, 1, R.string.general_share);

		return true;
	}

	/**
	 * Shares the notification: text types send the title and body as plain text; media types send
	 * the stored file through a content URI.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()){
		case SHARE_MEDIA:
			if (m_Notification.getType().equals("text")) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, m_Notification.getTitle());
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getTitle() + "\n\n" + m_Notification.getBody());
				sharingIntent.setType("text/plain");
				Intent shareIntent = Intent.createChooser(sharingIntent, "Share Via");
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				startActivity(shareIntent);
			} else {
				String type = (String) m_Notification.getManifest("type");
				JSONArray medias = (JSONArray) m_Notification.getManifest("medias");
				if (type != null) {
					try {
						// Which media to share: entry 0 for video, the pager's current page for
						// images. Any other type, or a pager not yet shown, returns without
						// sharing.
						int index = 0;
						if (type.equals("video")) {
						} else if (type.equals("image")) {
							ViewPager viewPager = findViewById(R.id.viewPagerMain);
							if (viewPager == null) {
								return false;
							}
							index = viewPager.getCurrentItem();
						} else {
							return false;
						}
						URL url = new URL((String) medias.getJSONObject(index).get("url"));
						// Only a file already downloaded can be shared; otherwise the item does
						// nothing.
						if (Notification.dataExistsForURL(this, url)) {
							String path = Notification.storePathForURL(this, url);
							// The MIME type comes from the stored path's extension and is used as
							// the share intent's type.
							String extension = MimeTypeMap.getFileExtensionFromUrl(path);
							String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

							// Builds the shared file name: the manifest name with every character
							// other than letters, digits, dot and hyphen turned into "_", then the
							// media date with T, colons and dots turned into hyphens and Z
							// dropped, then the extension. For example "Cam 1" becomes "Cam_1",
							// and a time part "12:30:45.5Z" becomes "12-30-45-5".
							String title = (String) m_Notification.getManifest("name");
							title = title.replaceAll("[^a-zA-Z0-9.-]", "_");
							title += "_" + ((String) medias.getJSONObject(index).get("date")).replace("T", "-").replace(":", "-").replace(".", "-").replace("Z", "") + "." + extension;

							File file = new File(path);
							// The authority is the package name plus ".fileprovider" and has to
							// match the provider declared for this package. The title is the
							// display name the receiving app sees.
							Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file, title);

							Intent sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
							sharingIntent.putExtra(Intent.EXTRA_SUBJECT, m_Notification.getTitle());
							sharingIntent.putExtra(Intent.EXTRA_TEXT, getTitle() + "\n\n" + m_Notification.getBody());
							sharingIntent.setType(mimeType);
							Intent shareIntent = Intent.createChooser(sharingIntent, "Share Via");
							// Lets the chosen app read the content URI without broader file
							// access.
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(shareIntent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					return false;
				}
			}
			break;
		}
		// After a share the call still goes to the base handling, so the framework decides the
		// return value.
		return super.onMenuItemSelected(featureId, item);
	}

	private void fillData() {
	}

	/**
	 * Back goes through finish so the launch fallback applies; the key ends here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	} 

	@Override
	public void finish() {
		// When this activity is the root of its task, the device list is started first so closing
		// it leaves the user in the app.
		if (isTaskRoot()) {
			Intent intent = new Intent (this, DeviceList.class );
			startActivity(intent); 
		}

		super.finish();
	}

	private void alertFileNotLoad() {
		// Shown for any failed manifest or media download; OK simply closes it.
		new AlertDialog.Builder(this).setTitle(R.string.general_title_download_failed).setMessage(R.string.general_file_not_downloaded)
		.setPositiveButton(R.string.notification_button_ok, null).show();
	}

	/**
	 * Title for a media entry: the notification name plus the entry's converted date. With no
	 * manifest it uses the notification's own date; on a JSON error, such as an index past the
	 * end, it returns an empty string.
	 */
	private String titleForMediaIndex(int index) {
		String title = "";
		if (m_Notification.getManifest() == null || m_Notification.getManifest().equals("")) {
			title = m_Notification.getName() + " " + DateUtils.convertFromISO8601(m_Notification.getDate());
		} else {
			JSONArray medias = (JSONArray) m_Notification.getManifest("medias");
			if (medias != null) {
				JSONObject jobject;
				try {
					jobject = medias.getJSONObject(index);
					title = m_Notification.getName() + " " + DateUtils.convertFromISO8601(jobject.getString("date"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return title;
	}
}
