/*
 * Shows the stored notifications grouped under their server and lets the user open, reorder or
 * delete them. fillData reads servers and notifications through the application's DatabaseAdapter.
 * For each server that has notifications, it stacks a ListTitleAdapter header and then a
 * NotificationAdapter inside one MergeNotificationAdapter. Menu and click handlers turn a flat
 * list position back into an item or sub-adapter through that merged adapter. Deletions touch
 * stored files through Notification's static helpers, then database rows, then the adapter, and
 * header moves are saved as server ranks. A local "finish" broadcast closes the screen.
 */
package fr.norroto.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationList class
 * On peut gérer les notifications dans un écran et les lire dans un autre écran
 */
public class NotificationList extends ListActivity {
    static final int CONNECTION_LOST_DIALOG = 0;
    public static final int NOTIFICATION_DISPLAY = 0;
    private Application m_p_Application;
    /**
     * Rebuilt by each fillData call; every position from a click or context menu is resolved
     * against it.
     */
    private MergeNotificationAdapter m_ListAdapter;
    private BroadcastReceiver m_FinishReceiver;
    private DatabaseAdapter m_DbHelper;
    /**
     * Option and context menu item ids; they must stay distinct because onMenuItemSelected and
     * onContextItemSelected switch on them.
     */
    public static final int DELETE_ALL_NOTIFICATION = 1;
    public static final int DELETE_SECTION = 2;
    public static final int DELETE_NOTIFICATION = 3;
    public static final int MOVE_UP_SECTION = 4;
    public static final int MOVE_DOWN_SECTION = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On set le résultat par défaut pour cette activité
        setResult(RESULT_OK, new Intent());
        // masque la barre de notifications au lancement en fullscreen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On récupère l'objet application et de base de donnée
        m_p_Application = (Application) getApplication();
        // Database helper taken from the application object and used for every read and delete in
        // this screen.
        m_DbHelper = m_p_Application.getM_DbModel();
        // On set le titre de la page
        setTitle(R.string.notification_list_title);
        // On crée un receiver pour écouter la demande de fin
        m_FinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Android 14 and later require an export flag on receivers registered at runtime; not
        // exported means only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
        // On rempli les données
        fillData();
        // On set les écouteurs
        setListeners();
    }

    @Override
    protected void onResume() {
        // On incrémente le compteur de retour focus sur l'activité
        m_p_Application.incCounterFocus();
        // Redraws the rows each time the activity comes back to the front, so changes made while
        // it was hidden show up.
        if (m_ListAdapter != null)
            m_ListAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // On décrémente le compteur de retour focus sur l'activité
        m_p_Application.decCounterFocus();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; a receiver left registered would keep a
        // reference to the destroyed activity.
        unregisterReceiver(m_FinishReceiver);
        m_FinishReceiver = null;
        super.onDestroy();
    }

    /**
     * Rempli l'adapter avec les notifications en base
     */
    private void fillData() {
        // Pour chaque serveur, on récupère ses notifications
        m_ListAdapter = new MergeNotificationAdapter();
        // Group order follows the order in which readAllServer returns rows, and a server without
        // notifications gets neither header nor group.
        Cursor serversCursor = m_DbHelper.readAllServer();
        if (serversCursor.moveToFirst()) {
            do {
                // Uses the current server row's _ID so only that server's notifications are read.
                Cursor notificationsCursor = m_DbHelper.readAllNotificationForServer(serversCursor.getLong(serversCursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID)));

                if (notificationsCursor.moveToFirst()) {
                    ArrayList<Notification> notifications = new ArrayList<>();
                    do {
                        // Columns are looked up by name, so the cursor must expose each of these
                        // or getColumnIndexOrThrow throws IllegalArgumentException.
                        Notification notification = new Notification(
                                notificationsCursor.getLong(notificationsCursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID)),
                                notificationsCursor.getLong(notificationsCursor.getColumnIndexOrThrow("id_server")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("id_message_google")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("title")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("date")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("url")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("name")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("manifest")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("type")),
                                notificationsCursor.getString(notificationsCursor.getColumnIndexOrThrow("body")));
                        notifications.add(notification);
                    } while (notificationsCursor.moveToNext());

                    // One child adapter per server; the header adapter below keeps a reference to
                    // it, which DELETE_SECTION later reads back through getParentAdapter.
                    NotificationAdapter expandAdapter = new NotificationAdapter(this, 0, notifications);
                    Server server = new Server(serversCursor.getLong(serversCursor.getColumnIndexOrThrow(android.provider.BaseColumns._ID)),
                            serversCursor.getString(serversCursor.getColumnIndexOrThrow("product_code")),
                            serversCursor.getString(serversCursor.getColumnIndexOrThrow("name")));

                    // On réduit tous les groupes sauf le premier
                    if (m_ListAdapter.getCount() > 0)
                        expandAdapter.collapseExpand();

                    // Header first, then its rows, so each server adds two adjacent adapters to
                    // the merged list.
                    m_ListAdapter.addAdapter(new ListTitleAdapter(this, server, expandAdapter));
                    m_ListAdapter.addAdapter(expandAdapter);
                }
                // Closed for each server, whether or not it had notifications.
                notificationsCursor.close();
            } while (serversCursor.moveToNext());
        }
        serversCursor.close();
        // Replaces any earlier adapter, so calling fillData again after a bulk delete rebuilds the
        // whole list from the database.
        setListAdapter(m_ListAdapter);

        // montre la position sélectionnée
        ListView myListView = getListView();
        myListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * On set tous les écouteurs
     */
    private void setListeners() {
        // A long press on a row then calls onCreateContextMenu with that row's position.
        registerForContextMenu(getListView());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Group 0, id DELETE_ALL_NOTIFICATION, order 1.
        menu.add(0, DELETE_ALL_NOTIFICATION, 1, R.string.general_delete_all);
        return true;
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ALL_NOTIFICATION:
                // Nothing is deleted unless the positive button is pressed; the negative button
                // only dismisses the dialog.
                AlertDialog deleteAlert = new AlertDialog.Builder(NotificationList.this)
                        .setMessage(R.string.notification_list_alert_dialog_body_confirm_delete_all)
                        .setNegativeButton(R.string.general_cancel, null)
                        .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clears files through Notification first, then the notification
                                // rows, then rebuilds the list from what the database still holds.
                                Notification.deleteAllData(getApplicationContext());
                                m_DbHelper.deleteAllNotification();
                                fillData();
                            }
                        }).show();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The merged adapter maps the flat position to a Server for header rows or a Notification
        // for notification rows; any other item gets an empty menu.
        Object item = m_ListAdapter.getItem(info.position);
        if (item instanceof Server) {
            menu.setHeaderTitle(((Server) item).getTitle());
            menu.add(0, MOVE_UP_SECTION, 0, R.string.context_menu_up);
            menu.add(0, MOVE_DOWN_SECTION, 0, R.string.context_menu_down);
            // Delete sits in group 1, apart from the two move items in group 0.
            menu.add(1, DELETE_SECTION, 0, R.string.context_menu_delete);
        } else if (item instanceof Notification) {
            menu.setHeaderTitle(((Notification) item).getTitle());
            menu.add(0, DELETE_NOTIFICATION, 0, R.string.context_menu_delete);
        }
    }

    @SuppressWarnings("SameReturnValue")
    public boolean onContextItemSelected(MenuItem item) {
        // Holds the long-pressed position; the dialog listener below captures it, so deletion uses
        // the position from when the menu opened.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MOVE_UP_SECTION:
                // Moves are offered only on header rows, so the adapter at this position is a
                // ListTitleAdapter and the cast holds.
                ListTitleAdapter currentAdapter = (ListTitleAdapter) m_ListAdapter.getAdapter(info.position);
                m_ListAdapter.moveUpAdapter(currentAdapter);
                // Persists the new order right after the in-memory move.
                memorizeRankServer();
                break;
            case MOVE_DOWN_SECTION:
                currentAdapter = (ListTitleAdapter) m_ListAdapter.getAdapter(info.position);
                m_ListAdapter.moveDownAdapter(currentAdapter);
                memorizeRankServer();
                break;
            case DELETE_SECTION:
                AlertDialog deleteAlert = new AlertDialog.Builder(NotificationList.this)
                        .setMessage(R.string.notification_list_alert_dialog_body_confirm_delete_all_notifications_from_server)
                        .setNegativeButton(R.string.general_cancel, null)
                        .setPositiveButton(R.string.general_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Server server = (Server) m_ListAdapter.getItem(info.position);
                                try {
                                    String storeUrl = "http://empty.host/" + server.getProductCode().replaceAll("[ -]", "");
                                    Notification.deleteDataForURL(getApplicationContext(), new URL(storeUrl));
                                    m_DbHelper.deleteServer(server.getId());
                                    ListTitleAdapter currentAdapter = (ListTitleAdapter) m_ListAdapter.getAdapter(info.position);
                                    // Removes the server's notification adapter first, then the
                                    // header it was read from.
                                    m_ListAdapter.removeAdapter(currentAdapter.getParentAdapter());
                                    m_ListAdapter.removeAdapter(currentAdapter);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                break;
            case DELETE_NOTIFICATION:
                // Reached only for notification rows, since onCreateContextMenu offers this item
                // only on them.
                Notification notification = (Notification) m_ListAdapter.getItem(info.position);
                // On supprime les médias associés
                String thumbnailUrl = (String) notification.getManifest("thumbnail");
                // A null or malformed thumbnail URL throws MalformedURLException, which is logged,
                // and media cleanup still goes on.
                try {
                    Notification.deleteDataForURL(this, new URL(thumbnailUrl));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // medias is an array of objects that each carry a "url" string; an entry with no
                // url or a bad URL is logged and the loop moves on to the next one.
                JSONArray medias = (JSONArray) notification.getManifest("medias");
                if (medias != null) {
                    String[] arrUrl = new String[medias.length()];
                    for (int intCounterMedia = 0; intCounterMedia < medias.length(); intCounterMedia++) {
                        try {
                            JSONObject currentMedia = medias.getJSONObject(intCounterMedia);
                            arrUrl[intCounterMedia] = currentMedia.getString("url");
                            Notification.deleteDataForURL(this, new URL(arrUrl[intCounterMedia]));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // On supprime notifications et serveurs si besoin
                m_DbHelper.deleteNotification(notification.getId());
                // If this was the server's last notification, the server row is deleted as well.
                if (m_DbHelper.notificationIsEmptyForServer(notification.getId_server())) {
                    m_DbHelper.deleteServer(notification.getId_server());
                }
                // Drops the row from the list without rebuilding it through fillData.
                m_ListAdapter.deleteItem(info.position);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores each header's list position as its server's rank, so ranks keep the display order but
     * need not be consecutive; headers at positions 0 and 4 store ranks 0 and 4.
     */
    private void memorizeRankServer() {
        for (int intItem = 0; intItem < m_ListAdapter.getCount(); intItem++) {
            if (m_ListAdapter.getAdapter(intItem) instanceof ListTitleAdapter) {
                // Header rows yield Server items, so the cast holds whenever the ListTitleAdapter
                // check passed.
                Server server = (Server) m_ListAdapter.getItem(intItem);
                m_DbHelper.setRankServer(server.getId(), intItem);
            }
        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object item = m_ListAdapter.getItem(position);
        // Header rows are ignored; only notification rows open NotificationDisplay, which receives
        // the notification as a serialized extra.
        if (item instanceof Notification) {
            Intent intent = new Intent(this, NotificationDisplay.class);
            Bundle bundle = new Bundle();
            bundle.putString("class_from", NotificationList.class.toString());
            bundle.putSerializable("notification", (Notification) item);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @SuppressWarnings("SameReturnValue")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After finish, the event still goes to super, whose default back handling also finishes
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
