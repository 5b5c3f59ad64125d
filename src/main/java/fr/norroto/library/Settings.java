/*
 * Shows the settings screen as one list in three sections: an image-quality slider, a
 * zoom-sensitivity slider, and an advanced block with rows for disconnection, notification
 * account, version, web site and privacy policy. fillData builds each section as a list of maps
 * keyed by view ids turned into strings. It wraps each list in a SimpleAdapter subclass and joins
 * the three through a SeparatedListAdapter. Setting values live in the application's
 * DatabaseAdapter: the sliders read their value each time a row is drawn and write it on every
 * move, and the disconnection row writes its value on click. Clicks are dispatched on absolute
 * list positions, so those positions must stay in step with the order in which fillData adds rows.
 */
package fr.norroto.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Settings extends ListActivity             
{
	/**
	 * Shared Application object that supplies the database model and the focus counter used in
	 * onResume and onPause.
	 */
	private Application m_p_Application;

	private SeparatedListAdapter m_ListAdapter;
	
	static final int PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED = 0;
	static final int PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE = 1;
	static final int PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED = 2;
	
	/**
	 * Absolute positions in the joined list. If SeparatedListAdapter puts one heading row before
	 * each section, the layout is: heading 0, quality 1, heading 2, zoom 3, heading 4, then
	 * disconnection 5, account 6, version 7, web 8, privacy 9. Adding or reordering rows in
	 * fillData shifts these values.
	 */
	static final int ADVANCED_DECONNECTION_ITEM_POS = 5;
	static final int ADVANCED_ACCOUNT_ITEM_POS = 6;
	static final int ADVANCED_WEB_ITEM_POS = 8;
	static final int ADVANCED_PRIVACY_POLICIES_ITEM_POS = 9;

	/**
	 * Settings store: each setting is fetched and updated by its name, and its "value" column is
	 * read as an int.
	 */
	private DatabaseAdapter m_DbHelper;
    
    /** Called when the activity is first created. */
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                			      WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Get global objects of this application
		m_p_Application = (Application)getApplication();

		m_DbHelper = m_p_Application.getM_DbModel();
				
		setTitle(R.string.settings_title);
        
		// Builds the list once. After that, the sliders reread the database whenever they are
		// drawn, while the advanced rows show what their row maps hold.
		fillData();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override  
	protected void onResume() 
	{
		super.onResume();
		// Paired with decCounterFocus in onPause, so every resume raises the counter and every
		// pause lowers it again; dropping either call leaves the counter unbalanced.
		m_p_Application.incCounterFocus();
	}   

	@Override
	protected void onPause()
	{
		super.onPause();
		m_p_Application.decCounterFocus();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		// Positions with no case here, such as headings, sliders and the version row, are ignored.
		switch(position)
		{
		case ADVANCED_DECONNECTION_ITEM_POS:
			{
				// The box is looked up in the clicked row's view; if that layout has no box,
				// nothing is stored.
				CheckBox cb = v.findViewById(R.id.list_checkbox_check);

				if(cb != null)
				{
					int nDisconnection;
					
					// Toggles from the state the box shows: a checked box stores "0" and an
					// unchecked box stores "1".
					if(!cb.isChecked())
					{
						nDisconnection = 1;
					}
					else
					{
						nDisconnection = 0;
					}

    				m_DbHelper.updateSettings("disconnection", Integer.toString(nDisconnection));

    				// Shown state now follows the stored value: nDisconnection 1 checks the box, 0
    				// clears it.
    				cb.setChecked(nDisconnection > 0);
    				// The row's data follows, so the row drawn again shows the new state.
    				((Map<String,Object>) l.getItemAtPosition(position)).put(String.valueOf(R.id.list_checkbox_check), nDisconnection > 0);
				}
			}
			break;
		case ADVANCED_ACCOUNT_ITEM_POS:
			{
				// The account screen opens only when Application.isGmsAvailable returns true;
				// otherwise a dialog with a title and one OK button is shown instead.
				if(Application.isGmsAvailable(this))
				{
					// Open the notification account activity
					Intent i = new Intent(this, NotificationAccount.class);
					this.startActivity(i);
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle(R.string.settings_alert_dialog_title_feature_not_available)
						   .setPositiveButton(R.string.notification_button_ok, new DialogInterface.OnClickListener() 
						   {
			                   // Empty handler: pressing OK only dismisses the dialog.
			                   public void onClick(DialogInterface dialog, int id) 
			                   {
			                   }
						   })
						   .show();
				}
			}
			break;
		case ADVANCED_WEB_ITEM_POS:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://" + getString(R.string.settings_advanced_web_caption)));
				startActivity(intent);
			}
			break;
		case ADVANCED_PRIVACY_POLICIES_ITEM_POS:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Unlike the web row, this string is parsed as is, so it must carry its own
				// scheme.
				intent.setData(Uri.parse(getString(R.string.settings_advanced_privacy_policies_link)));
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Builds one data list per section. Each row is a map from a view id, as a string, to the
	 * value SimpleAdapter binds into the view with that id; a Boolean bound to a CheckBox sets its
	 * checked state. Only the disconnection value comes from the database here; the other advanced
	 * rows carry fixed text. Sections are added in on-screen order, which the position constants
	 * rely on.
	 */
	private void fillData() 
	{
		// Put full quality view
		List<Map<String,String>> listQuality = new LinkedList<Map<String,String>>();

    	// One row holding only the two end labels of the slider; the bar position is set later in
    	// the adapter's getView.
    	Map<String,String> mapFullQuality = new HashMap<String,String>();
    
    	mapFullQuality.put(String.valueOf(R.id.list_slider_label_left), 
    			           getString(R.string.settings_low)); 
    	mapFullQuality.put(String.valueOf(R.id.list_slider_label_right), 
		                   getString(R.string.settings_high)); 
   		listQuality.add(mapFullQuality);

    	ImageQualitydAdapter fullQuality = new ImageQualitydAdapter(this,
                listQuality, 
                R.layout.list_slider, 
                new String[] { String.valueOf(R.id.list_slider_label_left),
		                       String.valueOf(R.id.list_slider_label_right) }, 
		        new int[] { R.id.list_slider_label_left,
                            R.id.list_slider_label_right } ); 
    
		// Put zoom sensitivity view
		List<Map<String,String>> listZoomSensitivity = new LinkedList<Map<String,String>>();

    	Map<String,String> mapZoomSensitivity = new HashMap<String,String>();
    
    	mapZoomSensitivity.put(String.valueOf(R.id.list_slider_label_left), 
    			               getString(R.string.settings_low)); 
    	mapZoomSensitivity.put(String.valueOf(R.id.list_slider_label_right), 
		                       getString(R.string.settings_high)); 
   		listZoomSensitivity.add(mapZoomSensitivity);

    	ZoomSensitivitydAdapter zoomSensitivity = new ZoomSensitivitydAdapter(this,
                listZoomSensitivity, 
                R.layout.list_slider, 
                new String[] { String.valueOf(R.id.list_slider_label_left),
		                       String.valueOf(R.id.list_slider_label_right) }, 
                new int[] { R.id.list_slider_label_left,
                            R.id.list_slider_label_right } ); 	// Put advanced view
		List<Map<String,Object>> listAdvanced = new LinkedList<Map<String,Object>>();

		// Read once here and closed at once, so the cursor is not held open. Any positive stored
		// value counts as checked.
		Cursor disconnectionCursor = m_DbHelper.fetchSetting("disconnection");  	
    
    	boolean bDisconnectionChecked = 
    		    (disconnectionCursor.getInt(disconnectionCursor.getColumnIndexOrThrow("value")) > 0);

    	disconnectionCursor.close();

    	// Put disconnection button
		Map<String,Object> mapAdvancedDisconnection = new HashMap<String,Object>();

		mapAdvancedDisconnection.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_disconnection_title)); 
		mapAdvancedDisconnection.put(String.valueOf(R.id.list_checkbox_check), bDisconnectionChecked);
		mapAdvancedDisconnection.put(String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_disconnection_caption)); 
		listAdvanced.add(mapAdvancedDisconnection);

		// Put push notification button
		Map<String,Object> mapAdvancedNotification = new HashMap<String,Object>();

		// Always false here: every row after the first gets an unchecked value for a box that
		// AdvancedAdapter hides anyway.
		boolean bIsRegistered = false;

		mapAdvancedNotification.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_account_title)); 
		mapAdvancedNotification.put(String.valueOf(R.id.list_checkbox_check), bIsRegistered);
		listAdvanced.add(mapAdvancedNotification);
			
		// Put version view

		Map<String,Object> mapAdvancedVersion = new HashMap<String,Object>();
		
		Date date = new Date();
		SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
		String strVersion = getString(R.string.app_name) + " version " + Application.getVersion().toString() + "\n";
		String strCopyright = "Copyright" + " © " + yearFormatter.format(date) + " Acme Studio" + "\n";
		String strRights = getString(R.string.settings_rights);

		mapAdvancedVersion.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_version_title)); 
		mapAdvancedVersion.put(String.valueOf(R.id.list_checkbox_check), bIsRegistered);
		mapAdvancedVersion.put(String.valueOf(R.id.list_checkbox_caption), strVersion + strCopyright + strRights); 
		
		listAdvanced.add(mapAdvancedVersion);
		
		// Put Web view
		Map<String,Object> mapAdvancedWeb = new HashMap<String,Object>();

		mapAdvancedWeb.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_web_title)); 
		mapAdvancedWeb.put(String.valueOf(R.id.list_checkbox_check), bIsRegistered);
		mapAdvancedWeb.put(String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_web_caption)); 
		listAdvanced.add(mapAdvancedWeb);

		// Put privacy policies view
		Map<String,Object> mapPrivacyPolicies = new HashMap<String,Object>();

		mapPrivacyPolicies.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_privacy_policies_title)); 
		mapPrivacyPolicies.put(String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_privacy_policies_caption)); 
		mapPrivacyPolicies.put(String.valueOf(R.id.list_checkbox_check), bIsRegistered);
		listAdvanced.add(mapPrivacyPolicies);

		// The three keys map title, check state and caption onto the list_checkbox layout. The
		// notification row has no caption key, so SimpleAdapter sets its caption text to empty.
		AdvancedAdapter advanced = new AdvancedAdapter(this,
		                                               listAdvanced, 
		                                               R.layout.list_checkbox, 
		                                               new String[] { String.valueOf(R.id.list_checkbox_title),
		                                            		          String.valueOf(R.id.list_checkbox_check),
                                                                      String.valueOf(R.id.list_checkbox_caption)},
                                                       new int[] { R.id.list_checkbox_title,
		                                                           R.id.list_checkbox_check,
                                                                   R.id.list_checkbox_caption} );
        
		// Sections are appended in display order; the click positions in onListItemClick depend on
		// this order.
		m_ListAdapter = new SeparatedListAdapter(this);
		
		m_ListAdapter.addSection(getString(R.string.settings_image_quality), fullQuality);
		
		m_ListAdapter.addSection(getString(R.string.settings_optical_zoom_sensitivity), zoomSensitivity);

		m_ListAdapter.addSection(getString(R.string.settings_advanced), advanced);
        
		setListAdapter(m_ListAdapter);	
	}
	
	/**
	 * Slider row for the "quality" setting. Each draw reloads the stored value into the bar and
	 * attaches this adapter as its listener, and every move writes the value back. seekBar keeps
	 * only the bar drawn last.
	 */
	private class ImageQualitydAdapter extends SimpleAdapter implements SeekBar.OnSeekBarChangeListener
	{
		private SeekBar seekBar;

		public ImageQualitydAdapter(Context context,
				                List<? extends Map<String, ?>> data, 
				                int resource, 
				                String[] from, 
				                int[] to) 
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The database is queried on every draw, so the bar always shows the latest stored
			// value, even after scrolling.
			View v = super.getView(position, convertView, parent);
    
			if (v != null) 
			{
		        //Get the current progress stored in the database.
				Cursor qualityCursor = m_DbHelper.fetchSetting("quality");  	
    
				int nQuality = qualityCursor.getInt(qualityCursor.getColumnIndexOrThrow("value"));

				qualityCursor.close();

		        // Set the slider position accorgingly
				seekBar = v.findViewById(R.id.list_slider_seekbar);
				// The stored value is used directly as the bar position, so it has to fit within
				// the bar range set in the list_slider layout.
				seekBar.setProgress(nQuality);
		        //Just bind the controller to the whole adapter(so every time an item is rendered)
		        //So every time we scroll the slider in an item, it updates the settings table accordingly.
				seekBar.setOnSeekBarChangeListener(this);
			}

			return v;
		}

		/**
		 * Writes on every change, including each step of a drag. Values below 1 are stored as 1:
		 * progress 0 stores "1", while the bar keeps showing 0 until it is drawn again.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			int nQuality = progress;
			
			if(nQuality < 1)
			{
				nQuality = 1;
			}

			//Store the seek bar item progress in Settings.
			m_DbHelper.updateSettings("quality", Integer.toString(nQuality));
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
	}
	
	/**
	 * Same slider pattern as the quality row, bound to the "zoom_sensitivity" setting.
	 */
	private class ZoomSensitivitydAdapter extends SimpleAdapter implements SeekBar.OnSeekBarChangeListener
	{
		private SeekBar seekBar;

		public ZoomSensitivitydAdapter(Context context,
				                List<? extends Map<String, ?>> data, 
				                int resource, 
				                String[] from, 
				                int[] to) 
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = super.getView(position, convertView, parent);
    
			if (v != null) 
			{
		        //Get the current progress stored in the database.
				Cursor zoomSensitivityCursor = m_DbHelper.fetchSetting("zoom_sensitivity");  	
    
				// The stored coefficient becomes the bar position unchanged.
				int nCoefficient = zoomSensitivityCursor.getInt(zoomSensitivityCursor.getColumnIndexOrThrow("value"));

				zoomSensitivityCursor.close();

		        // Set the slider position accordingly
				seekBar = v.findViewById(R.id.list_slider_seekbar);
				seekBar.setProgress(nCoefficient);
		        //Just bind the controller to the whole adapter(so every time an item is rendered)
		        //So every time we scroll the slider in an item, it updates the settings table accordingly.
				seekBar.setOnSeekBarChangeListener(this);
			}

			return v;
		}

		/**
		 * Same clamp as the quality slider: any progress below 1 is stored as "1".
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			int nCoefficient = progress;

			if(nCoefficient < 1)
			{
				nCoefficient = 1;
			}

			//Store the seek bar item progress in Settings.
			m_DbHelper.updateSettings("zoom_sensitivity", Integer.toString(nCoefficient));
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}
	}

	/**
	 * Shows the check box only on the first advanced row, disconnection. Position here counts
	 * within this section, not within the joined list.
	 */
	private class AdvancedAdapter extends SimpleAdapter
	{
		public AdvancedAdapter(Context context,
				           List<? extends Map<String, ?>> data, 
				           int resource, 
				           String[] from, 
				           int[] to) 
		{
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// SimpleAdapter has already bound title, check state and caption; only visibility is
			// changed here.
			View v = super.getView(position, convertView, parent);
    
			if(v != null)
			{
				if(position > 0)
				{
					CheckBox cb = v.findViewById(R.id.list_checkbox_check);
					// INVISIBLE rather than GONE keeps row layouts aligned.
					cb.setVisibility(View.INVISIBLE);
				}
				else
				{
					// Row 0 may get a recycled view of another row, whose box was hidden.
					CheckBox cb = v.findViewById(R.id.list_checkbox_check);
					cb.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}
	}
}
