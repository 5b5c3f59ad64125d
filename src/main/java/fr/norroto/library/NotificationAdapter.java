/*
 * Binds notification rows in a list, showing title, sender name, date and body. Non-text rows also
 * get a thumbnail and an arrow that appears while the first media file is not yet stored locally.
 * getView reads the manifest the item already holds. When the thumbnail is not cached, it starts a
 * background task that fetches the manifest from the notification URL if needed, saves it through
 * the database helper, downloads the thumbnail and posts it back to the row on the main thread.
 * deleteItem and collapseExpand change the list or what getCount reports, then refresh the view.
 */
package fr.norroto.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.norroto.library.utils.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends ArrayAdapter<Notification> {
	private Application mApplication;
	private DatabaseAdapter mDbHelper;
	private ArrayList<Notification> mList = null;
	/**
	 * When true, getCount reports zero so no rows show, while the items themselves stay in mList.
	 */
	private boolean mCollapse = false;
	private LayoutInflater mInflater;
	/**
	 * The only view type; getViewTypeCount returns 1 to match, so every convertView handed back
	 * was inflated here and carries a ViewHolder tag.
	 */
	private final int VIEW_TYPE_NOTIFICATION = 0;

	/**
	 * Holds a row's child views in the row's tag so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		LinearLayout linearLayout_thumbnail;
		ImageView imageView_thumbnail;
		ImageView imageView_arrow;
		TextView textView_title;
		TextView textView_name;
		TextView textView_date;
		TextView textView_body;
	}

	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * The same list is passed to the base adapter and kept as mList, so getItem(position) and
	 * mList.get(position) refer to the same items. The application context must be this package's
	 * Application for the cast to work; its database model is used to persist fetched manifests.
	 */
	public NotificationAdapter(Context context, int textViewResourceId,ArrayList<Notification> items) {
		super(context, textViewResourceId, items);

		mList = items;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mApplication = (Application)context.getApplicationContext();
		mDbHelper = mApplication.getM_DbModel();
	}

	public int getItemViewType(int position) {
		return VIEW_TYPE_NOTIFICATION;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		View v = null;
		if (getItemViewType(position) == VIEW_TYPE_NOTIFICATION) {
			final Notification item_Notification = mList.get(position);

			if (convertView == null) {
				// Inflated with parent but not attached, so the list view keeps control of adding
				// the row.
				v = mInflater.inflate(R.layout.list_notification, parent, false);

				ViewHolder viewHolder_Notification = new ViewHolder();
				viewHolder_Notification.linearLayout_thumbnail = v.findViewById(R.id.list_notification_layout_thumbnail);
				viewHolder_Notification.imageView_thumbnail = v.findViewById(R.id.list_notification_thumbnail);
				viewHolder_Notification.textView_title = v.findViewById(R.id.list_notification_label_1);
				viewHolder_Notification.textView_name = v.findViewById(R.id.list_notification_label_2);
				viewHolder_Notification.textView_date = v.findViewById(R.id.list_notification_label_3);
				viewHolder_Notification.textView_body = v.findViewById(R.id.list_notification_label_4);
				viewHolder_Notification.imageView_arrow = v.findViewById(R.id.list_header_complex_arrow);
				v.setTag(viewHolder_Notification);
			}
			else {
				v = convertView;
			}
			// Valid for both branches because every row this adapter inflates stores a ViewHolder
			// as its tag.
			final ViewHolder viewHolder = (ViewHolder) v.getTag();
			viewHolder.textView_title.setText(item_Notification.getTitle());
			viewHolder.textView_name.setText(item_Notification.getName());
			viewHolder.textView_date.setText(DateUtils.convertFromISO8601(item_Notification.getDate()));
			viewHolder.textView_body.setText(item_Notification.getBody());

			// Plain text rows hide both the thumbnail area and the arrow; any other type is
			// treated as media. getType must be non-null or equals throws.
			if (item_Notification.getType().equals("text")) {
				viewHolder.linearLayout_thumbnail.setVisibility(View.GONE);
				viewHolder.imageView_arrow.setVisibility(View.GONE);
			} else {
				viewHolder.linearLayout_thumbnail.setVisibility(View.VISIBLE);
				// A recycled row drops the thumbnail of its previous item until this one's is cached.
				viewHolder.imageView_thumbnail.setImageDrawable(null);

				try {
					// Uses the manifest already held by the item. The first entry of its medias
					// array decides the arrow: hidden when that file is already stored, shown when
					// it still has to be downloaded.
					if (item_Notification.getManifest() != null && !item_Notification.getManifest().equals("")) {
						JSONArray mediasJsonArray = (JSONArray)item_Notification.getManifest("medias");
						JSONObject mediaJsonObject = mediasJsonArray.getJSONObject(0);
						URL urlMedia = new URL(mediaJsonObject.getString("url"));

						if (Notification.dataExistsForURL(getContext(), urlMedia)) {
							viewHolder.imageView_arrow.setVisibility(View.GONE);
						} else {
							viewHolder.imageView_arrow.setVisibility(View.VISIBLE);
						}

						// If the thumbnail is already stored, the row is complete and returns
						// here, before any background work starts.
						URL urlThumbnail = new URL((String) item_Notification.getManifest("thumbnail"));
						if (Notification.dataExistsForURL(getContext(), urlThumbnail)) {
							Uri uri = Uri.parse(Notification.storePathForURL(getContext(), urlThumbnail));
							viewHolder.imageView_thumbnail.setImageURI(uri);
							return v;
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached when there is no manifest, the thumbnail is not cached yet, or parsing
				// failed. A new executor is created on every such bind, so scrolling can start
				// several fetches for the same row; each one ends with its fetch.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						// One-element array so the anonymous Runnable can update the status: 200
						// means continue, -1 an I/O error, -2 an empty manifest body.
						int[] responseCode = new int[1];
						// With no manifest, it is downloaded from the item URL with its lines
						// joined without separators. It is stored both on the item and in the
						// database under the notification id, so later binds take the cached path
						// above.
						if (item_Notification.getManifest() == null || item_Notification.getManifest().equals("")) {
							HttpURLConnection connection = null;
							try {
								URL url = new URL(item_Notification.getUrl());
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
											item_Notification.setManifest(buffer.toString());
											mDbHelper.updateNotification(item_Notification.getId(), item_Notification.getManifest());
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
							// A manifest already present counts as success so the thumbnail step
							// still runs.
							responseCode[0] = HttpURLConnection.HTTP_OK;
						}

						if (responseCode[0] == HttpURLConnection.HTTP_OK) {
							String keyThumbnail = "thumbnail";
							try {
								URL url = new URL((String) item_Notification.getManifest(keyThumbnail));
								// The thumbnail is downloaded only when it is not already stored.
								// After a successful save, the image is set on the captured
								// ViewHolder on the main thread.
								if (!Notification.dataExistsForURL(getContext(), url)) {

									HttpURLConnection connection = (HttpURLConnection) url.openConnection();
									connection.setRequestMethod("GET");

									responseCode[0] = connection.getResponseCode();
									if (responseCode[0] == HttpURLConnection.HTTP_OK) {
										InputStream stream = new BufferedInputStream(connection.getInputStream());
										boolean saved = Notification.saveDataForURL(getContext(), stream, url);
										if (saved) {
											new Handler(Looper.getMainLooper()).post(new Runnable() {
												public void run() {
													if (Notification.dataExistsForURL(NotificationAdapter.this.getContext(), url)) {
														Uri uri = Uri.parse(Notification.storePathForURL(NotificationAdapter.this.getContext(), url));
														viewHolder.imageView_thumbnail.setImageURI(uri);
														// Rebinds the visible rows so each one finds its
														// now-cached thumbnail through the early return in
														// getView.
														notifyDataSetChanged();
													}
												} // Not in main thread anymore, execute on main thread
											});
										}
									}
									connection.disconnect();
								}
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (ProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				executor.shutdown();
			}
		}
		return v;
	}

	@Override
	public int getCount() {
		// Zero when the list is absent or collapsed; e.g. three items give 0 while collapsed and 3
		// when expanded.
		return (mList != null && !mCollapse) ? mList.size() : 0;
	}

	@SuppressLint("NotifyDataSetChanged")
	public boolean deleteItem(int position) {
		boolean removed = false;
		if (mList.remove(getItem(position))) {
			notifyDataSetChanged();
			removed = true;
		}
		return removed;
	}

	@SuppressLint("NotifyDataSetChanged")
	public void collapseExpand(){
		mCollapse = !mCollapse;

		notifyDataSetChanged();	
	}

	public boolean isCollapse() {
		return mCollapse;
	}
}
