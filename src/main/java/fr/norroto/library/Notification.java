/*
 * Holds one notification's fields, of which only the manifest can change after construction, and
 * offers static helpers that keep downloaded data in a store under the app's files directory,
 * mirroring each URL's path. Every helper resolves its file through storeFileForURL, so a URL
 * whose path resolves outside the store counts as having no file.
 */
package fr.norroto.library;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable {

	public static final int TYPE_NOTIFICATION = 0;

	private long id;
	private long id_server;
	private String id_message_google;
	private String title;
	private String date;
	private String url;
	private String name;
	private String type;
	private String manifest;
	private String body;

	/**
	 * The argument order differs from the field order: manifest comes before type.
	 */
	public Notification(long id, long id_server, String id_message_google,
			String title, String date, String url, String name,
			String manifest, String type, String body) {
		super();
		this.id = id;
		this.id_server = id_server;
		this.id_message_google = id_message_google;
		this.title = title;
		this.date = date;
		this.url = url;
		this.name = name;
		this.manifest = manifest;
		this.type = type;
		this.body = body;
	}

	public static String storeLocation(final Context context) {
		return context.getFilesDir().getPath() + "/notifications";
	}

	public static String storePathForURL(final Context context, URL url) {
		// The URL's path is appended as it is, so /img/a.png gives
		// <files>/notifications/img/a.png.
		return storeLocation(context) + url.getPath();
	}

	private static File storeFileForURL(final Context context, URL url) {
		try {
			File base = new File(storeLocation(context)).getCanonicalFile();
			// Both paths are made canonical before comparing, so a path such as /../x resolves to
			// <files>/x, lies outside the store and yields null.
			File file = new File(storePathForURL(context, url)).getCanonicalFile();
			if (file.equals(base)
					|| file.getPath().startsWith(base.getPath() + File.separator))
				return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean saveDataForURL(final Context context,
			InputStream input, URL url) throws IOException {
		File file = storeFileForURL(context, url);
		FileOutputStream fos = null;

		if (file == null)
			return false;

		try {
			// Missing directories are created first, then the input is copied in 1024-byte chunks
			// until read returns -1. The input stream stays open for the caller, and any
			// IOException other than a missing file propagates after the output is closed.
			file.getParentFile().mkdirs();
			file.createNewFile();
			byte[] buffXfer = new byte[1024];
			int numRead;

			fos = new FileOutputStream(file);
			while ((numRead = input.read(buffXfer)) > -1) {
				fos.write(buffXfer, 0, numRead);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return true;
	}

	public static boolean dataExistsForURL(final Context context, URL url) {
		File file = storeFileForURL(context, url);
		return file != null && file.exists();
	}

	public static void deleteDataForURL(final Context context, URL url) {
		File dir = storeFileForURL(context, url);
		if (dir != null)
			deleteRecursive(dir);
	}

	public static void deleteAllData(final Context context) {
		String path = storeLocation(context);
		File dir = new File(path);
		deleteRecursive(dir);
	}

	private static void deleteRecursive(File fileOrDirectory) {
		// Children go first because File.delete does not remove a non-empty directory.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}

	public long getId() {
		return id;
	}

	public long getId_server() {
		return id_server;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}
	public String getManifest() {
		return manifest;
	}
	
	public void setManifest(String manifest) {
		this.manifest = manifest;
	}
	
	/**
	 * Parses the manifest on every call. It returns null when the manifest is not valid JSON or
	 * lacks the key, since JSONObject.get throws for a missing key.
	 */
	public Object getManifest(String key) {
		
		try {
			JSONObject json = new JSONObject(this.manifest);
			return json.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

}
