/*
 * Shows the cameras of one server, chosen by row in a stored server list, as a horizontally paged
 * grid of thumbnails. A swipe past the last or first page connects to the next or previous server
 * row. onCreate reads the server cursor and camera list, then posts a three-state runnable. That
 * runnable builds the pages, picks a thumbnail resolution from the measured cell width and the
 * image quality, and marks the current page's cameras eligible. The Application object performs
 * connections and reports back through onApplicationChangeState, which rebuilds pages on connect,
 * paints new bitmaps on the current page, or shows an error dialog. Servers whose row has
 * "connect" set are first resolved through an HTTP lookup in a background task that yields a
 * tunnel host and port.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the Application as its listener in onResume. Page numbers are 1-based, and
 * the scroll content holds an invisible padding page before page 1 and after the last page, so
 * child index n of the content layout is page n.
 */
public class Multiview extends Activity implements ApplicationListener
{
	// Menu items
	public static final int CAMERA_LIST 			= (Menu.FIRST);
	/**
	 * Also used as the request code for the Display activity, which onActivityResult matches on
	 * return.
	 */
	public static final int DISPLAY					= (Menu.FIRST + 1);

	// Constants
	private static final int CIF_X 				= 352;
	/**
	 * Width and height pairs in pixels; the INFLATE step of g7Runnable copies one pair into the
	 * size requested for each eligible camera.
	 */
	private static final int CIF_Y 				= 288;
	private static final int HVGA_X				= 480;
	private static final int HVGA_Y				= 360;
	private static final int WTV_X				= 560;
	private static final int WTV_Y				= 420;
	private static final int VGA_X				= 640;
	private static final int VGA_Y				= 480;
	private static final int SVGA_X			= 800;
	private static final int SVGA_Y			= 600;
	private static final int XGA_X				= 1024;
	private static final int XGA_Y				= 768;
	private static final int QCIF_X 			= 176;
	private static final int QCIF_Y 			= 144;
	private static final int QVGA_X 			= 320;
	private static final int QVGA_Y 			= 240;
	private static final int SSIF_X 			= 240;
	private static final int SSIF_Y 			= 180;
	private static final int SQCIF_X 			= 128;
	private static final int SQCIF_Y 			= 96;
	private static final int QQVGA_X 			= 160;
	private static final int QQVGA_Y 			= 120;
	/**
	 * Child 0 of the content layout is the leading padding page, so page p starts at camera index
	 * (p - 1) times the thumbnails per page.
	 */
	private static final int FIRST_PAGE_INDEX_OFFSET		= 1;
	/**
	 * Intent extra holding the row of the server cursor to show; it defaults to row 0 and is
	 * passed on unchanged to CameraList.
	 */
	public static final String EBOO_SERVER_CURSOR_POSITION	= "eboo_server_cursor_position";
	/**
	 * Milliseconds before the title or action bar hides itself after being shown with auto-hide.
	 */
	private static final int AUTO_HIDE_BAR_DELAY	= 5000;

	/**
	 * Dialog IDs passed to showDialog and removeDialog and switched on in onCreateDialog; each
	 * must stay distinct so removeDialog clears the right one.
	 */
	static final int PROGRESS_CONNECTION_DIALOG			= 1;
   static final int IDENTIFICATION_DIALOG					= 2;
	static final int NO_CAMERA_DIALOG						= 3;
	static final int CONNECTION_LOST_DIALOG				= 0;
	static final int SERVER_NOT_REACHABLE_DIALOG			= 4;
	static final int NO_NETWORK_DIALOG						= 5;
	static final int INCOMPATIBLE_APPLICATION_DIALOG	= 6;
	static final int SERVICE_NOT_REACHABLE_DIALOG		= 7;
	static final int SERVICE_EXPIRED_DIALOG				= 8;
	static final int SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG			= 9;

   private Application	 						m_p_Application;
   private EbooBox 								m_p_EbooBox;
	private int										m_Orientation;
	private BroadcastReceiver						m_FinishReceiver;
	/**
	 * True from connectAnotherServer until a connection state arrives or the user cancels. It
	 * decides whether a network failure reads as an unreachable server or as a lost connection.
	 */
	boolean											m_f_ConnectingAnotherServer;
	private Cursor 								m_EbooServerCursor;
	private DatabaseAdapter	 					m_DbHelper;
	/**
	 * m_CurrentPage below stays within 1..m_NumberOfPages; the page control widget takes it minus
	 * one.
	 */
	private int 									m_NumberOfItems;
	private int 									m_NumberOfPages;
	private int 									m_CurrentPage;
	/**
	 * Row in m_EbooServerCursor of the server whose cameras are shown; swipes past either end move
	 * it by one.
	 */
	private	int 									m_EbooServerCursorPosition;								
	private enum G7 { INIT, INFLATE, SET_CAMERA }
	/**
	 * Current step of g7Runnable; set to INIT by onCreate and on rotation.
	 */
	private G7										m_G7;										
	private Handler								m_Handler;
	/**
	 * Zero until the INFLATE step runs; applied to cameras in setEligibleCamera and again when the
	 * Display activity returns.
	 */
	private int											m_ThumbnailImageWidth;
	private int											m_ThumbnailImageHeight;
	/**
	 * Touch-down point and latest move point; their x distance at ACTION_UP decides whether a drag
	 * turns the page.
	 */
	private Point 									m_Pt1;
	private Point 									m_Pt2;
	private GestureDetector						m_GestureDetector;
	/**
	 * Kept so cancelConnection can cancel a lookup still in flight.
	 */
	private FetchProductCodeConnectInformation		m_FetchProductCodeConnectInformation;
	/**
	 * Set by displayBars and hideBars; a confirmed single tap reads it to toggle the bars.
	 */
	boolean											m_f_BarsHidden;

	//////////////////////////////////////////////////////////////////
	// Widget objects
	//////////////////////////////////////////////////////////////////
	private HorizontalScrollView 				m_HorizontalScroll;
	private LinearLayout 						m_ContentScroll;
	private TextView								m_Title;
	private PageControlView						m_PageControlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller gets RESULT_OK whichever path later finishes this activity.
		setResult(RESULT_OK, new Intent());

      m_p_Application = (Application) getApplication();
      m_p_EbooBox = m_p_Application.getM_p_EbooBox();

