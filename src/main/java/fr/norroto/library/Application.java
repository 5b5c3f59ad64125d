/*
 * Keeps the state that every screen shares in one application object: the settings database, the
 * device being connected to, the chosen camera and the display state machine that is running. A
 * connect call first tears down the previous device. It then builds an EbooBox or a CameraLive
 * from the given fields and the stored settings, starts it and arms the tick. Each tick runs on
 * the main looper every 10 ms, polls the connection until it succeeds or fails, and steps the
 * current state machine. It posts itself again only while one of the two is active. Screen
 * gestures become flags on the state machine when its type has them, and activities count focus up
 * and down so a delayed check can close the device once none is in front.
 */
package fr.norroto.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import fr.norroto.eboomobile.BuildConfig;
import fr.norroto.library.G7.G7CameraEbooBox;
import fr.norroto.library.G7.G7CameraLive;
import fr.norroto.library.G7.G7Display;
import fr.norroto.library.G7.G7Multiview;
import fr.norroto.library.G7.G7SingleView;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.device.Device;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.Version;

/**
 * Holds what the screens share: the database, the connected device, the current camera and the
 * display state machine that a main-looper Handler runs one step per tick. Connection results and
 * new images reach the screen in front through its ApplicationListener.
 */
public class Application extends android.app.Application {
	/** Application id sent to the box; 10 is the light application, with another header and port. */
	private static final int M_APP_ID = 1;
	/**
	 * Delay between two ticks of the display loop, in milliseconds; each tick posts the next one
	 * itself.
	 */
	private static final long TICK_DELAY = 10L;
	/** A.onPause runs before B.onResume, so the focus counter is read again after this delay. */
	private static final long FOCUS_DELAY = 1000L;

	/**
	 * Set in onCreate, so the static getM_BrandID works only after the platform has created the
	 * application.
	 */
	private static Application sm_p_Instance;

	private DatabaseAdapter m_DbModel;
	private ApplicationListener m_p_Listener;
	private Handler m_Handler;
	/**
	 * Screens resumed minus screens paused, kept by each activity's onResume and onPause calls.
	 */
	private int m_CounterFocus;

	private Device m_p_Device;
	private Camera m_p_Camera;
	/**
	 * True from startDevice until pollConnection reports success or failure, or disconnectG7 runs;
	 * while it is true, each tick polls.
	 */
	private boolean m_f_Connecting;
	/**
	 * Stepped on every tick; once it is null and no connection is pending, the loop stops posting
	 * itself.
	 */
	private G7Display m_p_G7;

