/*
 * Full-screen activity that shows one camera's image and turns touches into image actions. Taps
 * toggle the action bar, tab bar, date counter and VCR overlays, pinches and drags zoom or pan
 * either locally through BasicZoomControl or remotely through Application, and the tab bar
 * switches the camera between real-time, calendar and VCR modes. The Application and its selected
 * Camera are shared state: the activity writes display mode, date and visible size into the Camera
 * and reads back its bitmap and date text when Application reports through
 * onApplicationChangeState. On start, g7Runnable waits on the UI Handler until the image view is
 * measured, derives the requested image size from quality and orientation, then calls
 * singleViewG7. Overlays auto-hide through Runnables posted on the same Handler, and each is
 * cancelled before it is posted again.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.Device;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.PointUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.zoom.BasicZoomControl;
import fr.norroto.library.zoom.ImageZoomView;

import java.util.Calendar;

/**
 * Registered as the Application's listener in onResume so that state changes reach
 * onApplicationChangeState.
 */
public class Display extends Activity implements ApplicationListener {
	/**
	 * Marks that no pointer is tracked; the pinch branch ignores ACTION_MOVE while
	 * m_ActivePointerId holds it, as after ACTION_UP or ACTION_CANCEL.
	 */
	private static final int INVALID_POINTER_ID = -1;

	// Dialogs
	static final int CONNECTION_LOST_DIALOG 			= 0;
	/**
	 * Dialog ids for showDialog and onCreateDialog; an id without a case makes onCreateDialog
	 * return null.
	 */
	static final int PHOTO_NOT_SHOT_DIALOG 				= 1;
	static final int PERMISSION_WRITE_EXTERNAL_STORAGE  = 2;

	// Permission requests
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;

	// Menu
	public static final int ADD_PHOTO			= Menu.FIRST + 0;
	/**
	 * Also the request code for the DateTimePicker activity, matched in onActivityResult.
	 */
	public static final int DATE_TIME_PICKER	= Menu.FIRST + 1;

	// Autohide
	private static final int AUTO_HIDE_VCR_DELAY		= 16000;	// milliseconds
	private static final int AUTO_HIDE_COUNTER_DELAY	= 16000;	// milliseconds
	/**
	 * The action bar and tab bar auto-hide after 5 s, the counter and VCR panel after 16 s.
	 */
	private static final int AUTO_HIDE_BAR_DELAY		= 5000;		// milliseconds

	// Resolution
	private static final int CIF_X		= 320;
	private static final int CIF_Y		= 240;
	private static final int VGA_X		= 640;
	private static final int VGA_Y		= 480;
	private static final int SVGA_X		= 800;
	private static final int SVGA_Y		= 600;
	private static final int HD_X		= 1280;
	private static final int HD_Y		= 720;

	/**
	 * Various states of G7.
	 *
	 *
	 */
	private enum G7 {
		INIT,
		INFLATE,
		RUN_G7_CONTROL,
	}

	/**
	 * Various mode of touch.
	 *
	 *
	 */
	public enum MODE {UNDEFINED, PAN, ZOOM, ZOOM_TRIG, VCR_CONTROL, VCR_BUTTON, VCR_BUTTON_DONE, VCR_SLIDE, VCR_SLIDE_DONE};

	private static final long VIBRATE_TIME = 50;

	private Application m_p_Application;
	private Camera m_p_Camera;
	private Handler m_Handler;
	/**
	 * Progress of the start-up sequence run by g7Runnable: INIT, then INFLATE until the view has a
	 * size, then RUN_G7_CONTROL.
	 */
	private G7 m_G7;
	
	/**
	 * Orientation last seen, compared in onConfigurationChanged so Application hears of a rotation
	 * only when it really changed.
	 */
	private int m_Orientation;

	private BroadcastReceiver m_finishReceiver;

	private GestureDetector m_GestureDetector;

	private int m_ActivePointerId = INVALID_POINTER_ID;

    /**
     * Midpoint of the two fingers, the point a pinch zooms around.
     */
    private Point m_FocusPt;
    
	/**
	 * Declaration order of MODE matters: hideVCR and onTouchEvent compare against VCR_CONTROL, so
	 * values after it mark a VCR gesture in progress and values before it mark image gestures.
	 */
	private MODE m_Mode = MODE.UNDEFINED;
	/**
	 * Start and latest touch points of the current gesture; a pan sends both to Application.slide
	 * or turns their difference into a pan fraction.
	 */
	private Point m_Pt1;
	private Point m_Pt2;
	/**
	 * Finger spacing when the pinch began and at the latest move; newDist/oldDist is the zoom
	 * factor applied when a finger lifts.
	 */
	private float oldDist;
	private float newDist;
	/**
	 * These mirror what is currently shown; the tap handlers and the touch routing read them to
	 * choose the next overlay.
	 */
	boolean m_f_BarsHidden;
	boolean m_f_CounterHidden;
	boolean m_f_VCRHidden;

	private Handler m_LongPressHandler;

	private int mLongPressTimeout;
	/**
	 * System touch slop in pixels: movement below it leaves a touch a tap, and movement beyond it
	 * starts a pan or a VCR slide.
	 */
	private int mScaledTouchSlop;
	
    private Vibrator mVibrator;

