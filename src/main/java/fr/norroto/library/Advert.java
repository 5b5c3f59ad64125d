/*
 * Shows an advert image full screen with no title bar. The bitmap is taken from the shared
 * CommonResources slot, so the caller must store it there before starting this activity; the delay
 * and web link come from the launching intent's extras.
 */
package fr.norroto.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class Advert extends Activity {
	
	private Bitmap m_Bitmap;
	private int m_Delay;	
	private String m_WebLink;
	
	public static final String DELAY = "delay";
	public static final String BITMAP = "bitmap";
	public static final String WEB_LINK = "web_link";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Window features must be requested before setContentView below, since Android rejects
	    // them once content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
      
	    setContentView(R.layout.advert);
	    
		Bundle extra = this.getIntent().getExtras();
		m_Bitmap = (Bitmap) CommonResources.get(CommonResources.RESSOURCES.ADVERT_BITMAP);
		m_Delay = extra.getInt(DELAY);
		m_WebLink = extra.getString(WEB_LINK);
		
		ImageView img = (ImageView) findViewById(R.id.advertImage);
		img.setImageBitmap(m_Bitmap);
	}
}