		// Create the cursor from keys and values in the Eboo server dB  
		m_DbHelper = m_p_Application.getM_DbModel();
		m_EbooServerCursor = m_DbHelper.fetchAllDeviceForTable(DeviceList.EBOO_SERVER_SECTION);
		// Hands the cursor's lifecycle to the activity, so it is deactivated and requeried with
		// the activity's own lifecycle.
		startManagingCursor(m_EbooServerCursor);
		
		// Get the cursor position to connect/disconnect from the right server 
		m_EbooServerCursorPosition = getIntent().getIntExtra(EBOO_SERVER_CURSOR_POSITION, 0);
		// With no extra, row 0 is used; connectAnotherServer moves the cursor again before reading
		// a row.
		m_EbooServerCursor.moveToPosition(m_EbooServerCursorPosition);

		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Overlay action bar if supported, otherwise no title bar
		if (isActionBarSupported()) {
			// Window features must be requested before setContentView below; Android throws if
			// content has already been added.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			setTitle(R.string.multiview_title);
		} else
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// Set the layout
		setContentView(R.layout.multiview);

		// Get device orientation
		m_Orientation = getResources().getConfiguration().orientation;
		
		// Create a receiver to catch finish message and close the activity
		m_FinishReceiver = new BroadcastReceiver() {
				
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		
		// From API 34, receivers for non-system broadcasts need an export flag;
		// RECEIVER_NOT_EXPORTED accepts the "finish" broadcast only from within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		}

		// Get views
		findViews();
		
		// Initialize
		m_NumberOfItems = m_p_EbooBox.getM_CameraList().size();
		// The float cast avoids integer division before ceil. For example, with four thumbnails
		// per page, 10 cameras give ceil(2.5) = 3 pages, while zero cameras give zero pages.
		m_NumberOfPages = (int) Math.ceil((float)m_NumberOfItems / ThumbnailPage.NB_THUMBNAILS_PER_PAGE);
		m_CurrentPage = 1;
		m_Title.setText(R.string.multiview_title);
		m_Handler = new Handler();
		// Fed from onTouchListener; it turns taps into bar toggles and double taps into opening a
		// camera.
		m_GestureDetector = new GestureDetector(this, new GestureListener());

		// Setup listeners
		m_HorizontalScroll.setOnTouchListener(onTouchListener);
		m_HorizontalScroll.setOnKeyListener(onKeyListener);
		m_HorizontalScroll.setHorizontalScrollBarEnabled(false);
		m_HorizontalScroll.setFadingEdgeLength(0);
		m_HorizontalScroll.setHorizontalFadingEdgeEnabled(false);
		m_PageControlView.setOnTouchListener(onTouchListener);
		
		// Setup content
		m_G7 = G7.INIT;
		// Posting lets onCreate return and layout run before the first step; the later INFLATE
		// step relies on the views being measured.
		m_Handler.post(g7Runnable);
	}
	
