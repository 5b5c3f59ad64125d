/*
 * Lists the cameras and, when there are any, the I/O points of the box held by Application, and
 * keeps the I/O values current while the screen is visible. A Handler reruns g7IORunnable every
 * few milliseconds, and each run advances the IO_G7 state machine: pick the next I/O, send a get
 * or set request through EbooBox, then wait for answer(). onResume starts that loop; onPause,
 * back, the menu and a lost connection remove it. A failed answer shows a dialog whose dismissal
 * finishes the activity.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.device.IO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraList extends ListActivity {

	/**
	 * Constants
	 */
	static final int CONNECTION_LOST_DIALOG = 0;

	/**
	 * Section indexes follow the order in which fillData adds sections, cameras first and I/O
	 * second; onListItemClick compares them with getItemSectionId.
	 */
	public static final int CAMERA_LIST_SECTION = 0;
	public static final int IO_LIST_SECTION = 1;
	public static final int MULTIVIEW = Menu.FIRST;
	
    /**
     * Handler delays are in milliseconds, so the machine ticks roughly every 5 ms.
     */
    private static final int TIMER_IO_G7_DELAY = 5;

    private Runnable g7IORunnable = new Runnable() {
        public void run() {
            // still going every TIMER_IO_G7_DELAY
            m_Handler.postDelayed(this, TIMER_IO_G7_DELAY);
            // The repost above happens first, so in IDLE removeCallbacks cancels that very post
            // and the loop stops. Every other state gets another tick, and a step that returns its
            // own state simply retries.
            switch(m_IO_G7)
            {
            case IDLE:
            default:
                m_Handler.removeCallbacks(this);
                break;
            case INIT:
                m_IO_G7=IO_G7.SELECT_IO;                
                break;
            case SELECT_IO:
                m_IO_G7=selectIO();
                break;
            case Q_GET_VALUE:
                m_IO_G7=qGetValue();
                break;
            case R_GET_VALUE:
                m_IO_G7=rGetValue();
                break;
            case Q_SET_VALUE:
                m_IO_G7=qSetValue();
                break;
            case R_SET_VALUE:
                m_IO_G7=rSetValue();
                break;
            }
        }
    };

    /**
     * Q_ states send a request to the box and R_ states wait for its reply; the selected I/O's set
     * flag decides GET or SET.
     */
    private enum IO_G7 
    {
        IDLE,
        INIT,
        SELECT_IO,
        Q_GET_VALUE,
        R_GET_VALUE,
        Q_SET_VALUE,
        R_SET_VALUE,
    };

	/**
	 * Members
	 */
    private BroadcastReceiver m_FinishReceiver;
    private EbooBox m_p_EbooBox; 
    private Application m_p_Application;
    private Handler m_Handler;
    /**
     * Outlives onPause, so onResume continues from the same step; once IDLE, the first tick after
     * a resume removes the runnable again.
     */
    private IO_G7 m_IO_G7;
    /**
     * I/O polled in the current cycle; it is null until the first selectIO, which then starts at
     * index 0.
     */
    private IO m_p_IO;
    /**
     * Stays null when the box has no I/O, because fillData builds it only in that case; rGetValue
     * checks for this.
     */
    private IOAdapter m_IOAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to OK up front, so any later finish reports OK to the caller.
        setResult(Activity.RESULT_OK, new Intent());
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        m_p_Application=(Application) getApplication();
        m_p_EbooBox=m_p_Application.getM_p_EbooBox();

        setTitle(R.string.camera_list_title);

        // Register the finish receiver
        m_FinishReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // From Android 14 a receiver registered at runtime must state whether it is exported. Not
        // exported limits the "finish" broadcast to this app; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { registerReceiver(m_FinishReceiver, new IntentFilter("finish"),Context.RECEIVER_NOT_EXPORTED);} else { registerReceiver(m_FinishReceiver, new IntentFilter("finish"));};
        
        fillData();
        m_Handler = new Handler();
        m_IO_G7=IO_G7.INIT;
    }
    
	@Override
	protected void onResume() {
	    m_p_Application.incCounterFocus();
	    m_p_Application.cameraListG7();
        // Every onResume posts the runnable and every onPause removes it, so polling runs only
        // while the activity is in the foreground.
        m_Handler.postDelayed(g7IORunnable, TIMER_IO_G7_DELAY);
		super.onResume();
	}

	@Override
  protected void onPause() {
      m_p_Application.decCounterFocus();
      m_Handler.removeCallbacks(g7IORunnable);
      super.onPause();
  }

	/**
	 * Each camera becomes a map keyed by the string form of the target view ids. For the
	 * ImageView, SimpleAdapter treats the numeric string as a drawable resource id.
	 */
	private void fillData() {
    	ArrayList<Map<String, String>> list=new ArrayList<Map<String, String>>();
        for (int i=0; i < m_p_EbooBox.getM_CameraList().size(); i++)
         {
            Map<String, String> map=new HashMap<String, String>();
            Camera p_Camera = m_p_EbooBox.getM_CameraList().get(i);

            map.put(String.valueOf(R.id.list_item_title), p_Camera.getM_Name());
            if (p_Camera.isPilotable())
              map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_ptz));
            else
              map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_fix));
            list.add(map);
        }
        SimpleAdapter adapter=new SimpleAdapter(this, list, R.layout.list_item,
                                                new String[] { String.valueOf(R.id.list_item_title), String.valueOf(R.id.list_item_image) },
                                                new int[] { R.id.list_item_title, R.id.list_item_image }
                                                );

        SeparatedListAdapter separatedAdapter=new SeparatedListAdapter(this);
        separatedAdapter.addSection(getString(R.string.camera_list_title), adapter);
        // The I/O section is added only for a non-empty list; otherwise every row belongs to the
        // camera section.
        if (m_p_EbooBox.getM_IOList().size()>0)
        {
            m_IOAdapter = new IOAdapter(this,
                    0,
                    m_p_EbooBox.getM_IOList());
            separatedAdapter.addSection(getString(R.string.io_list), m_IOAdapter);
        }
        setListAdapter(separatedAdapter);
    }
    
    /**
     * Picks the I/O after the last one polled and wraps to the start. With three entries and
     * m_p_IO at index 2, indexOf gives 2, plus one is 3, which exceeds size-1 = 2, so index 0 is
     * chosen. If m_p_IO is no longer in the list, indexOf gives -1, which also leads to index 0.
     */
    IO_G7 selectIO()
    {        
        int nIndexIO=0;
        
        // With no I/O to poll, IDLE ends the loop.
        if (m_p_EbooBox.getM_IOList().size()==0)
            return IO_G7.IDLE;
            
        if(m_p_IO!=null)
            nIndexIO=m_p_EbooBox.getM_IOList().indexOf(m_p_IO)+1;
            
        nIndexIO=nIndexIO<=m_p_EbooBox.getM_IOList().size()-1?nIndexIO:0;
        m_p_IO=m_p_EbooBox.getM_IOList().get(nIndexIO);
        // A pending write takes priority; otherwise the value is read.
        if (m_p_IO.getM_f_SetValue())
        {
            return IO_G7.Q_SET_VALUE;
        }
        else
        {
            return IO_G7.Q_GET_VALUE;
        }
    }
    
    /**
     * If the request cannot be sent, the state stays the same, so the same request is tried again
     * on the next tick; qSetValue follows the same rule.
     */
    IO_G7 qGetValue()
    {
        if (m_p_EbooBox.getValueForIO(m_p_IO))
        {
            return IO_G7.R_GET_VALUE;
        }        
        else
        {
            return m_IO_G7;
        }
    }
    
    /**
     * Handles the reply to a get. OK moves on to the next I/O, and the four listed failures show
     * the dialog and idle the loop. Any other result keeps R_GET_VALUE, so answer() is polled
     * again on the next tick.
     */
    IO_G7 rGetValue()
    {
        fr.norroto.library.error.Error.RET ret;
        IO_G7 g7State=m_IO_G7; 

        ret=m_p_EbooBox.answer();
        switch (ret)
        {
        case OK:
            // The list is redrawn only when the read changed the value and the I/O section exists.
            if (m_p_IO.getM_f_ValueChanged() && m_IOAdapter!=null)
            {
                m_IOAdapter.notifyDataSetChanged();
                getListView().invalidateViews();
            }
            g7State=IO_G7.SELECT_IO;
            break;
        case TIMEOUT:
        case ERROR:
        case NO_NETWORK:
        case CONNECTION_CLOSED:
            showDialog(CONNECTION_LOST_DIALOG);
            g7State=IO_G7.IDLE;
            break;            
        }
        
        return g7State;
    }
    
    IO_G7 qSetValue()
    {
        if (m_p_EbooBox.setValueForIO(m_p_IO))
        {
            return IO_G7.R_SET_VALUE;
        }
        else
        {
            return m_IO_G7;
        }
    }
    
    /**
     * Handles the reply to a write; failures and unlisted results behave as in rGetValue.
     */
    IO_G7 rSetValue()
    {
        fr.norroto.library.error.Error.RET ret;
        IO_G7 g7State=m_IO_G7; 

        ret=m_p_EbooBox.answer();
        switch (ret)
        {
        case OK:
            // Clearing the flag keeps the write from being repeated on later cycles; Q_GET_VALUE
            // then reads back the value just written.
            m_p_IO.setM_f_SetValue(false);
            g7State=IO_G7.Q_GET_VALUE;
            break;
        case TIMEOUT:
        case ERROR:
        case NO_NETWORK:
        case CONNECTION_CLOSED:
            showDialog(CONNECTION_LOST_DIALOG);
            g7State=IO_G7.IDLE;
            break;            
        }
        
        return g7State;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position,
            long id) {
        super.onListItemClick(l, v, position, id);

        SeparatedListAdapter                    adapter = (SeparatedListAdapter) getListAdapter();
        // The row id is split into its section and its index within that section; only camera rows
        // act, and the index selects the entry in m_CameraList.
        int idSection=adapter.getItemSectionId((int) id);
        int nIndex=((SeparatedListAdapter)getListAdapter()).getRelativeItemId((int) id);
        
        if (idSection==CAMERA_LIST_SECTION)
        {
            Camera p_Camera = m_p_EbooBox.getM_CameraList().get(nIndex);

            // The Display intent carries no extras, so the chosen camera is passed through
            // Application.
            m_p_Application.setM_p_Camera(p_Camera);
            m_p_Application.stopG7();
            startActivity(new Intent(this, Display.class));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	MenuItem item1 = menu.add(0, MULTIVIEW, 1, R.string.menu_multiview);
    	{
    		item1.setIcon(R.drawable.ic_menu_multiview);
    	}
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	  switch (item.getItemId()) 
	  {
		case MULTIVIEW:
            {
			  	Intent intent = new Intent(this, Multiview.class);
		        // Multiview receives the same extras this activity was started with.
		        intent.putExtras(this.getIntent());
		        startActivity(intent);
		        m_p_Application.setM_SettingMultiview(true);
		        /*
		        ** We remove the thread, because we want to finish the activity, 
		        ** and we don't want an exception.
		        */
		        m_Handler.removeCallbacks(g7IORunnable);
		        finish();
			}
			break;
        }
        return super.onMenuItemSelected(featureId, item);
    }        

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back stops polling and finishes the activity; super still handles the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            m_Handler.removeCallbacks(g7IORunnable);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Back, the menu, the finish broadcast and a lost connection all end here, so stopG7 runs on
     * each of those exits.
     */
    public void finish()
    {
    	m_p_Application.stopG7();
    	super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // showDialog builds this dialog on first use. Both the OK button and cancelling lead to
        // connectionLost, which ends the activity.
        case CONNECTION_LOST_DIALOG:
            dialog = createSimpleAlertDialog();
            ((AlertDialog)dialog).setMessage(getResources().getString(R.string.connection_lost));
            ((AlertDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), connectionLostClickListener);
            ((AlertDialog)dialog).setOnCancelListener(connectionLostCancelListener);
            break;
        }

        return dialog;
    }

    private Dialog createSimpleAlertDialog() {
        Dialog dialog = null;
        dialog = new AlertDialog.Builder(this).create();

        return dialog;
    }
    
    DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            connectionLost();
        }
    };

    DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            connectionLost();
        }
    };
    
    private void connectionLost() {
    	/*
    	** We remove the thread, because we want to finish the activity, 
    	** and we don't want an exception.
    	*/
    	 m_Handler.removeCallbacks(g7IORunnable);
        finish();
    }
}