	/**
	 * Holds the pan and zoom state shared with m_ImageZoomView for cameras that are zoomed
	 * locally.
	 */
	private BasicZoomControl mZoomControl;

	private ImageZoomView m_ImageZoomView;

	/**
	 * Visible size in pixels computed by g7Runnable and stored in the Camera.
	 */
	private int m_Width;
	private int m_Height;

	private GraphicView m_GraphicView;

	private TextView m_Title;
	private ImageButton m_RealTimeTab;
	private ImageButton m_CalendarTab;
	private ImageButton m_VCRTab;
	private TableLayout m_TabBarLayout;
	private ProgressBar m_ProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is OK from the start, so the caller sees RESULT_OK however this activity
		// closes.
		setResult(RESULT_OK, new Intent());

		m_p_Application = (Application) getApplication();									// Get application
		// Every method dereferences m_p_Camera, so Application must have a selected camera before
		// this activity starts.
		m_p_Camera      = m_p_Application.getM_p_Camera();									// Get selected camera

		// Any broadcast with the "finish" action closes this activity through the overridden
		// finish, which also stops G7.
		m_finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Display.this.finish();
			}
		};
		// Android 14 and later require runtime receivers to state whether other apps may send to
		// them; NOT_EXPORTED accepts only this app's and the system's broadcasts.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ApiCompat.registerReceiver(Display.this, m_finishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_finishReceiver, new IntentFilter("finish"));
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView, or Android throws.
		if (this.isActionBarSupported()) {
			// The overlay action bar sits over the image instead of shrinking it, so showing and
			// hiding it does not resize the view.
			this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			this.setTitle(m_p_Camera.getM_Name());
		}
		else {
			this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.display);

		Configuration oConfiguration = this.getResources().getConfiguration();						// Configuration
		m_Orientation = oConfiguration.orientation;													// Current orientation
				
        // findViews must run before setListeners and before anything below touches the tabs or
        // views.
        findViews();
        setListeners();

        m_Title.setText(m_p_Camera.getM_Name());

        m_Handler = new Handler();

		m_GestureDetector = new GestureDetector(this, new GestureListener());

		// With long press off, the detector reports only taps and double taps to GestureListener.
		m_GestureDetector.setIsLongpressEnabled(false);

        m_LongPressHandler = new Handler();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		Context context = getApplicationContext();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		/**
		 * Zoom controler (instanciate before bitmap!)
		 *
		 */
		mZoomControl = new BasicZoomControl();
		// Links the view to the control's zoom state, then gives the control the view's aspect
		// quotient.
		m_ImageZoomView.setZoomState(mZoomControl.getZoomState());
		mZoomControl.setAspectQuotient(m_ImageZoomView.getAspectQuotient());
		// Starts centred (pan 0.5, 0.5) at zoom 1, and notifies so the view draws with these
		// values.
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
		// A bitmap already received is shown at once; otherwise onApplicationChangeState sets it
		// when the first image arrives.
		if (m_p_Camera.getM_ImageBitmap() != null) m_ImageZoomView.setImageBitmap(m_p_Camera.getM_ImageBitmap());

		setTabBarSelectedItem(m_p_Camera.getM_DisplayMode());

		m_f_BarsHidden = false;

		// Restores overlays for the saved mode: real time shows the bars with auto-hide, while
		// calendar and VCR hide the bars and show the counter or VCR panel only when the timeline
		// is consultable.
		switch (m_p_Camera.getM_DisplayMode()) {
		case REAL_TIME:
			displayBars(true, false, true);
			break;
		case CALENDAR:
			displayBars(false, false, false);
			if (m_p_Camera.isConsultable()) {
				m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
				displayCounter(true, true);
			}
			break;
		case VCR:
			displayBars(false, false, false);
			if (m_p_Camera.isConsultable()) {
				m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
				m_GraphicView.setM_VCRControl(m_p_Camera.getM_VCRContext().getM_VCRControl());
				displayVCR(true, true);
			}
			break;
		}

		m_G7 = G7.INIT;
		// Start-up runs from a post rather than inline, so the layout can measure m_ImageZoomView
		// first.
		m_Handler.post(g7Runnable); // Start G7 control
	}

    private boolean isActionBarSupported() {
    	return true;
    }

	private void findViews() {
		m_Title = (TextView) findViewById(R.id.display_title);
		m_ImageZoomView = (ImageZoomView) findViewById(R.id.display_image_zoom_view);
		m_GraphicView = (GraphicView) findViewById(R.id.display_touch_view);
		m_ProgressBar = (ProgressBar) findViewById(R.id.display_progress_bar);
		m_TabBarLayout = (TableLayout) findViewById(R.id.display_tab_bar);
		m_RealTimeTab = (ImageButton) findViewById(R.id.display_real_time_tab);
		m_CalendarTab = (ImageButton) findViewById(R.id.display_calendar_tab);
		m_VCRTab = (ImageButton) findViewById(R.id.display_vcr_tab);
		// The tabs are made visible and clickable only for consultable cameras; otherwise the
		// layout's own visibility stands.
		if (m_p_Camera.isConsultable()) {
			m_TabBarLayout.setVisibility(View.VISIBLE);
			m_RealTimeTab.setClickable(true);
			m_CalendarTab.setClickable(true);
			m_VCRTab.setClickable(true);
		}
	}
	
	private void setListeners() {
        m_RealTimeTab.setOnClickListener(tabSelected);
        m_CalendarTab.setOnClickListener(tabSelected);
        m_VCRTab.setOnClickListener(tabSelected);
	}

	// TabBar Listener
	private View.OnClickListener tabSelected = new View.OnClickListener() {
		public void onClick(View v) {
			// The tapped tab is highlighted before the mode switch, so the highlight is set even
			// when the mode does not change.
			if (v == m_RealTimeTab) {
				setTabBarSelectedItem(Camera.DISPLAY_MODE.REAL_TIME);
			    selectMode(Camera.DISPLAY_MODE.REAL_TIME);
			}
			else if (v == m_CalendarTab) {
				setTabBarSelectedItem(Camera.DISPLAY_MODE.CALENDAR);
			    selectMode(Camera.DISPLAY_MODE.CALENDAR);
			}
			else if (v == m_VCRTab) {
				setTabBarSelectedItem(Camera.DISPLAY_MODE.VCR);
			    selectMode(Camera.DISPLAY_MODE.VCR);
			}
		}
	};

	private void setTabBarSelectedItem(Camera.DISPLAY_MODE displayMode) {
		// All three tabs are reset to normal first, so at most one shows the selected look
		// afterwards.
		m_RealTimeTab.setImageResource(R.drawable.real_time_tab_normal);
		m_RealTimeTab.setBackgroundResource(0);
		m_CalendarTab.setImageResource(R.drawable.calendar_tab_normal);
		m_CalendarTab.setBackgroundResource(0);
		m_VCRTab.setImageResource(R.drawable.vcr_tab_normal);
		m_VCRTab.setBackgroundResource(0);

		switch(displayMode) {
		case REAL_TIME:
			m_RealTimeTab.setImageResource(R.drawable.real_time_tab_selected);
			m_RealTimeTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
			break;
		case CALENDAR:
			m_CalendarTab.setImageResource(R.drawable.calendar_tab_selected);
			m_CalendarTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
			break;
		case VCR:
			m_VCRTab.setImageResource(R.drawable.vcr_tab_selected);
			m_VCRTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration oNewConfig) {
		// Application.rotation runs only on a real orientation change, not on other configuration
		// changes.
		if (m_Orientation != oNewConfig.orientation) {				// If orientation changed
			m_p_Application.rotation();
			m_Orientation = oNewConfig.orientation;										// Update
		}
		super.onConfigurationChanged(oNewConfig);
	}

	// Handle listener
	@Override
	protected void onResume() {
		// Each resume makes this activity the Application's listener and raises its focus count;
		// onPause lowers the count, so the two calls must stay paired.
		m_p_Application.setListener(this);
		m_p_Application.incCounterFocus();

		super.onResume();
	}

	@Override
	protected void onPause() {
		m_p_Application.decCounterFocus();

		super.onPause();
	}

	// Handle resources
	@Override
	protected void onDestroy() {
		// Undoes what onCreate set up: the finish receiver, the bitmap in the view and the zoom
		// state's observers.
		unregisterReceiver(m_finishReceiver);
		m_finishReceiver = null;
		m_ImageZoomView.setImageBitmap(null);
		mZoomControl.getZoomState().deleteObservers();
		super.onDestroy();
	}
	
	// Tab bar
	private void selectMode(Camera.DISPLAY_MODE display_mode) {
		Calendar recentDate;
		int iTimeZone;
		long lTimeInMillis;
		Intent dateTimePicker;

		// Hide VCR & counter & tab bar
		displayVCR(false, false);
		displayCounter(false, false);
		displayBars(false, true, false);

		if (m_p_Camera.getM_Date() == 0) {
			// Get requested date
			recentDate = Calendar.getInstance();										// Current date
			// With no date yet, the current time is used, with zone and daylight offsets added so
			// the value reads as local wall-clock time; at UTC+1 with daylight saving it is
			// 7,200,000 ms ahead of the UTC instant.
			iTimeZone = recentDate.get(Calendar.ZONE_OFFSET) + recentDate.get(Calendar.DST_OFFSET);
			lTimeInMillis = recentDate.getTimeInMillis() + iTimeZone;
			m_p_Camera.setM_Date(lTimeInMillis);
			m_p_Camera.setM_RequestedDate(lTimeInMillis);
		}

		switch(display_mode) {
		case REAL_TIME:
			// Application is told only when the mode changes; reselecting the current tab sends
			// nothing.
			if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.REAL_TIME) {									// If display mode has changed
				m_p_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.REAL_TIME);								// Update display mode
				m_p_Application.realTime();
			}
			break;
		case CALENDAR:
			if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.CALENDAR) {									// If display mode has changed
				m_p_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.CALENDAR);								// Update display mode
				m_p_Application.calendar();
			}
			// The picker opens on every calendar selection, even a repeat, preloaded with the
			// camera date; its result arrives in onActivityResult.
			dateTimePicker = new Intent(Display.this, DateTimePicker.class);
			dateTimePicker.putExtra(DateTimePicker.DATE, m_p_Camera.getM_Date());
			startActivityForResult(dateTimePicker, DATE_TIME_PICKER);
			break;
		case VCR:
			if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.VCR) {									// If display mode has changed
				// Entering VCR starts paused, with the counter set to the camera's date text.
				m_GraphicView.setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
				m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
				m_p_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.VCR);								// Update display mode
				m_p_Application.VCR();
			}
			
		    // In both cases the VCR panel is shown with its auto-hide.
		    displayVCR(true, true);
			break;
		}		
	}

	// VCR - counter - bars management
	private void displayBars(boolean f_DisplayBars, boolean f_Animation, boolean f_Hide) {
		// Display tab bar
		if (f_DisplayBars) {
			// Hiding never schedules an auto-hide, since f_Hide is cleared; showing schedules one
			// only when asked.
			displayBars(f_Animation);
		}
		else {
			hideBars(f_Animation);
			f_Hide = false;
		}

		// Auto hide tab bar ?
		m_Handler.removeCallbacks(hideBarsRunnable);
		// Any pending hide is cancelled first, so each call restarts the 5 s timer instead of
		// leaving an older timer to fire early.
		if (f_Hide) m_Handler.postDelayed(hideBarsRunnable, AUTO_HIDE_BAR_DELAY);
	}
	
	private void displayBars(boolean f_Animation) {
		Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		if (!f_Animation) {a.setDuration(0);}

		if (isActionBarSupported()) {
			getActionBar().show();
		}
		else {
			m_Title.startAnimation(a);
		}
		// The tab bar fades over 500 ms whatever f_Animation is.
		m_TabBarLayout.animate().alpha(1).setDuration(500);
		m_RealTimeTab.setClickable(true);
		m_CalendarTab.setClickable(true);
		m_VCRTab.setClickable(true);
		m_f_BarsHidden = false;
	}
	
	/**
	 * Posted by displayBars to fade the bars out after AUTO_HIDE_BAR_DELAY.
	 */
	private Runnable hideBarsRunnable = new Runnable() {
        public void run() {
			hideBars(true);
        }
	};

	private void hideBars(boolean f_Animation) {
		Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		if (!f_Animation) {a.setDuration(0);}

		if (isActionBarSupported()) {
			getActionBar().hide();
		}
		else {
			m_Title.startAnimation(a);
		}
		m_TabBarLayout.animate().alpha(0).setDuration(500);
		// Tabs accept clicks only while the bar is shown, so the transparent bar does not catch
		// taps.
		m_RealTimeTab.setClickable(false);
		m_CalendarTab.setClickable(false);
		m_VCRTab.setClickable(false);
		m_f_BarsHidden = true;
	}

	private void displayVCR(boolean f_DisplayVCR, boolean f_Hide) {
		// Display VCR
		if (f_DisplayVCR) {
			displayVCR();
		}
		else {
			hideVCR();
			f_Hide = false;
		}

		// Auto hide VCR control ?
		m_Handler.removeCallbacks(hideVCRRunnable);
		// Same rule as the bars: cancel any pending hide, then schedule the 16 s hide only when
		// showing.
		if (f_Hide) m_Handler.postDelayed(hideVCRRunnable, AUTO_HIDE_VCR_DELAY);
	}
	
	private void displayVCR() {
		m_GraphicView.drawVCR(true);
		m_f_VCRHidden = false;
	}
	
	private Runnable hideVCRRunnable = new Runnable() {
        public void run() {
			hideVCR();
		}
	};
	
	private void hideVCR() {
        // The panel stays up while a VCR gesture is in progress (m_Mode after VCR_CONTROL), so an
        // auto-hide firing mid-press does nothing; the release re-shows the panel and restarts the
        // timer.
        if (MODE.VCR_CONTROL.compareTo(m_Mode) > 0) {
			m_GraphicView.drawVCR(false);
			m_f_VCRHidden = true;
        }
	}

	private void displayCounter(boolean f_DisplayCounter, boolean f_Hide) {
		// Display counter
		if (f_DisplayCounter) {
			displayCounter();
		}
		else {
			hideCounter();
			f_Hide = false;
		}

		// Auto hide counter ?
		m_Handler.removeCallbacks(hideCounterRunnable);
		// Same rule as the bars: cancel any pending hide, then schedule the 16 s hide only when
		// showing.
		if (f_Hide) m_Handler.postDelayed(hideCounterRunnable, AUTO_HIDE_COUNTER_DELAY);
	}
	
	private void displayCounter() {
		m_GraphicView.drawCounter(true);
		m_f_CounterHidden = false;
	}
	
	private Runnable hideCounterRunnable = new Runnable() {
        public void run() {
			hideCounter();
		}
	};
	
	private void hideCounter() {
		m_GraphicView.drawCounter(false);
		m_f_CounterHidden = true;
	}

	/**
	 * Builds the dialog for an id passed to showDialog; Android keeps managed dialogs, so each is
	 * built once per activity.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

	    switch(id) {
	    case CONNECTION_LOST_DIALOG:
			alertDialog = (AlertDialog) createAlertDialog();
			alertDialog.setMessage(getResources().getString(R.string.connection_lost));
			// The OK button and a back-button cancel both lead to connectionLost.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), connectionLostClickListener);
			alertDialog.setOnCancelListener(connectionLostCancelListener);
			break;
	    case PHOTO_NOT_SHOT_DIALOG:
			alertDialog = (AlertDialog) createAlertDialog();
			alertDialog.setMessage(getResources().getString(R.string.photo_not_shot));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), emptyClickListener);
			break;
	    case PERMISSION_WRITE_EXTERNAL_STORAGE:
			alertDialog = (AlertDialog) createAlertDialog();
			alertDialog.setMessage(getResources().getString(R.string.permission_write_external));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), emptyClickListener);
			break;
	    default:
	    	alertDialog = null;
	    }

	    return alertDialog;
	}

	private Dialog createAlertDialog() {
		return new AlertDialog.Builder(Display.this).create();
	}

	DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			connectionLost();
		}
	};

	DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	};

	DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			connectionLost();
		}
	};
	
	/**
	 * CLEAR_TOP closes the activities above DeviceList when one is already in the task, returning
	 * the user there.
	 */
	private void connectionLost() {
		Intent deviceList = new Intent(Display.this, DeviceList.class);
		deviceList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(deviceList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The photo item is added only for exportable cameras.
		if (m_p_Camera.isExportable()) {
			menu.add(0, ADD_PHOTO, 1, R.string.menu_photo).setIcon(android.R.drawable.ic_menu_camera);
		}
		
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ADD_PHOTO:
			snapshot();
			break;
		}
		// super still receives every item, including ADD_PHOTO.
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void snapshot() {
		// Ignored while the progress bar shows; onApplicationChangeState hides it once a bitmap
		// arrives.
		if (!m_ProgressBar.isShown()) {
			if (!m_p_Application.checkpermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Android 6 and later ask at run time; on earlier versions a missing permission
				// can only be reported.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					ApiCompat.requestPermissions(Display.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
				}
				else {
					showDialog(PERMISSION_WRITE_EXTERNAL_STORAGE);
				}
			}
			else {
				// Application takes the photo; flashScreen gives visual feedback.
				m_p_Application.snapshot();
				m_GraphicView.flashScreen();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE:
			// An empty result array means the request was interrupted and is treated like a
			// denial. A grant takes no photo by itself; the next menu selection does.
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				showDialog(PERMISSION_WRITE_EXTERNAL_STORAGE);
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs quit first, then the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			quit();
		return super.onKeyDown(keyCode, event);
	}

	private void quit() {
		VCRContext l_VCRContext;

		switch(m_p_Camera.getM_DisplayMode()) {
		case REAL_TIME:
			break;
		case CALENDAR:
			break;
		case VCR:
			// A fast previous or next step is turned into pause before leaving.
			l_VCRContext = m_p_Camera.getM_VCRContext();										// Get VCR context
			if ((l_VCRContext.getM_VCRControl() == VCRContext.VCR_CONTROL.PREVIOUS_EVENT) || (l_VCRContext.getM_VCRControl() == VCRContext.VCR_CONTROL.NEXT_EVENT))		// if fast previous or next
				l_VCRContext.setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);						// Last start in previous or next event					
			break;
		}
		
		// Removes a pending g7Runnable post so start-up stops with the activity.
		m_Handler.removeCallbacks(g7Runnable);
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x;
		float y;
		int action;
		VCRContext l_VCRContext;

		// Every event goes to the gesture detector first; when GestureListener consumes a tap or
		// double tap, the handling below is skipped.
		x = event.getX();
		y = event.getY();

		// Bypass touch management ?
		if (!m_GestureDetector.onTouchEvent(event)) {
			// If display mode is VCR
			//    and if VCR is not hidden
			//    and if is consultable
			//    and if in VCR zone or mode is already VCR
			if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && m_p_Camera.isConsultable() && !m_f_VCRHidden && ((y > m_GraphicView.getVCRTop()) || (MODE.VCR_CONTROL.compareTo(m_Mode) < 0))) {
				// Once a VCR gesture has started, the VCR branch also keeps the events, so a slide
				// leaving the panel still reaches it.
				l_VCRContext = m_p_Camera.getM_VCRContext();									// Get VCR context

				action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A down is treated as a button press and resets the context's lag.
					m_Pt1 = new Point((int) x, (int) y);
					m_Pt2 = new Point((int) x, (int) y);
					m_Mode = MODE.VCR_BUTTON;
					m_GraphicView.actionVCR(m_Pt1, m_Mode);
					l_VCRContext.setM_Lag(0L);
					break;
				case MotionEvent.ACTION_MOVE:
					m_Pt2 = new Point((int) x, (int) y);
					// A press becomes a slide only after the finger passes the touch slop, and
					// moves reach the GraphicView only as a slide.
					if (m_Mode != MODE.VCR_SLIDE) {
						if (PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2) >= mScaledTouchSlop) m_Mode = MODE.VCR_SLIDE;
					}
					else m_GraphicView.actionVCR(m_Pt2, m_Mode);
					break;
				case MotionEvent.ACTION_UP:
					// The release reports the final point as BUTTON_DONE or SLIDE_DONE, then
					// re-shows the panel and restarts its 16 s auto-hide.
					if (m_Mode == MODE.VCR_BUTTON) {
						m_Mode = MODE.VCR_BUTTON_DONE;	
					}
					else if (m_Mode == MODE.VCR_SLIDE) {
						m_Mode = MODE.VCR_SLIDE_DONE;						
					}
					m_GraphicView.actionVCR(m_Pt2, m_Mode);
					displayVCR(true, true);
					m_Mode = MODE.UNDEFINED;
					break;
				}

				// The control that the GraphicView now holds is copied into the camera's VCR
				// context after each event.
				l_VCRContext.setM_VCRControl(m_GraphicView.getM_VCRControl());
			}
			// If pinch zoom with multi pointer
			else if (modePinchZoom()) {
				action = event.getAction();
				// Masking strips the pointer index bits so that multi-finger actions match the
				// cases.
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_Pt1 = new Point((int) x, (int) y);
					m_ActivePointerId = CompatibilityVersion.getId(event,0);
					m_Mode = MODE.UNDEFINED;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The pointer at index 1 becomes the tracked one; with two or more fingers the
					// start spacing and midpoint are taken and the gesture becomes a zoom.
					m_ActivePointerId = CompatibilityVersion.getId(event,1);
					if (CompatibilityVersion.numberOfPointers(event) > 1) {
						oldDist = PointUtils.spacingBetweenPoints(event);
						m_FocusPt = PointUtils.midPoint(event);
						m_Mode = MODE.ZOOM;
					}
					break;
				case MotionEvent.ACTION_UP:
					// When the last finger lifts, the drawn hints are cleared and only a pan is
					// acted on; a zoom is applied at ACTION_POINTER_UP.
					m_GraphicView.clean();

					float w = m_ImageZoomView.getWidth();
					float h = m_ImageZoomView.getHeight();
					switch (m_Mode) {
					case PAN:
						// Box devices and pilotable cameras move remotely through
						// Application.slide with the view size. Other cameras pan the local view
						// by the drag as a negated fraction of its size: a 100 px drag to the
						// right on a 500 px view gives pan(-0.2, 0).
						if (m_p_Application.getM_p_Device().getType() == Device.DEVICE.EBOO_BOX) {				// If box device
							m_p_Application.slide(m_Pt1, m_Pt2, (int)w, (int)h);
						}
						else if (m_p_Camera.isPilotable()) {													// if pilotable
							m_p_Application.slide(m_Pt1, m_Pt2, (int)w, (int)h);
						}
						else {
							float dx = (m_Pt2.x - m_Pt1.x)/w;
							float dy = (m_Pt2.y - m_Pt1.y)/h;
							mZoomControl.pan(-dx, -dy);
						}
						break;
					}
					m_Mode = MODE.UNDEFINED;
					m_ActivePointerId = INVALID_POINTER_ID;
					break;
				case MotionEvent.ACTION_CANCEL:
					m_ActivePointerId = INVALID_POINTER_ID;	
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Index of the finger that lifted, read from the action bits.
					int pointerIndexUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					int pointerIdUp = CompatibilityVersion.getId(event,pointerIndexUp);

					if (pointerIdUp == m_ActivePointerId) {
						// If the tracked finger lifted, tracking moves to the other of the first
						// two fingers.
						int newPointerIndex = pointerIndexUp == 0 ? 1 : 0;
						m_ActivePointerId = CompatibilityVersion.getId(event,newPointerIndex);
					}
					// A pan of the finger left on the screen starts where it is now.
					m_Pt1 = PointUtils.pointForIndex(event, CompatibilityVersion.findIndex(event, m_ActivePointerId));
					
					m_GraphicView.clean();

					w = m_ImageZoomView.getWidth();
					h = m_ImageZoomView.getHeight();
					switch (m_Mode) {
					case PAN:
						break;
					case ZOOM:
						// The new spacing is capped at the view height, then k = newDist/oldDist:
						// spreading from 200 px to 300 px gives k = 1.5. Local zoom centres on the
						// focus as an offset from the view centre, so focus x 250 in a 1000 px
						// view gives dx 0.25, passed as -0.25.
						if(newDist > h) newDist = h;
						float k = newDist/oldDist;
						if (m_p_Application.getM_p_Device().getType() == Device.DEVICE.EBOO_BOX) {				// If box device
							m_p_Application.zoom(m_FocusPt, k, (int)w, (int)h);
						}
						else if (m_p_Camera.isPilotable()) {													// if pilotable
							m_p_Application.zoom(m_FocusPt, k, (int)w, (int)h);
						}
						else {
							float dx = ((w/2) - m_FocusPt.x)/w;
							float dy = ((h/2) - m_FocusPt.y)/h;
							mZoomControl.zoom(k, -dx, -dy);
						}
						// The last spacing becomes the base for a later zoom.
						oldDist = newDist;
						break;
					}
					
					// Back to UNDEFINED, so the finger left down can start a fresh pan after the
					// slop.
					m_Mode = MODE.UNDEFINED;
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves are ignored until a pointer is tracked.
					if (m_ActivePointerId != INVALID_POINTER_ID) {
						int pointerIndexMove = CompatibilityVersion.findIndex(event, m_ActivePointerId);
						m_Pt2 = PointUtils.pointForIndex(event, pointerIndexMove);
						switch (m_Mode) {
						case PAN:
							m_GraphicView.drawArrows(m_Pt2);
							break;
						case ZOOM:
							m_FocusPt = PointUtils.midPoint(event);
							newDist = PointUtils.spacingBetweenPoints(event);
							// Plus circles are drawn while the fingers spread beyond the start
							// spacing, minus circles otherwise.
							if (oldDist < newDist) {
								m_GraphicView.drawCirclePlus(m_FocusPt, m_Pt2);
							}
							else {
								m_GraphicView.drawCircleMinus(m_FocusPt, m_Pt2);
							}
							break;
						default:
							// A second finger turns an undecided gesture into a zoom.
							if (CompatibilityVersion.numberOfPointers(event) > 1) {
								m_Mode = MODE.ZOOM;
						    }
							// Movement within the system touch slop is still a tap.
							else if (PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2) >= mScaledTouchSlop) {
							    m_Mode = MODE.PAN;
							}
						}
					}
					break;
				}
			}
			// single return or touch without pinch
			else {
				action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					m_Pt1 = new Point((int) x, (int) y);
					m_LongPressHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
					m_Mode = MODE.UNDEFINED;
					break;
				case MotionEvent.ACTION_MOVE:
					m_Pt2 = new Point((int) x, (int) y);
					float dx;
					float dy = m_Pt1.y - m_Pt2.y;
					switch (m_Mode) {
					case PAN:
						m_GraphicView.drawArrows(m_Pt2);
						break;
					case ZOOM:
						if (dy < 0) {
							m_GraphicView.drawCircleMinus(m_Pt1, m_Pt2);
						}
						else {
							m_GraphicView.drawCirclePlus(m_Pt1, m_Pt2);
						}
						break;
					default:
						if (PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2) >= mScaledTouchSlop) {
							if (m_Mode == MODE.ZOOM_TRIG) {
								m_Mode = MODE.ZOOM;
							} else {
								m_LongPressHandler.removeCallbacks(mLongPressRunnable);
								m_Mode = MODE.PAN;
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					m_LongPressHandler.removeCallbacks(mLongPressRunnable);
					
					m_GraphicView.clean();

					float w = m_ImageZoomView.getWidth();
					float h = m_ImageZoomView.getHeight();
					switch (m_Mode) {
					case PAN:
						if (m_p_Application.getM_p_Device().getType() == Device.DEVICE.EBOO_BOX) {				// If box device
							m_p_Application.slide(m_Pt1, m_Pt2, (int)w, (int)h);
						}
						else if (m_p_Camera.isPilotable()) {													// if pilotable
							m_p_Application.slide(m_Pt1, m_Pt2, (int)w, (int)h);
						}
						else {
							dx = (m_Pt2.x - m_Pt1.x)/w;
							dy = (m_Pt2.y - m_Pt1.y)/h;
							mZoomControl.pan(-dx, -dy);
						}
						break;
					case ZOOM:
						dy = m_Pt1.y - m_Pt2.y;
						float D = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
						if(D > h) D = h;
						float k = (float)Math.pow(20, (dy < 0 ? -D : D)/h);
						if (m_p_Application.getM_p_Device().getType() == Device.DEVICE.EBOO_BOX) {				// If box device
							m_p_Application.zoom(m_Pt1, k, (int)w, (int)h);
						}
						else if (m_p_Camera.isPilotable()) {													// if pilotable
							m_p_Application.zoom(m_Pt1, k, (int)w, (int)h);
						}
						else {
							dx = ((w/2) - m_Pt1.x)/w;
							dy = ((h/2) - m_Pt1.y)/h;
							mZoomControl.zoom(k, -dx, -dy);
						}
						break;
					}
					m_Mode = MODE.UNDEFINED;
					break;
				}
			}
		}
		
		return true;
	}

	private final Runnable mLongPressRunnable = new Runnable() {
		public void run() {
			m_Mode = MODE.ZOOM_TRIG;
            mVibrator.vibrate(VIBRATE_TIME);
		}
	};
	
	private boolean modePinchZoom() {
		return true;
	}
	/**
	 * Thin wrappers over the MotionEvent pointer calls used by the pinch handling.
	 */
	private static class CompatibilityVersion {
		public static int numberOfPointers(MotionEvent event)  {
			return event.getPointerCount();
		}
		
		public static int getId(MotionEvent event, int index) {
			return event.getPointerId(index);
		}
		
		public static int findIndex(MotionEvent event, int id) {
			return event.findPointerIndex(id);
		}
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// A tap counts unless it lands on the shown VCR panel of a consultable camera in VCR
			// mode. Returning true stops onTouchEvent from handling the tap again; returning false
			// lets the VCR branch take it.
			if (((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && !m_f_VCRHidden && (event.getY() < m_GraphicView.getVCRTop())) ||
				((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && m_f_VCRHidden) ||
				((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && !m_p_Camera.isConsultable()) ||
				(m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.VCR)) {
				// With the bars hidden, taps cycle: real time shows the bars, while calendar and
				// VCR first show the counter or VCR panel (or the bars when not consultable), and
				// the next tap shows the bars and hides it. With the bars shown, a tap hides them.
				if (m_f_BarsHidden) {
					switch(m_p_Camera.getM_DisplayMode()) {
					case REAL_TIME:
						displayBars(true, true, true);
						break;
					case CALENDAR:
						if (m_f_CounterHidden) {
							if (m_p_Camera.isConsultable()) displayCounter(true, true);
							else displayBars(true, true, true);													// Timeline not consultable, go to display bars
						}
						else {
							displayBars(true, true, true);
							displayCounter(false, false);
						}
						break;
					case VCR:
						if (m_f_VCRHidden) {
							if (m_p_Camera.isConsultable()) displayVCR(true, true);
							else displayBars(true, true, true);													// Timeline not consultable, go to display bars
						}
						else {
							displayBars(true, true, true);
							displayVCR(false, false);
						}
						break;
					}
				}
				else {
					displayBars(false, true, false);
				}
				return true;
			}
	
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// A double tap leaves the activity, using the single-tap zone test without the
			// consultable clause.
			if (((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && !m_f_VCRHidden && (event.getY() < m_GraphicView.getVCRTop())) ||
				((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && m_f_VCRHidden) ||
				(m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.VCR)) {
				quit();
				return true;
			}
	
			return false;
		}
	}

	/**
	 * Display activity result.
	 *
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		long lDate;

		// The camera's date is the fallback when the picker returns no date.
		lDate = m_p_Camera.getM_Date();													// Get current date

		switch (requestCode) {
		case DATE_TIME_PICKER:
			if (resultCode == RESULT_OK) {
				lDate = ((data != null) ? data.getLongExtra(DateTimePicker.DATE, lDate) : lDate);
				m_p_Application.date(lDate);
			}
			// Whether the picker was confirmed or cancelled, the bars hide and the counter shows
			// the camera's date text with auto-hide.
			displayBars(false, false, false);
			m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
			displayCounter(true, true);
			break;
		}
	}

	private Runnable g7Runnable = new Runnable() {
		public void run() {
			int w;
			int h;
	
			switch (m_G7) {
			// INIT only advances and re-posts, letting the layout pass run before the size is
			// read.
			case INIT:																							// Start G7
				m_G7 = G7.INFLATE;
				m_Handler.post(this);
				break;
			case INFLATE:
				w = m_ImageZoomView.getMeasuredWidth();
				h = m_ImageZoomView.getMeasuredHeight();
	
				// A zero size means layout has not run yet; the runnable re-posts until both sides
				// are known.
				if ((w != 0) && (h != 0)) {
					// Sizes are computed on the longer and shorter sides, then put back in order
					// by orientation. Example: a 1080×1920 view at quality 40 gives wi 1920, hi
					// 1080 and ratio 0.5625; the VGA cap makes wi 640 and hi 360, and portrait
					// stores width 360, height 640.
					int wi = Math.max(w, h);																// Max dimension
					int hi = Math.min(w, h);																// Min dimension
					double aspectRatio = (double) hi / (double) wi;												// Aspect ratio
					m_p_Camera.setM_AspectRatio(aspectRatio);													// Save aspect ratio
	
					// Quality bands of at most 25, 50 and 75, and above 75, cap the longer side at
					// 320, 640, 800 or 1280 px; a smaller view keeps its own size.
					if (m_p_Camera.getM_Quality() <= 25) {
						if (wi >= CIF_X) {																		// CIF test
							wi = CIF_X;
							hi = (int)(wi * aspectRatio);
						}
					}
					else if (m_p_Camera.getM_Quality() <= 50) {
						if (wi >= VGA_X) {																		// VGA test
							wi = VGA_X;
							hi = (int)(wi * aspectRatio);
						}
					}
					else if (m_p_Camera.getM_Quality() <= 75) {
						if (wi >= SVGA_X) {																		// SVGA test
							wi = SVGA_X;
							hi = (int) (wi * aspectRatio);
						}
					}
					else {
						if (wi >= HD_X) {														// HD test
							wi = HD_X;
							hi = (int) (wi * aspectRatio);
						}
					}
	
					if (m_Orientation == Configuration.ORIENTATION_PORTRAIT) {
						m_Width = hi;
						m_Height = wi;
					}
					else {
						m_Width = wi;
						m_Height = hi;
					}
	
					// Stored as short, so each side must stay within 32767.
					m_p_Camera.setM_Width((short)m_Width);														// Save camera visible zone
					m_p_Camera.setM_Height((short)m_Height);													// Save camera visible zone
	
					m_G7 = G7.RUN_G7_CONTROL;
				}
				// INFLATE re-posts whether or not the size was found, so the next run either
				// retries or moves on to RUN_G7_CONTROL.
				m_Handler.post(this);
				break;
			case RUN_G7_CONTROL:
				// Runs once, since this state does not re-post.
				m_p_Application.singleViewG7();
				break;
			}
		}
	};

	@Override
	public void onApplicationChangeState(int iState, RET ret) {
		switch (iState) {
		// State 1 means a new image: the bitmap replaces the shown one, the progress bar hides and
		// the counter text is refreshed. State -1 is a failure: PHOTO_NOT_SHOT gets its own
		// dialog, and any other code gets the connection-lost dialog that leads back to the device
		// list.
		case 1:															// If image
			Bitmap imageBitmap = m_p_Camera.getM_ImageBitmap();				// Get real time image bitmap
			if (imageBitmap != null) {
				m_ImageZoomView.setImageBitmap(imageBitmap);				// Set image bitmap
				m_ProgressBar.setVisibility(android.view.View.INVISIBLE);	// Hide progress bar
			}
			m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
			break;
		case -1:																	// If connection lost
			switch(ret) {
			case PHOTO_NOT_SHOT:
				showDialog(PHOTO_NOT_SHOT_DIALOG);
				break;
			default:
				showDialog(CONNECTION_LOST_DIALOG);
				break;
			}
			break;
		}
	}
	
	@Override
	public void finish() {
		// Back, double tap and the finish broadcast all pass here, so each stops G7 before the
		// activity closes.
		m_p_Application.stopG7();
		super.finish();
	}
}