	/**
	 * Three-step sequence, each step posting itself again to advance. INIT builds pages and
	 * scrolls to the current page. INFLATE waits for a measured cell and picks the resolution.
	 * SET_CAMERA marks eligible cameras and calls the application's multiviewG7, then stops
	 * without reposting.
	 */
	private Runnable g7Runnable = new Runnable() 
	{
		public void run() {
			
			switch (m_G7)
			{
				case INIT:
					
					loadPages();
					m_PageControlView.setM_NumberOfPages(m_NumberOfPages);
					// The page control counts from zero while m_CurrentPage counts from one.
					m_PageControlView.setM_CurrentPage(m_CurrentPage - 1);
					scrollToPage(m_CurrentPage);
					m_G7 = G7.INFLATE;
					m_Handler.post(this);
					break;
					
				case INFLATE:

					/**
					 * Calculate the resolution to use 
					 *
					 */
					ThumbnailPage thumbnailPage = ((ThumbnailPage)m_ContentScroll.getChildAt(1));
					// Child 1 is the first real page, because child 0 is padding; its first cell
					// stands for the size of every cell.
					FrameLayout frameLayout = thumbnailPage.getM_ThumbnailArray().get(0);
					int imageWidth = frameLayout.getMeasuredWidth();
					int imageHeight = frameLayout.getMeasuredHeight();
					
					// Wait until the thumbnail has been measured
					if (imageWidth == 0 || imageHeight == 0) {
						// A zero size means layout has not measured the cell yet, so the step is
						// retried on the next pass of the main loop.
						m_Handler.post(this);
						break;
					}
					
					// The cell width band sets the largest size allowed, and the image quality
					// steps it down. For example, a 500-pixel cell falls in the 480..559 band:
					// quality 60 gives 560x420, quality 40 gives 352x288, and quality 20 gives
					// 176x144.
					if (imageWidth < CIF_X) {
						
				 		// Below 352 pixels only two sizes are possible.
				 		if (m_p_EbooBox.getM_ImageQuality() <= 25) {
				 			
				 			m_ThumbnailImageWidth = QCIF_X; 
				 			m_ThumbnailImageHeight = QCIF_Y; 
				 		} else { 
				 			
				 			m_ThumbnailImageWidth = CIF_X; 
				 			m_ThumbnailImageHeight = CIF_Y;
				 		}

					} else if (imageWidth < HVGA_X ) {

						if (m_p_EbooBox.getM_ImageQuality() <= 25) {
				 			
				 			m_ThumbnailImageWidth = QCIF_X; 
				 			m_ThumbnailImageHeight = QCIF_Y; 
						} else if (m_p_EbooBox.getM_ImageQuality() <= 50) {
				 			
				 			m_ThumbnailImageWidth = CIF_X; 
				 			m_ThumbnailImageHeight = CIF_Y;
						} else {

							m_ThumbnailImageWidth = HVGA_X; 
				 			m_ThumbnailImageHeight = HVGA_Y;
						}

					} else if (imageWidth < WTV_X ) {
						
						if (m_p_EbooBox.getM_ImageQuality() <= 25) {
				 			
				 			m_ThumbnailImageWidth = QCIF_X; 
				 			m_ThumbnailImageHeight = QCIF_Y; 
						} else if (m_p_EbooBox.getM_ImageQuality() <= 50) {
				 			
				 			m_ThumbnailImageWidth = CIF_X; 
				 			m_ThumbnailImageHeight = CIF_Y;
						} else {

							m_ThumbnailImageWidth = WTV_X; 
				 			m_ThumbnailImageHeight = WTV_Y;
						}

					} else if (imageWidth < VGA_X ) {

						if (m_p_EbooBox.getM_ImageQuality() <= 25) {
				 			
				 			m_ThumbnailImageWidth = QCIF_X; 
				 			m_ThumbnailImageHeight = QCIF_Y; 
						} else if (m_p_EbooBox.getM_ImageQuality() <= 50) {
				 			
				 			m_ThumbnailImageWidth = CIF_X; 
				 			m_ThumbnailImageHeight = CIF_Y;
						} else {

							m_ThumbnailImageWidth = VGA_X; 
				 			m_ThumbnailImageHeight = VGA_Y;
						}

					} else {

						// SVGA more than VGA (640x480)
						if (m_p_EbooBox.getM_ImageQuality() <= 25) {
				 			
				 			m_ThumbnailImageWidth = QCIF_X; 
				 			m_ThumbnailImageHeight = QCIF_Y; 
						} else if (m_p_EbooBox.getM_ImageQuality() <= 50) {
				 			
				 			m_ThumbnailImageWidth = CIF_X; 
				 			m_ThumbnailImageHeight = CIF_Y;
						} else if (m_p_EbooBox.getM_ImageQuality() <= 75) {

							m_ThumbnailImageWidth = VGA_X; 
				 			m_ThumbnailImageHeight = VGA_Y;
						} else {

							m_ThumbnailImageWidth = SVGA_X; 
				 			m_ThumbnailImageHeight = SVGA_Y;
						}						
					}
					
					m_G7 = G7.SET_CAMERA;					
					m_Handler.post(this);
					break;

				case SET_CAMERA:
					
					// The sequence ends here; it only starts again when INIT is posted on
					// rotation.
					setEligibleCamera();
					m_p_Application.multiviewG7();
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Posted with a delay by displayBars when auto-hide is requested; displayBars removes it
	 * before each new post, so only the latest timer fires.
	 */
	private Runnable hideBarsRunnable = new Runnable() {
		public void run() {
			hideBars(true);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

        // Check for rotation
		if (m_Orientation != newConfig.orientation) {
			// The page layout depends on display width, so a rotation restarts the sequence from
			// INIT to rebuild pages and choose the resolution again.
			m_p_Application.rotation();
			m_G7 = G7.INIT;
			m_Handler.post(g7Runnable);
			m_Orientation = newConfig.orientation;
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		// Each return to the foreground re-registers this activity for state callbacks and
		// increments the focus counter that onPause decrements.
		m_p_Application.setListener(this);
		m_p_Application.incCounterFocus();

		// Show bars
		displayBars(true, false, true);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		m_p_Application.decCounterFocus();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the receiver must not outlive the activity.
		unregisterReceiver(m_FinishReceiver);
		m_FinishReceiver = null;
		m_ContentScroll.removeAllViews();
		super.onDestroy();
	}
	
	private void displayBars(boolean f_On, boolean f_Animate, boolean f_AutoHide) 
	{
		// Hiding forces auto-hide off, so a hide never schedules another hide.
		if (f_On == true) displayBars(f_Animate); else {
			hideBars(f_Animate);
			f_AutoHide = false;
		}

		m_Handler.removeCallbacks(hideBarsRunnable);
		if (f_AutoHide) m_Handler.postDelayed(hideBarsRunnable, AUTO_HIDE_BAR_DELAY);
	}
	
	// Display title bar
	private void displayBars(boolean f_Animate)
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		// A zero duration makes the fade take effect at once.
		if (!f_Animate) animation.setDuration(0);
		
		if (isActionBarSupported()) getActionBar().show(); 
		else m_Title.startAnimation(animation);
		
		m_f_BarsHidden = false;
	}

	// Hide title bar
	private void hideBars(boolean f_Animate)
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		if (!f_Animate) animation.setDuration(0);
		
		if (isActionBarSupported()) getActionBar().hide(); 
		else m_Title.startAnimation(animation);
		
		m_f_BarsHidden = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu a_Menu)
	{
		super.onCreateOptionsMenu(a_Menu);
		// When user wants to see complete camera list
		a_Menu.add(0, CAMERA_LIST, 0, R.string.menu_camera_list).setIcon(R.drawable.ic_menu_list);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId())
		{
			// Opens the full camera list for the same server row and closes this screen; finish
			// also calls stopG7.
			case CAMERA_LIST:
				
				Intent intent = new Intent(Multiview.this, CameraList.class);
				intent.putExtra(EBOO_SERVER_CURSOR_POSITION, m_EbooServerCursorPosition);
				startActivity(intent);
				
				m_p_Application.setM_SettingMultiview(false);
				finish();
				
				break;
				
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item); 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Drops any pending sequence step so none runs after the activity finishes.
			m_Handler.removeCallbacks(g7Runnable);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findViews() {
		m_Title = (TextView) findViewById(R.id.multiview_title);
		m_HorizontalScroll = (HorizontalScrollView) findViewById(R.id.multiview_horizontal_scroll);
		m_ContentScroll = (LinearLayout) findViewById(R.id.multiview_content_scroll);
		m_PageControlView = (PageControlView) findViewById(R.id.multiview_page_control);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// DIALOG BLOCK
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int a_DlgID) {
		
		// Unknown IDs leave this null, which is returned as is.
		Dialog l_Dialog = null;
		
	    switch(a_DlgID)
	    {
	       case PROGRESS_CONNECTION_DIALOG:
	    	   
			   // Both the Cancel button and a back-key cancel route to cancelConnection.
			   l_Dialog = createProgressDialog();
	           ((ProgressDialog)l_Dialog).setMessage(getResources().getString(R.string.connection));
	           ((ProgressDialog)l_Dialog).setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_cancel), cancelConnectionClickListener);
	           ((ProgressDialog)l_Dialog).setOnCancelListener(cancelConnectionCancelListener);
	           break;

	       case IDENTIFICATION_DIALOG:

	    	   l_Dialog = createAlertDialog();
		       l_Dialog.setTitle(getResources().getString(R.string.access_denied));
		       ((AlertDialog) l_Dialog).setMessage(getResources().getString(R.string.check_login_password));
		       break;
		
	       case NO_CAMERA_DIALOG:

		       l_Dialog = createAlertDialog();
		       l_Dialog.setTitle(getResources().getString(R.string.no_camera));
		       ((AlertDialog) l_Dialog).setMessage(getResources().getString(R.string.check_server_settings));
		       break;
		
	       case CONNECTION_LOST_DIALOG:

	    	   // Built without the shared OK button so that its OK and its cancel both go to
	    	   // connectionLost rather than emptyListener.
	    	   l_Dialog = createSimpleAlertDialog(); 
	    	   ((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.connection_lost));
	    	   ((AlertDialog)l_Dialog).setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), connectionLostClickListener);
	    	   ((AlertDialog)l_Dialog).setOnCancelListener(connectionLostCancelListener);
		       break;

	       case SERVER_NOT_REACHABLE_DIALOG:
	    	   
	    	   l_Dialog = createAlertDialog();
	    	   l_Dialog.setTitle(getResources().getString(R.string.server_unreachable));
	    	   ((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.check_server_settings_connectivity));
	    	   break;
	      
	       case NO_NETWORK_DIALOG:
	    	   l_Dialog = createAlertDialog();
	    	   l_Dialog.setTitle(getResources().getString(R.string.network_not_found));
	    	   ((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
	    	   break;
	    	   
	       case INCOMPATIBLE_APPLICATION_DIALOG:
	    	   l_Dialog = createAlertDialog();
	    	   l_Dialog.setTitle(getResources().getString(R.string.access_denied));
	    	   ((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.check_server_compatibility));
	    	   break;

			case SERVICE_NOT_REACHABLE_DIALOG:
				l_Dialog = createAlertDialog();
				l_Dialog.setTitle(getResources().getString(R.string.connect_service_unreachable));
				((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.connect_check_server_accessing));
				break;

			case SERVICE_EXPIRED_DIALOG:
				l_Dialog = createAlertDialog();
				l_Dialog.setTitle(getResources().getString(R.string.connect_expired_service));
				((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.connect_please_contact_your_dealer));
				break;
				
			case SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG:
				l_Dialog = createAlertDialog();
				l_Dialog.setTitle(getResources().getString(R.string.connect_product_code_not_found));
				((AlertDialog)l_Dialog).setMessage(getResources().getString(R.string.connect_check_server_settings));
				break;
	    }
	   
	    return l_Dialog;
	}
	
	private Dialog createSimpleAlertDialog()
	{
		return new AlertDialog.Builder(this).create();
	}

	private Dialog createProgressDialog()
	{
	    ProgressDialog l_ProgressDialog = new ProgressDialog(this); 
	    l_ProgressDialog.setProgress(0);
		   
	    return l_ProgressDialog;
	}

	private Dialog createAlertDialog()
	{
		AlertDialog.Builder l_DialogBuilder = new AlertDialog.Builder(this);
		
		// Every dialog built here finishes the activity when OK is pressed, through emptyListener.
		l_DialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), emptyListener);
		l_DialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		
		return l_DialogBuilder.create();
	}

	/**
	 * Clears the switching flag before finishing, so no later callback treats the connection
	 * attempt as in progress.
	 */
	DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			m_f_ConnectingAnotherServer = false;
			finish();
		}
	};
	
	DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			connectionLost();
		}
	};
	
	DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			connectionLost();
		}
	};
	
	DialogInterface.OnClickListener cancelConnectionClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			cancelConnection();
		}
	};
	
	DialogInterface.OnCancelListener cancelConnectionCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			cancelConnection();
		}
	};
	
	private void connectionLost() {
		finish();
	}
	
	/**
	 * Removing rather than dismissing the dialog discards it, so a later showDialog builds a fresh
	 * one.
	 */
	private void cancelConnection() {
		removeDialog(PROGRESS_CONNECTION_DIALOG);
		m_f_ConnectingAnotherServer = false;

		// Cancel an eventual ongoing asynchronous task
		if (m_FetchProductCodeConnectInformation != null)
			m_FetchProductCodeConnectInformation.cancel(true);
		
		finish();
	}
	

	//////////////////////////////////////////////////////////////////////////////////////
	//
	//
	// SCROLLVIEW BLOCK
	//
	//
	//////////////////////////////////////////////////////////////////////////////////////
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The scroll view's events go to the gesture detector first; only events it does not
			// consume feed the swipe tracking below.
			float l_x = event.getX();
			float l_y = event.getY();
			
			if (v instanceof HorizontalScrollView) {
				
				if (!m_GestureDetector.onTouchEvent(event)) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							m_Pt1 = new Point((int) l_x, (int) l_y);
							m_Pt2 = new Point((int) l_x, (int) l_y);
							break;
							
						case MotionEvent.ACTION_MOVE:
		
							m_Pt2 = new Point((int) l_x, (int) l_y);
							break;
		
						case MotionEvent.ACTION_UP:
		
							
							// At release, a drag longer than half the page control's width turns
							// the page. For example, with a 1080-pixel control the threshold is
							// 540, and a drag from x=900 to x=200 gives a delta of -700, which
							// moves to the next page.
							int l_Position = m_EbooServerCursorPosition;
							int l_MaxPosition = m_EbooServerCursor.getCount();
							int l_Delta = m_Pt2.x - m_Pt1.x;
							
							if (Math.abs(l_Delta) > m_PageControlView.getWidth() / 2) {
								if (l_Delta < 0) { 
									// incCurrentPage returns false only on the last page, so a
									// further left swipe there switches to the next server row, if
									// one exists.
									if (!incCurrentPage()) {
										// Swipe left to display next server thumbnails
										if (l_Position < l_MaxPosition - 1) {
											
											// The current device is reset and the box reference
											// dropped; state 0 of onApplicationChangeState takes
											// the new box from the application.
											m_p_Application.resetDevice();
											m_p_EbooBox = null;
											m_EbooServerCursorPosition = l_Position + 1;
											connectAnotherServer(m_EbooServerCursorPosition);
										}
									}
								} else 
									if (!decCurrentPage()) {
										// Swipe right to display previous server thumbnails
										if (l_Position > 0) {
											
											m_p_Application.resetDevice();
											m_p_EbooBox = null;
											m_EbooServerCursorPosition = l_Position - 1;
											connectAnotherServer(m_EbooServerCursorPosition);
										}
									}
							}
							// Runs even when no page changed, so a short drag snaps back to the
							// current page; returning true keeps the scroll view from settling at
							// the raw drag position.
							m_PageControlView.setM_CurrentPage(m_CurrentPage - 1);
							scrollToPage(m_CurrentPage);
							return (true);
					}
				}
			} else if (v instanceof PageControlView) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// A tap on the right half of the page control moves forward one page, and
						// a tap on the left half moves back; neither changes server at the ends.
						if (l_x > m_PageControlView.getWidth() / 2) incCurrentPage();
						else decCurrentPage();
						m_PageControlView.setM_CurrentPage(m_CurrentPage - 1);
						scrollToPage(m_CurrentPage);
						return(true);
				}
				
			}
			return(false);
		}
	};
	
	/**
	 * D-pad left and right change page on key-up only; the key-down events are consumed too, so
	 * the scroll view never moves by itself.
	 */
	View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (v instanceof HorizontalScrollView) {
				
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						decCurrentPage();
						m_PageControlView.setM_CurrentPage(m_CurrentPage - 1);
						scrollToPage(m_CurrentPage);
					}
					return(true);
				}
				
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						incCurrentPage();
						m_PageControlView.setM_CurrentPage(m_CurrentPage - 1);
						scrollToPage(m_CurrentPage);
					}
					return(true);
				}
			}
			return false;
		}
	};
	
	/**
	 * A confirmed single tap toggles the bars: showing them schedules auto-hide, while hiding
	 * cancels it. A double tap opens the tapped camera.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			if (m_f_BarsHidden) {
				displayBars(true, true, true);
				return(true);
			}

			displayBars(false, true, false);
			return(true);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			doubleTap(e);
			return(true);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Returning false leaves the release of a fling unconsumed, so the ACTION_UP swipe
			// handling in onTouchListener still runs.
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadPages() {
		
		android.view.Display l_Display = getWindowManager().getDefaultDisplay();
	   
	   LayoutInflater l_LayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   ThumbnailPage l_ThumbnailPage;

	   // Clear previous page
	   m_ContentScroll.removeAllViews();
	   
	   for (int l_Page = 0; l_Page < m_NumberOfPages + 2 * FIRST_PAGE_INDEX_OFFSET; l_Page++) {
		   
		   // Create current page
		   l_ThumbnailPage = (ThumbnailPage) l_LayoutInflater.inflate(R.layout.thumbnail_page, m_ContentScroll, false);
		   
		   // Every page takes the full display width so that one page fills the viewport exactly
		   // when scrolled to.
		   l_ThumbnailPage.getLayoutParams().width = l_Display.getWidth();
		   
		   if (l_Page != 0 && l_Page !=  m_NumberOfPages + 1) {  

			   // Get thumbnail array
			   List<FrameLayout> l_ThumbnailArray = l_ThumbnailPage.getM_ThumbnailArray();

			   // Set up each thumbnail of current page
			   for (int l_Thumbnail = 0; l_Thumbnail < l_ThumbnailArray.size(); l_Thumbnail++) {
				   
				   // Retrieve the global index for current camera
				   int l_Position = (l_Page - FIRST_PAGE_INDEX_OFFSET) * l_ThumbnailArray.size() + l_Thumbnail;
				   				   
				   // Format current thumbnail
				   FrameLayout l_FrameLayout = l_ThumbnailArray.get(l_Thumbnail);
				   
				   // Cells past the last camera are hidden and disabled, while keeping their place
				   // in the grid.
				   if (l_Position < m_NumberOfItems) {
					   
					   // Set caption
					   Camera l_CurrentCamera = m_p_EbooBox.getM_CameraList().get(l_Position);
					   TextView l_CaptionTextView = (TextView) l_FrameLayout.findViewById(R.id.thumbnail_title);
					   l_CaptionTextView.setText(l_CurrentCamera.getM_Name());
					   l_CaptionTextView.setBackgroundColor(getResources().getColor(R.color.thumbnail_title_background));
				   } else {

					   // No more camera to display
					   l_FrameLayout.setVisibility(View.INVISIBLE);
					   l_FrameLayout.setEnabled(false);
				   }
			   }
		   } else {

			   // Set first and last page to invisible
			   l_ThumbnailPage.setVisibility(View.INVISIBLE);
		   }		   
		   m_ContentScroll.addView(l_ThumbnailPage);
		   
		   // Force layout invalidation
		   l_ThumbnailPage.invalidate();
	   }
	   
	   // Set content view width to equal the number of pages times display width
	   m_ContentScroll.getLayoutParams().width = (m_NumberOfPages + 2 * FIRST_PAGE_INDEX_OFFSET) * l_Display.getWidth();
   
	   // Force layout invalidation
	   m_ContentScroll.invalidate();
	}
	
	/**
	 * Shows the progress dialog, then reads the selected row. A positive "connect" column routes
	 * through the tunnel lookup using the product code, login and password; otherwise the stored
	 * host, port and loopback values go straight to the application. In both cases the outcome
	 * arrives through onApplicationChangeState.
	 */
	private void connectAnotherServer(int p_CursorPos) {

		// Display progress dialog
		showDialog(PROGRESS_CONNECTION_DIALOG); 

		m_EbooServerCursor.moveToPosition(p_CursorPos);
		String p_EbooServerHost = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("ip_address"));
		String p_EbooServerPort = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("port"));
		String p_EbooServerLoopbackHost = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("ip_loopback"));
		String p_EbooServerLoopbackPort = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("port_loopback"));
		String p_EbooServerLogin = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("login"));
		String p_EbooServerPassword = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("password"));
		int connect = m_EbooServerCursor.getInt((m_EbooServerCursor.getColumnIndexOrThrow("connect")));
		// Set before either path starts, so any state callback or lookup failure is read as part
		// of this switch.
		m_f_ConnectingAnotherServer = true;
		
		if (connect > 0) {
			String p_EbooServerProductCodeConnect = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("product_code_connect"));
			String[] args = { p_EbooServerProductCodeConnect, p_EbooServerLogin, p_EbooServerPassword };
			m_FetchProductCodeConnectInformation = new FetchProductCodeConnectInformation();
			m_FetchProductCodeConnectInformation.execute(args);
		} else {
			m_p_Application.connectEbooServer(p_EbooServerHost, p_EbooServerPort, p_EbooServerLoopbackHost, p_EbooServerLoopbackPort, p_EbooServerLogin, p_EbooServerPassword);
		}
	}
	
	/**
	 * Returns false at the last page without changing anything; on success, setM_CurrentPage
	 * updates eligibility and notifies the application.
	 */
	private boolean incCurrentPage()
	{
		Boolean l_NewPage = false;
		
		if (m_CurrentPage < m_NumberOfPages) {
			l_NewPage = true;
			setM_CurrentPage(m_CurrentPage + 1);
		}
		
		return(l_NewPage);
	}

	/**
	 * Returns false at page 1, which the swipe handler reads as a request for the previous server.
	 */
	private boolean decCurrentPage()
	{
		Boolean l_NewPage = false;
		
		if (m_CurrentPage > FIRST_PAGE_INDEX_OFFSET) {
			l_NewPage = true;
			setM_CurrentPage(m_CurrentPage - 1);
		}

		return (l_NewPage);
	}
	
	/**
	 * Page width is content width divided by the child count, and the target is page times that
	 * width. For example, a 5400-pixel content with five children gives 1080, so page 2 lands at
	 * x=2160, just past the padding page.
	 */
	private void scrollToPage(final int a_Page) 
	{		
		float l_PageCount = m_ContentScroll.getChildCount();
		float l_PageWidth = m_ContentScroll.getLayoutParams().width / l_PageCount; 

		int l_x = (int) (a_Page * l_PageWidth);

		m_HorizontalScroll.smoothScrollTo(l_x, 0);
		// smoothScrollTo animates, so the position usually lags; reposting repeats the call each
		// loop pass until the scroll position matches the target.
		if (m_HorizontalScroll.getScrollX() != l_x)	m_Handler.post(scrollToPageRunnable);
	}
	
	private Runnable scrollToPageRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Re-reads m_CurrentPage, so a page change during the animation redirects the scroll.
			scrollToPage(m_CurrentPage);
		}
	};

	/**
	 * First clears eligibility on every camera. It then keeps pages within one of the current
	 * page, plus the far end page when on page 1 or the last page. Only the current page's cameras
	 * become eligible, at the chosen size. Every other page has its images cleared and its
	 * spinners shown.
	 */
	private void setEligibleCamera() 
	{		
		for (int l_Position = 0; l_Position < m_p_EbooBox.getM_CameraList().size(); l_Position++)
			m_p_EbooBox.getM_CameraList().get(l_Position).setM_f_Eligible(false);
		
		for (int l_Page = FIRST_PAGE_INDEX_OFFSET; l_Page < m_NumberOfPages + FIRST_PAGE_INDEX_OFFSET; l_Page++) {

			ThumbnailPage l_ThumbnailPage = (ThumbnailPage) m_ContentScroll.getChildAt(l_Page);
			List<FrameLayout> l_ThumbnailArray = l_ThumbnailPage.getM_ThumbnailArray();
			int l_ThumbnailCount = l_ThumbnailPage.getThumbnailCount();

			// For example, with five pages and page 1 current, pages 1 and 2 are within range and
			// page 5 is kept by the wrap rule, while pages 3 and 4 are cleared.
			if (	(!(l_Page < (m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) || l_Page > (m_CurrentPage + FIRST_PAGE_INDEX_OFFSET))) 
					|| ((m_CurrentPage == FIRST_PAGE_INDEX_OFFSET) && (l_Page == m_NumberOfPages))
					|| (m_CurrentPage == m_NumberOfPages) && (l_Page == FIRST_PAGE_INDEX_OFFSET)) {

				if (l_Page == m_CurrentPage) {
					for (int l_Thumbnail = 0; l_Thumbnail < l_ThumbnailCount; l_Thumbnail++) {
						
						int l_Position = (l_Page - FIRST_PAGE_INDEX_OFFSET) * l_ThumbnailCount + l_Thumbnail;
						if (l_Position < m_NumberOfItems) {
							Camera l_CurrentCamera = m_p_EbooBox.getM_CameraList().get(l_Position);
							// The short cast holds every size picked in INFLATE, the largest being
							// 800x600.
							l_CurrentCamera.setM_Width((short)m_ThumbnailImageWidth);
							l_CurrentCamera.setM_Height((short)m_ThumbnailImageHeight);
							l_CurrentCamera.setM_f_Eligible(true);							
						}
					}
				}
			} else {

				for (int l_Thumbnail = 0; l_Thumbnail < l_ThumbnailCount; l_Thumbnail++) {

					FrameLayout l_FrameLayout = l_ThumbnailArray.get(l_Thumbnail);
					ImageView l_ImageView = (ImageView) l_FrameLayout.findViewById(R.id.thumbnail_image);
					l_ImageView.setImageBitmap(null);
					l_ImageView.setBackgroundColor(getResources().getColor(R.color.thumbnail_empty));
					
					ProgressBar l_ProgressBar = (ProgressBar) l_FrameLayout.findViewById(R.id.thumbnail_progress_bar);
					l_ProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Maps the tap position in the visible viewport to a grid cell on the current page. For
	 * example, with a 1000x600 viewport and a 2x2 grid, a tap at (700, 200) gives column 1 and row
	 * 0; on page 2 with four cells per page that is camera 0*2 + 1 + 4 = 5.
	 */
	private void doubleTap(MotionEvent a_MotionEvent) {

		// Get viewport size
    	Rect l_Viewport = new Rect();
    	m_HorizontalScroll.getLocalVisibleRect(l_Viewport);
    	ThumbnailPage l_ThumbnailPage = (ThumbnailPage) m_ContentScroll.getChildAt(m_CurrentPage);
    	float l_ViewportWidth = l_Viewport.width();
		float l_ViewportHeight = l_Viewport.height();
		int l_NumberOfThumbnailsPerRow = l_ThumbnailPage.getThumbnailCountPerRow();
		int l_NumberOfThumbnailsPerColumn = l_ThumbnailPage.getThumbnailCountPerColumn();

		// Calculate column and line index
		int l_ThumbnailColumn = (int) (a_MotionEvent.getX() * l_NumberOfThumbnailsPerRow / l_ViewportWidth);
		int l_ThumbnailRow = (int) (a_MotionEvent.getY() * l_NumberOfThumbnailsPerColumn / l_ViewportHeight);
		
		// Retrieve the tapped thumbnail index
		int l_ThumbnailPosition = l_ThumbnailRow * l_NumberOfThumbnailsPerRow + l_ThumbnailColumn + (m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) * l_ThumbnailPage.getThumbnailCount();
		
		// Check if doubled tapped thumbnail exists
		if (l_ThumbnailPosition < m_NumberOfItems) {
			
			Camera l_CurrentCamera = m_p_EbooBox.getM_CameraList().get(l_ThumbnailPosition);
			// Hands the camera to the application and calls stopG7 before opening Display;
			// onActivityResult restores the thumbnail size and calls multiviewG7 again.
			m_p_Application.setM_p_Camera(l_CurrentCamera);
			m_p_Application.stopG7();
			
			Intent l_Intent = new Intent(Multiview.this, Display.class);
			startActivityForResult(l_Intent, DISPLAY);
		}
	}


	////////////////////////////////////////////////////////////////////////////
	//
	// APPLICATION LISTENER BLOCK
	//
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onApplicationChangeState(int a_State, RET a_Ret) {
		
		// Any state ends a pending server switch, so its progress dialog goes away whatever the
		// outcome.
		if (m_f_ConnectingAnotherServer) removeDialog(PROGRESS_CONNECTION_DIALOG);
		
		switch (a_State) {
		
			case 0:	// Connected

				m_f_ConnectingAnotherServer = false;
				// Adopts the newly connected server's box, rebuilds the pages from page 1, and
				// restarts thumbnail updates.
				m_p_EbooBox = m_p_Application.getM_p_EbooBox();
				resetScrollView();
				setEligibleCamera();
				m_p_Application.multiviewG7();
				break;
			
			case 1:	// New thumbnail images
				
				// Only the current page's cells are refreshed, and only for cameras that are both
				// eligible and flagged with a new, non-null bitmap.
				ThumbnailPage l_ThumbnailPage = ((ThumbnailPage)m_ContentScroll.getChildAt(m_CurrentPage));
				List<FrameLayout> l_ThumbnailArray = l_ThumbnailPage.getM_ThumbnailArray();
				int l_ThumbnailCount = l_ThumbnailPage.getThumbnailCount();

				for (int l_ThumbNail = 0; l_ThumbNail < l_ThumbnailCount; l_ThumbNail++) {

					int l_Position = (m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) * l_ThumbnailCount + l_ThumbNail;
					FrameLayout l_FrameLayout = l_ThumbnailArray.get(l_ThumbNail);
							   
					if (l_Position < m_NumberOfItems) {
						
						Camera l_CurrentCamera = m_p_EbooBox.getM_CameraList().get(l_Position);
					
						if (l_CurrentCamera.isM_f_Eligible() && l_CurrentCamera.isM_f_NewImage()) {

							Bitmap l_Bitmap = l_CurrentCamera.getM_ImageBitmap();
							
							if (l_Bitmap != null) {
								ImageView l_ImageView = (ImageView) l_FrameLayout.findViewById(R.id.thumbnail_image);
								l_ImageView.destroyDrawingCache();
								l_ImageView.setImageBitmap(l_Bitmap);
								// Once an image is shown, the placeholder background is replaced
								// and the spinner hidden.
								l_ImageView.setBackgroundColor(getResources().getColor(R.color.thumbnail_invisible));
								
								ProgressBar l_ProgressBar = (ProgressBar) l_FrameLayout.findViewById(R.id.thumbnail_progress_bar);
								l_ProgressBar.setVisibility(View.INVISIBLE);
							}
						}
					}
				}				
				break;
			
			case -1:	// Disconnected

				// Network, timeout, error and closed results show an unreachable-server dialog
				// during a switch, and a connection-lost dialog otherwise. Both dialogs lead to
				// finish on OK.
				switch (a_Ret) {
					case NO_DATA:
						showDialog(NO_CAMERA_DIALOG);
						break;
            
					case IDENTIFICATION_FAILED:
						showDialog(IDENTIFICATION_DIALOG);
						break;

					case INCOMPATIBLE_APPLICATION:
						showDialog(INCOMPATIBLE_APPLICATION_DIALOG);
						break;
            
					case NO_NETWORK:
						
						if (m_f_ConnectingAnotherServer)
							showDialog(NO_NETWORK_DIALOG);
						else
							showDialog(CONNECTION_LOST_DIALOG);
						break;
            
					case TIMEOUT:
					case ERROR:
					case CONNECTION_CLOSED:
           
						if (m_f_ConnectingAnotherServer)
							showDialog(SERVER_NOT_REACHABLE_DIALOG);
						else
							showDialog(CONNECTION_LOST_DIALOG);
						break;
                     
					default:
						break;
				}
				break;
		}
	}
	
	/**
	 * Sets page 1 directly rather than through setM_CurrentPage, so no page() notification or
	 * eligibility pass happens here; the connected state runs setEligibleCamera right after.
	 */
	private void resetScrollView()
	{
		m_NumberOfItems = m_p_EbooBox.getM_CameraList().size();
		m_NumberOfPages = (int) Math.ceil((float)m_NumberOfItems / ThumbnailPage.NB_THUMBNAILS_PER_PAGE);
		m_CurrentPage = 1;
		loadPages();
		m_PageControlView.setM_NumberOfPages(m_NumberOfPages);
		m_PageControlView.setM_CurrentPage(m_CurrentPage - 1);
		scrollToPage(m_CurrentPage);
	}

	public int getM_CurrentPage() {
		return m_CurrentPage;
	}

	/**
	 * Setting the current value again does nothing; a real change recomputes eligibility and calls
	 * the application's page().
	 */
	public void setM_CurrentPage(int a_CurrentPage) 
	{		
		if (a_CurrentPage != m_CurrentPage)  
		{
			m_CurrentPage = a_CurrentPage;
			setEligibleCamera();
			m_p_Application.page();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    	// Coming back from Display, the camera opened there gets the multiview thumbnail size
    	// again before updates restart.
    	if (requestCode == DISPLAY)
    	{
    		// Set the image size
			Camera l_CurrentCamera = m_p_Application.getM_p_Camera();
			if (l_CurrentCamera != null) {
				l_CurrentCamera.setM_Width((short)m_ThumbnailImageWidth);
				l_CurrentCamera.setM_Height((short)m_ThumbnailImageHeight);
			}
			m_p_Application.multiviewG7();
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public void finish() {
		// Every exit path, including the broadcast, the menu, the back key and the dialogs, calls
		// stopG7 before the activity closes.
		m_p_Application.stopG7();
		super.finish();
	}

	/**
	 * Carries the HTTP result and the credentials from the worker thread to onPostExecute; a
	 * responseCode of -1 marks an IOException.
	 */
	private class Wrapper {
		public int responseCode;
		public String response;
		public String login;
		public String password;
	}

	/**
	 * Arguments are the product code, the login and the password, in that order.
	 */
	private class FetchProductCodeConnectInformation extends AsyncTask<String, Void, Wrapper> {
		@Override
		protected Wrapper doInBackground(String... strings) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			String request;
			Wrapper wrapper = new Wrapper();

			try {
				// The product code is appended to the path as given, without URL encoding.
				request = "https://api.tunnel-service.example/connect/tunnel/" + strings[0];

				URL url = new URL(request);

				urlConnection = (HttpURLConnection) url.openConnection();
				// HTTP Basic authentication: "login:password" encoded in Base64 after the "Basic "
				// prefix.
				String cred =   strings[1] + ":" + strings[2];
				String auth = "Basic " + fr.norroto.library.utils.Base64Coder.encodeString(cred);
				urlConnection.setRequestProperty("Authorization", auth);

				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				// Codes other than 200 return the wrapper with a null response, leaving
				// onPostExecute to map the code to a dialog.
				wrapper.responseCode = urlConnection.getResponseCode();
				if (wrapper.responseCode == HttpURLConnection.HTTP_OK) {
					// Retrieve the response body as an InputStream.
					InputStream inputStream = urlConnection.getInputStream();
					StringBuffer buffer = new StringBuffer();

					if (inputStream == null) {
						// Nothing to do.
						return null;
					}
					reader = new BufferedReader(new InputStreamReader(inputStream));

					String line;
					// Lines are joined without separators, which JSON parsing tolerates.
					while ((line = reader.readLine()) != null) {
						if (isCancelled()) return null;
						buffer.append(line);
					}

					if (buffer.length() == 0) {
						// Stream was empty.  No point in parsing.
						return null;
					}
					wrapper.response = buffer.toString();
					wrapper.login = strings[1];
					wrapper.password = strings[2];
				}
			} catch (IOException e) {
				// Request failed, no result: the service is reported unreachable
				wrapper.responseCode = -1;
				return wrapper;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						// Nothing to do
					}
				}
			}
			return wrapper;
		}

		@Override
		protected void onPostExecute(Wrapper wrapper) {
			super.onPostExecute(wrapper);
			try {
				if (!isCancelled()) {
					if (wrapper != null) {
						// 200 is parsed for a tunnel; 401 means bad credentials, 402 an expired
						// service and 404 an unknown product code. 204, the -1 from an
						// IOException, and any other code show the service as unreachable.
						switch (wrapper.responseCode) {
							case HttpURLConnection.HTTP_OK:
								// Expects a JSON array of tunnel objects; the first with protocol
								// exactly "mobile" and a positive remote_port is used.
								JSONArray jsonArray = new JSONArray(wrapper.response);

								boolean hasTunnel = false;
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jTunnel = jsonArray.getJSONObject(i);

									String sProtocol = jTunnel.getString("protocol");
									if (sProtocol.compareTo("mobile") == 0) {
										// Remove original hostname and port and replace by the tunnel one
										String sRemoteHost = jTunnel.getString("ssh_server_host");
										String sRemotePort = jTunnel.getString("remote_port");
										// A tunnel entry with no positive remote port is skipped;
										// a non-numeric port throws NumberFormatException, handled
										// below as a malformed reply.
										if (sRemotePort != null && Integer.parseInt(sRemotePort) > 0) {  // Without port there is no tunnel
											// The first matching mobile entry starts the connection;
											// the loopback host and port are left empty for tunnel
											// connections.
											m_p_Application.connectEbooServer(sRemoteHost, sRemotePort, "", "", wrapper.login, wrapper.password);
											hasTunnel = true;
											break;
										}
									}
								}
								// On a 200 with no usable tunnel, the progress dialog is removed
								// here because the later removal only covers other codes.
								if (!hasTunnel) {
									showDialog(SERVICE_NOT_REACHABLE_DIALOG);
									removeDialog(Multiview.PROGRESS_CONNECTION_DIALOG);
								}
								break;

							case HttpURLConnection.HTTP_NO_CONTENT:
								showDialog(SERVICE_NOT_REACHABLE_DIALOG);
								break;

							case HttpURLConnection.HTTP_UNAUTHORIZED:
								showDialog(IDENTIFICATION_DIALOG);
								break;

							case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
								showDialog(SERVICE_EXPIRED_DIALOG);
								break;

							case HttpURLConnection.HTTP_NOT_FOUND:
								showDialog(SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG);
								break;

							default:
								showDialog(SERVICE_NOT_REACHABLE_DIALOG);
								break;
						}

						// Resume operation
						if (wrapper.responseCode != HttpURLConnection.HTTP_OK) removeDialog(Multiview.PROGRESS_CONNECTION_DIALOG);

					} else {

							// Request failed
							showDialog(Multiview.IDENTIFICATION_DIALOG);

							// Resume operation
							removeDialog(Multiview.PROGRESS_CONNECTION_DIALOG);
					}

				} else {
					// Resume operation
					removeDialog(Multiview.PROGRESS_CONNECTION_DIALOG);
				}

			} catch (JSONException | NumberFormatException e) {
				// A malformed body is logged and shown as the service being unreachable.
				e.printStackTrace();
				showDialog(SERVICE_NOT_REACHABLE_DIALOG);
				removeDialog(Multiview.PROGRESS_CONNECTION_DIALOG);
			}
		}
	}

	/**
	 * Returns true unconditionally; onCreate, displayBars and hideBars branch on it.
	 */
	private boolean isActionBarSupported() {
		return true;
	}
}
