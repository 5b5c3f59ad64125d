/*
 * Shows a full-screen single-choice list of products decoded from a JSON array in the launching
 * intent, checks the row whose code matches the current one, and returns the chosen code and name
 * as the activity result. Row clicks only update two fields; every exit goes through finish(),
 * which packs them into a RESULT_OK intent.
 */
package fr.norroto.library;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectList extends ListActivity {
    public static final String PRODUCT_CODE_ARRAY   = "product_code_array";
    /**
     * PRODUCT_CODE and NAME serve both as intent extra keys, read and returned, and as the field
     * names inside each JSON product object.
     */
    public static final String PRODUCT_CODE         = "product_code";
    public static final String NAME                 = "name";
    public static final int CONNECT_LIST_SECTION = 0;


    private String m_ProductCode;
    private String m_Name;
    private JSONArray m_ProductCodeArray;
    private Application m_p_Application;
    private BroadcastReceiver m_FinishReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get the parameters
        String s_ProductCodeArray = getIntent().getStringExtra(PRODUCT_CODE_ARRAY);
        // Without the array extra the list is empty, the other two extras are ignored, and
        // finish() returns empty strings.
        if (s_ProductCodeArray != null) {
            try {
                m_ProductCodeArray = new JSONArray(s_ProductCodeArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            m_ProductCode = getIntent().getStringExtra(PRODUCT_CODE);
            m_Name = getIntent().getStringExtra(NAME);
        } else {
            m_ProductCodeArray = new JSONArray();
            m_ProductCode = "";
            m_Name = "";
        }

        m_p_Application = (Application) getApplication();

        // Set the title
        setTitle(R.string.editing_connect);


        // Init the broadcast
        m_FinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        // From API 34 a runtime-registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        }

        // Fill the data
        fillData();
    }


    @Override
    protected void onResume() {
        // Matched by the decrement in onPause, so the shared counter stays balanced across
        // visibility changes.
        m_p_Application.incCounterFocus();
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_p_Application.decCounterFocus();
        super.onPause();
    }


    private void fillData() {
        ArrayList<HashMap<String, String>> templateArray = new ArrayList<HashMap<String, String>>();
        ArrayList<String> productArray = new ArrayList<String>();

        // Create the list
        for(int i_index = 0; i_index < m_ProductCodeArray.length(); i_index++) {
            try {
                // An element that is not an object or lacks either field throws and is skipped, so
                // templateArray holds exactly the adapter's rows in order, which the check loop
                // relies on.
                JSONObject jso_product = m_ProductCodeArray.getJSONObject(i_index);

                // Create the list item
                HashMap<String, String> item = new HashMap<String, String>();
                // The string form of each view id is the map key, matching the from-keys given to
                // SimpleAdapter, so each value is bound to the TextView with that id.
                item.put(String.valueOf(R.id.text1), jso_product.getString(PRODUCT_CODE));
                item.put(String.valueOf(R.id.text2), jso_product.getString(NAME));
                templateArray.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Show it
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, templateArray, R.layout.list_item_2_choice, new String[]{String.valueOf(R.id.text1), String.valueOf(R.id.text2)}, new int[]{R.id.text1, R.id.text2});
        setListAdapter(simpleAdapter);

        ListView listView = getListView();
        // In single-choice mode checking a row unchecks the others, so if several products share
        // the code, the last match stays checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Check the item matching the current product code
        for(int i_index = 0; i_index < listView.getAdapter().getCount(); i_index++) {

            HashMap<String, String> hmap_Item = templateArray.get(i_index);

            // Get the product code
            String s_ProductCode = hmap_Item.get(String.valueOf(R.id.text1));

            // Select the item
            if (s_ProductCode.equals(m_ProductCode))
                listView.setItemChecked(i_index, true);
        }
    }
    
    @Override
    protected void onDestroy() {
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;

        super.onDestroy();
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Store the selected product
        m_ProductCode = ((TextView)v.findViewById(R.id.text1)).getText().toString();
        // Read from the row's views, which the adapter filled from that product's map, so they
        // equal its code and name.
        m_Name = ((TextView)v.findViewById(R.id.text2)).getText().toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Back ends the screen through the overridden finish(), so leaving this way still returns
        // the current selection.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no row clicked, the values received in onCreate are returned unchanged: code "A1"
     * passed in and back pressed gives "A1" with RESULT_OK.
     */
    @Override
    public void finish() {
        // Prepare data intent
        Intent data = new Intent();
        // Activity finished ok, return the data
        data.putExtra(PRODUCT_CODE, m_ProductCode);
        data.putExtra(NAME, m_Name);
        // Set the result
        setResult(RESULT_OK, data);

        super.finish();
    }
}