	@Override
	public void onCreate() {
		super.onCreate();
		sm_p_Instance = this;
		// Listener callbacks, ticks and focus checks are all posted here, so they run one after
		// another on the UI thread.
		m_Handler = new Handler(Looper.getMainLooper());
		m_DbModel = new DatabaseAdapter(this).open();
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// statics
	public static int getM_AppID() {
		return M_APP_ID;
	}

	public static int getM_BrandID() {
		return sm_p_Instance.getResources().getInteger(R.integer.brand_id);
	}

	public static Version getVersion() {
		return new Version(BuildConfig.VERSION_NAME);
	}

	public static boolean isGmsAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// listener and focus
	public DatabaseAdapter getM_DbModel() {
		return m_DbModel;
	}

	public void setListener(ApplicationListener p_Listener) {
		m_p_Listener = p_Listener;
	}

	/**
	 * state is 0 on success and -1 on failure as this class sends it. It is posted rather than
	 * called, so the listener runs on the main thread, and it is read when the post runs, not when
	 * it is made.
	 */
	public void sendChangeStateToListener(final int state, final RET ret) {
		m_Handler.post(new Runnable() {
			public void run() {
				if (m_p_Listener != null) {
					m_p_Listener.onApplicationChangeState(state, ret);
				}
			}
		});
	}

	public void incCounterFocus() {
		m_CounterFocus++;
	}

	public void decCounterFocus() {
		m_CounterFocus--;
		// Removing and then posting restarts the wait, so several pauses in a row lead to a single
		// check, one second after the last one.
		m_Handler.removeCallbacks(m_FocusCheck);
		m_Handler.postDelayed(m_FocusCheck, FOCUS_DELAY);
	}

	/** With the app in the background and the setting on, the device is closed and every screen finishes. */
	private final Runnable m_FocusCheck = new Runnable() {
		public void run() {
			// Acts only when no screen is in front and the disconnection setting is above zero;
			// the broadcast is limited to this package.
			if (m_CounterFocus <= 0 && m_DbModel.readIntSetting(DatabaseAdapter.SETTINGS_DISCONNECTION) > 0) {
				disconnectG7();
				sendBroadcast(new Intent("finish").setPackage(getPackageName()));
			}
		}
	};

	public boolean checkpermissions(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean isM_SettingMultiview() {
		// Stored as an int: any value above zero means on, and the setter writes 1 or 0.
		return m_DbModel.readIntSetting(DatabaseAdapter.SETTINGS_MULTIVIEW) > 0;
	}

	public void setM_SettingMultiview(boolean f_Multiview) {
		m_DbModel.updateIntSetting(DatabaseAdapter.SETTINGS_MULTIVIEW, f_Multiview ? 1 : 0);
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// connections
	public void connectEbooServer(String host, String port, String loopbackHost, String loopbackPort, String login, String password) {
		// Stops any running device and display first, so only the new device is live.
		disconnectG7();
		EbooBox l_EbooBox = new EbooBox();
		l_EbooBox.setM_Host(host);
		l_EbooBox.setM_Port(port);
		l_EbooBox.setM_Login(login);
		l_EbooBox.setM_Password(password);
		// Null loopback fields become empty strings before they reach the box.
		l_EbooBox.setM_IPLoopback(loopbackHost == null ? "" : loopbackHost);
		l_EbooBox.setM_PortLoopback(loopbackPort == null ? "" : loopbackPort);
		// Wi-Fi is read once, at connect time.
		l_EbooBox.setM_Wifi(isWifi());
		// Quality and zoom sensitivity come from the settings database and are narrowed to short.
		l_EbooBox.setM_ImageQuality((short) m_DbModel.readIntSetting(DatabaseAdapter.SETTINGS_QUALITY));
		l_EbooBox.setM_ZoomSensitivity((short) m_DbModel.readIntSetting(DatabaseAdapter.SETTINGS_ZOOM_SENSITIVITY));
		m_p_Device = l_EbooBox;
		startDevice();
	}

	public void connectCameraLive(String name, String ip, String port, String login, String password, int manufacturerId, int ptz) {
		disconnectG7();
		Camera l_Camera = new Camera();
		l_Camera.setM_Name(name);
		l_Camera.setM_Host(ip);
		l_Camera.setM_Port(port);
		l_Camera.setM_Login(login);
		l_Camera.setM_Password(password);
		// manufacturerId is an ordinal of MANUFACTURER_ID, as Editing saves it; a value outside
		// the enum throws ArrayIndexOutOfBoundsException.
		l_Camera.setM_ManufacturerID(Camera.MANUFACTURER_ID.values()[manufacturerId]);
		// Only 1 means the camera can be piloted; any other value means it cannot.
		l_Camera.setPilotable(ptz == 1);
		// No box hands rights to an IP camera: its images may be saved as photos.
		l_Camera.setExportable(true);
		l_Camera.setM_Quality((short) m_DbModel.readIntSetting(DatabaseAdapter.SETTINGS_QUALITY));
		// m_p_Camera is set only here and by setM_p_Camera, so connectEbooServer leaves the
		// previous camera in place.
		m_p_Camera = l_Camera;
		m_p_Device = new CameraLive(l_Camera);
		startDevice();
	}

	private void startDevice() {
		// Without a connected active network the device is not started, m_f_Connecting stays
		// false, and the listener gets -1 with NO_NETWORK.
		if (!isNetwork()) {
			sendChangeStateToListener(-1, RET.NO_NETWORK);
			return;
		}
		m_p_Device.start();
		m_f_Connecting = true;
		// The first poll therefore comes at least one tick after start().
		startTick();
	}

	/** Polls the connecting device: connected, or failed once its state machine is back to IDLE. */
	private void pollConnection() {
		// A box counts as connected only once its camera list is ready, not when it first answers
		// OK.
		if (m_p_Device instanceof EbooBox) {
			EbooBox l_EbooBox = (EbooBox) m_p_Device;
			if (l_EbooBox.isM_f_CameraList_ready()) {
				m_f_Connecting = false;
				sendChangeStateToListener(0, RET.OK);
			} else if (l_EbooBox.getM_G7() == EbooBox.G7.IDLE && isFailure(l_EbooBox.answer())) {
				m_f_Connecting = false;
				sendChangeStateToListener(-1, l_EbooBox.answer());
			}
		} else {
			// startDevice is called only with an EbooBox or a CameraLive, so any other device here
			// is a CameraLive.
			CameraLive l_CameraLive = (CameraLive) m_p_Device;
			RET l_Ret = l_CameraLive.answer();
			if (l_Ret == RET.OK) {
				m_f_Connecting = false;
				sendChangeStateToListener(0, RET.OK);
			} else if (l_CameraLive.getM_G7() == CameraLive.G7.IDLE && isFailure(l_Ret)) {
				m_f_Connecting = false;
				sendChangeStateToListener(-1, l_Ret);
			}
		}
	}

	private static boolean isFailure(RET ret) {
		// WAIT and OK are the only answers that are not failures.
		return ret != RET.WAIT && ret != RET.OK;
	}

	private boolean isNetwork() {
		ConnectivityManager l_Manager = (ConnectivityManager) ApiCompat.getSystemService(this, ConnectivityManager.class);
		// No manager or no active network reads as no network.
		return l_Manager != null && l_Manager.getActiveNetworkInfo() != null && l_Manager.getActiveNetworkInfo().isConnected();
	}

	private boolean isWifi() {
		ConnectivityManager l_Manager = (ConnectivityManager) ApiCompat.getSystemService(this, ConnectivityManager.class);
		// Only the active network's transports are checked, so Wi-Fi that is on but not active
		// reads as false.
		NetworkCapabilities l_Capabilities = l_Manager.getNetworkCapabilities(l_Manager.getActiveNetwork());
		return l_Capabilities != null && l_Capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	public Device getM_p_Device() {
		return m_p_Device;
	}

	public EbooBox getM_p_EbooBox() {
		// null when the device is a CameraLive or none has been connected.
		return (m_p_Device instanceof EbooBox) ? (EbooBox) m_p_Device : null;
	}

	public CameraLive getM_p_CameraLive() {
		return (m_p_Device instanceof CameraLive) ? (CameraLive) m_p_Device : null;
	}

	public Camera getM_p_Camera() {
		return m_p_Camera;
	}

	public void setM_p_Camera(Camera p_Camera) {
		m_p_Camera = p_Camera;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// display loop
	private final Runnable m_Tick = new Runnable() {
		public void run() {
			if (m_f_Connecting) {
				pollConnection();
			}
			if (m_p_G7 != null) {
				m_p_G7.g7();
			}
			// After disconnectG7, or with no display and no pending connection, the chain ends,
			// and startTick must run again to restart it.
			if (m_f_Connecting || m_p_G7 != null) {
				m_Handler.postDelayed(this, TICK_DELAY);
			}
		}
	};

	private void startTick() {
		// Removing first keeps a single tick chain, so calling startTick twice does not double the
		// rate.
		m_Handler.removeCallbacks(m_Tick);
		m_Handler.postDelayed(m_Tick, TICK_DELAY);
	}

	private void runG7(G7Display p_G7) {
		// The new machine replaces the old one at once, so the old one is not stepped again.
		m_p_G7 = p_G7;
		startTick();
	}

	public void singleViewG7() {
		// The single-view machine follows the device type: EbooBox gets G7CameraEbooBox, and
		// anything else, null included, gets G7CameraLive.
		runG7((m_p_Device instanceof EbooBox) ? new G7CameraEbooBox(this) : new G7CameraLive(this));
	}

	public void multiviewG7() {
		runG7(new G7Multiview(this));
	}

	public void cameraListG7() {
		// Drops the machine only: the device keeps running, and the tick stops after its next run
		// unless a connection is pending.
		m_p_G7 = null;
	}

	/** Also stops an eBo box's real-time stream, so the next live view opens its own. */
	public void stopG7() {
		m_p_G7 = null;
		if (m_p_Device instanceof EbooBox) {
			((EbooBox) m_p_Device).stopRealTimeStream();
		}
	}

	public void disconnectG7() {
		m_p_G7 = null;
		// Clearing both lets the running tick end on its own at its next run.
		m_f_Connecting = false;
		if (m_p_Device != null) {
			// m_p_Device is kept after stopThread, so the getters still return the stopped device.
			m_p_Device.stopThread();
		}
	}

	public void resetDevice() {
		disconnectG7();
	}

	public void kill() {
		disconnectG7();
		// Also removes the pending tick and focus check, so nothing of this class runs after kill.
		m_Handler.removeCallbacks(m_Tick);
		m_Handler.removeCallbacks(m_FocusCheck);
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// forwarding to the running state machine
	public void rotation() {
		if (m_p_G7 != null) {
			// Forwarding only sets flags, which the machine reads at its next step; with no
			// machine running the call does nothing.
			m_p_G7.setM_f_Rotation(true);
		}
	}

	public void slide(Point p1, Point p2, int width, int height) {
		// Slide, zoom and snapshot reach single-view machines only; in multiview, or with no
		// machine, they are dropped.
		if (m_p_G7 instanceof G7SingleView) {
			G7SingleView l_G7 = (G7SingleView) m_p_G7;
			l_G7.setM_Pt1(p1);
			l_G7.setM_Pt2(p2);
			l_G7.setM_ViewWidth(width);
			l_G7.setM_ViewHeight(height);
			l_G7.setM_f_Slide(true);
		}
	}

	public void zoom(Point p, float k, int width, int height) {
		if (m_p_G7 instanceof G7SingleView) {
			G7SingleView l_G7 = (G7SingleView) m_p_G7;
			l_G7.setM_Pt1(p);
			l_G7.setM_Zoom(k);
			l_G7.setM_ViewWidth(width);
			l_G7.setM_ViewHeight(height);
			l_G7.setM_f_Zoom(true);
		}
	}

	public void snapshot() {
		if (m_p_G7 instanceof G7SingleView) {
			((G7SingleView) m_p_G7).setM_f_Snapshot(true);
		}
	}

	public void realTime() {
		// Real time, calendar and VCR exist only on the eBo box single view.
		if (m_p_G7 instanceof G7CameraEbooBox) {
			((G7CameraEbooBox) m_p_G7).setM_f_RealTime(true);
		}
	}

	public void calendar() {
		if (m_p_G7 instanceof G7CameraEbooBox) {
			((G7CameraEbooBox) m_p_G7).setM_f_Calendar(true);
		}
	}

	public void VCR() {
		if (m_p_G7 instanceof G7CameraEbooBox) {
			((G7CameraEbooBox) m_p_G7).setM_f_VCR(true);
		}
	}

	public void date(long date) {
		// Every single view gets the date, but only the eBo box one also gets the flag that makes
		// it act on it.
		if (m_p_G7 instanceof G7SingleView) {
			((G7SingleView) m_p_G7).setM_Date(date);
			if (m_p_G7 instanceof G7CameraEbooBox) {
				((G7CameraEbooBox) m_p_G7).setM_f_Date(true);
			}
		}
	}

	public void page() {
		if (m_p_G7 instanceof G7Multiview) {
			((G7Multiview) m_p_G7).setM_f_Page(true);
		}
	}
}
