/*
 * Shows a full-screen splash image that matches the orientation, then runs a step machine driven
 * by a Handler tick every 500 ms until it opens the next activity and finishes. m_splashStep holds
 * the current step and each tick runs it. Steps that wait on something else, the permission
 * request or the advert download, switch to IDLE so later ticks do nothing until a callback sets
 * the next step. From INIT the machine goes to the notification permission step when
 * Application.isGmsAvailable is true, and straight to the start step otherwise. DOWNLOAD_ADVERT
 * fetches an image in the background and leads either to DISPLAY_ADVERT, which opens Advert, or to
 * the normal start. m_Cpt counts ticks so that DeviceList opens only after the splash has shown
 * for about two seconds.
 */
package fr.norroto.library;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Splash extends AppCompatActivity 
{
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. The callback ignores the answer, so a denied or granted permission both
     * let the next tick start the app.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
    		isGranted ->
    		{
            	// Permission is granted or denied: the application starts either way.
               
    			// Move to the next step
                m_splashStep = SplashStep.START_APPLICATION;
    		});

    /**
     * Minimum splash time in ms, measured in ticks of TIMER_STEP_DELAY: 2000 / 500 = 4 ticks.
     */
    private static final int SPLASH_DISPLAY_LENGHT = 2000;
    
    private static final int TIMER_STEP_DELAY = 500;
    
    /**
     * Time in ms allowed to open the advert connection; reading the body is not bounded by it.
     */
    private static final int ADVERT_CONNECT_TIMEOUT = 2000;
    
    private Handler m_Handler;

    private Application m_p_Application;
    
    private enum SplashStep 
    {
    	IDLE,
    	INIT,
    	DOWNLOAD_ADVERT,
    	DISPLAY_ADVERT,
        NOTIFICATION,
    	START_APPLICATION
    };
    
    private SplashStep m_splashStep;
    
    private Bitmap m_advertBitmap;
    
    /**
     * Ticks since INIT. It keeps counting during IDLE, so time spent waiting on the permission
     * dialog counts toward the splash length.
     */
    int m_Cpt;
    
	private DatabaseAdapter m_DbHelper;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		// Get global objects of this application
		m_p_Application = (Application)getApplication();

		m_DbHelper = m_p_Application.getM_DbModel();

    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    							  WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.splash_screen);
    	
        // Adapt the splash image to the current orientation.
        setSplashImage(getResources().getConfiguration().orientation);
	    
    	// Start a timer that wait for a few seconds
		m_splashStep = SplashStep.INIT;
		m_Handler = new Handler();
		// The first tick runs at once and executes INIT.
		m_Handler.post(timerRunnable);
    }
	
    @Override 
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);

        // Adapt the splash image to the new orientation.
        setSplashImage(newConfig.orientation);
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {        
    		// Calls the application's kill() before the default back handling, which still runs
    		// afterwards.
    		m_p_Application.kill();
    	}

        return super.onKeyDown(keyCode, event);
    }

	@Override  
	protected void onDestroy() 
	{ 
		// Stops the tick loop so no step runs after the activity is gone.
		m_Handler.removeCallbacks(timerRunnable);
		m_Handler = null;
		
		super.onDestroy();
	}

    private void setSplashImage(int nOrientation)
    {
        final ImageView splashImage = (ImageView) findViewById(R.id.splashImage);

    	// Handle orientation change
	    if (nOrientation != Configuration.ORIENTATION_LANDSCAPE)
	    {
	        splashImage.setImageResource(R.drawable.splash);
	    }
	    else
	    {
	        splashImage.setImageResource(R.drawable.splash_landscape);
	    }
    }

    private Runnable timerRunnable = new Runnable() 
    {
		public void run() 
		{
			// The next tick is posted before the step runs, so the loop keeps going even after a
			// step calls finish(); only onDestroy stops it.
			m_Handler.postDelayed(timerRunnable, TIMER_STEP_DELAY);
			
			runSplashStep();
		}
    };
    
	private void runSplashStep()
	{

		// Increment timer
		m_Cpt++;
    	
	    switch(m_splashStep)
	    {
    		case INIT:
    		{
    			// Reset after the increment above, so waiting is measured from INIT.
    			m_Cpt = 0;
    	    	m_advertBitmap = null;
    			
    			m_splashStep = SplashStep.DOWNLOAD_ADVERT;

				// With GMS available and the permission already granted: tick 1 runs INIT (m_Cpt
				// 0), tick 2 runs NOTIFICATION (1), ticks 3 and 4 wait, and tick 5 (4 × 500 =
				// 2000) opens DeviceList.
				if(Application.isGmsAvailable(this))
				{
					m_splashStep = SplashStep.NOTIFICATION;
				}
				else
				{
	    			m_splashStep = SplashStep.START_APPLICATION;
				}
    		}
    		break;
            case NOTIFICATION:
            {
                askNotificationPermission();
            }
            break;
    		case DOWNLOAD_ADVERT:
    		{
    			new DownloadAdvertTask().execute();
    		}
    		break;
    		case DISPLAY_ADVERT:
    		{
    			// Display advert if only if downloaded
    	        Intent myIntent = new Intent(this, Advert.class);

    	  	  	Bundle myData = new Bundle();

    	  	  	// Passes 5000 as the Advert.DELAY extra and a bare host as the Advert.WEB_LINK
    	  	  	// extra; the bitmap itself goes through CommonResources.
    	  	  	myData.putInt(Advert.DELAY, 5000);
    	  	  	myData.putString(Advert.WEB_LINK, "www.acmestudio.example");
    	  	  	myIntent.putExtras(myData);

				startActivity(myIntent);
				
				finish();

    			// IDLE keeps the remaining ticks from launching anything before onDestroy removes
    			// them.
    			m_splashStep = SplashStep.IDLE;

    		}
    		break;
    		case START_APPLICATION:
    		{
				// Wait before next step
				if((m_Cpt * TIMER_STEP_DELAY) >= SPLASH_DISPLAY_LENGHT)
				{
	    	        // Launch application
    		        Intent mainIntent = new Intent(this,
		            						       DeviceList.class);
	    	        startActivity(mainIntent);
	
	    	        finish();
	    	        
	    	        m_splashStep = SplashStep.IDLE;
	    		}
	        }
            break;
            default:
            break;

    	}
    }

    /**
     * Sets IDLE first so later ticks do not launch a second request while the dialog is open; the
     * launcher callback then sets START_APPLICATION. POST_NOTIFICATIONS is a runtime permission
     * only from API 33, so older devices move straight on.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        m_splashStep = SplashStep.IDLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
				// Move to the next step
                m_splashStep = SplashStep.START_APPLICATION;
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        else
        {
			// Move to the next step
            m_splashStep = SplashStep.START_APPLICATION;
        }
    }

    private class DownloadAdvertTask extends AsyncTask<Void, Void, Bitmap>
    {
        @Override
        protected void onPreExecute() 
        {
    		// IDLE stops the timer from starting another download while this one runs.
    		m_splashStep = SplashStep.IDLE;
        }

        @Override
		protected Bitmap doInBackground(Void... params) 
        {
            HttpURLConnection urlConnection = null;
            Bitmap myBitmap = null;
            
            try 
            {
                URL url = new URL("http://192.168.1.203:8123/pub.jpg");

                urlConnection = (HttpURLConnection) url.openConnection();

            	urlConnection.setConnectTimeout(ADVERT_CONNECT_TIMEOUT);
            	
                InputStream inputStream = urlConnection.getInputStream();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int len = 0;
                // Reads in 1 KB chunks until end of stream, then decodes the whole array.
                // decodeByteArray returns null for data it cannot decode, which leads to the
                // normal start.
                while ( (len = inputStream.read(buffer, 0, buffer.length)) != -1) 
                 {
                     stream.write(buffer, 0, len);
                 }
                
                byte[] img = stream.toByteArray();
                
                myBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                
                inputStream.close();
            }
            catch (IOException e) 
            {
            	// Download failed: no advert is displayed
            }
            finally 
            {
                urlConnection.disconnect();
            }
            
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
        	// onPostExecute runs on the main thread, the same thread as the Handler ticks, so this
        	// step change cannot interleave with runSplashStep.
        	if(bitmap != null)
        	{
        		// Put the bitmap in the shared memory
        		CommonResources.set(CommonResources.RESSOURCES.ADVERT_BITMAP, bitmap); 
        		
        		// Move to the next step
        		m_splashStep = SplashStep.DISPLAY_ADVERT;
        	}
        	else
        	{
        		// Move to the next step
        		m_splashStep = SplashStep.START_APPLICATION;
        	}
        }
    }
}
