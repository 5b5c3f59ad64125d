/*
 * Keeps the app's local SQLite data: the server devices (loopback address and port, connect flag),
 * live cameras, name/value settings, servers keyed by product code, and the notifications of each
 * server. A caller builds an adapter, calls open(), makes its queries and calls close(). The
 * nested helper builds the schema and seeds defaults on the first open, and migrates older files
 * step by step. Device methods pick their table from an integer link id. Settings are read and
 * written as strings by name. Notifications point at a server row and go with it on delete.
 */
package fr.norroto.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

/**
 * The context is held in a static field that the nested helper reads. Only one context is kept at
 * a time, and the last adapter constructed sets it.
 */
public class DatabaseAdapter {

  private static final String TAG = "DatabaseAdapter";
  
  /**
   * Link ids taken by the device methods. Only 0 (server devices) and 1 (live cameras) have a case
   * in their switch statements. The other ids are not used by any method here.
   */
  public static final int EBOO_SERVER_TABLE_ID  = 0;
  public static final int CAMERA_LIVE_TABLE_ID  = 1;
  public static final int SETTINGS_TABLE_ID     = 2;
  public static final int SERVER_TABLE_ID       = 3;
  public static final int NOTIFICATION_TABLE_ID = 4;
  
  private static final int BASE_TABLE_ID = EBOO_SERVER_TABLE_ID;

  public static final String KEY_NAME               = "name";
  public static final String KEY_VALUE              = "value";
  public static final String KEY_MANUFACTURER       = "manufacturer";
  public static final String KEY_MANUFACTURERID     = "manufacturer_id";
  public static final String KEY_REF                = "ref";
  public static final String KEY_TYPE               = "type";
  public static final String KEY_PTZ                = "ptz";
  public static final String KEY_IPADDRESS          = "ip_address";
  public static final String KEY_PORT               = "port";
  public static final String KEY_LOGIN              = "login";
  public static final String KEY_PASSWORD           = "password";
  public static final String KEY_PRODUCT_CODE       = "product_code";
  public static final String KEY_IPLOOPBACK         = "ip_loopback";
  public static final String KEY_PORTLOOPBACK       = "port_loopback";
  public static final String KEY_CONNECT            = "connect";
  public static final String KEY_PRODUCT_CODE_CONNECT = "product_code_connect";
  /**
   * Android's CursorAdapter expects a column named "_id", so every table uses this name for its
   * autoincrement key.
   */
  public static final String KEY_ROWID              = "_id";
  
  /**
   * Column names for the server and notification tables. They are private because only this class
   * builds queries on those two tables.
   */
  private static final String KEY_ID_SERVER         = "id_server";
  private static final String KEY_ID_MESSAGE_GOOGLE = "id_message_google";
  private static final String KEY_TITLE             = "title";
  private static final String KEY_DATE              = "date";
  private static final String KEY_URL               = "url";
  private static final String KEY_RECEIPT_DATE      = "receipt_date";
  private static final String KEY_RANK              = "rank";
  private static final String KEY_MANIFEST          = "manifest";
  private static final String KEY_BODY              = "body";

  /**
   * Row names in the settings table. Each name is stored in the "name" column and its value as
   * text in "value". Reads and writes find a setting by its name alone.
   */
  public static final String SETTINGS_QUALITY       = "quality";
  public static final String SETTINGS_ZOOM_SENSITIVITY      = "zoom_sensitivity";
  public static final String SETTINGS_DISCONNECTION = "disconnection";
  public static final String SETTINGS_MULTIVIEW     = "multivue";
  public static final String SETTINGS_UUID          = "uuid";
  public static final String SETTINGS_PREVIOUS_VERSION  = "previous version";
  public static final String SETTINGS_PUSH_NOTIFICATION_REGISTRATION_STATE  = "push_notification_registration_state";
  public static final String SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN           = "push_notification_fcm_token";
  public static final String SETTINGS_PUSH_NOTIFICATION_PHONE_NUMBER        = "push_notification_phone_number";

  /**
   * Values seeded into settings rows. Numeric settings are stored as text, and readIntSetting
   * turns them back into numbers through SQLite's conversion.
   */
  private static final String DEF_SETTINGS_QUALITY_VALUE    = "75";
  private static final String DEF_SETTINGS_ZOOM_SENSITIVITY_VALUE   = "25";
  private static final String DEF_SETTINGS_DISCONNECTION_VALUE = "1";
  private static final String DEF_SETTINGS_MULTIVIEW_VALUE     = "1";
  /**
   * Computed once when the class loads. onCreate and onUpgrade in the same process therefore store
   * the same identifier, while another process would make a new one.
   */
  private static final String DEF_SETTINGS_UUID                = UUID.randomUUID().toString();
  private static final String DEF_SETTINGS_PREVIOUS_VERSION_VALUE  = "0.0.0";
  public static final String DEF_SETTINGS_PUSH_NOTIFICATION_REGISTRATION_STATE  = "0";
  public static final String DEF_SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN           = "";
  public static final String DEF_SETTINGS_PUSH_NOTIFICATION_PHONE_NUMBER        = "";


  /**
   * Field values for the row that onCreate seeds into the server-device table. Address and port
   * can be replaced by string resources that are looked up at runtime.
   */
  private static final String DEF_EBOO_SERVER_NAME = "demo";
  private static final String DEF_EBOO_SERVER_IPADDRESS = "demo.server.example";
  private static final String DEF_EBOO_SERVER_PORT = "30001";
  private static final String DEF_EBOO_SERVER_IPLOOPBACK = "";
  private static final String DEF_EBOO_SERVER_PORTLOOPBACK = "";
  /**
   * Port used instead of the resource or default port when the application id is 10.
   */
  private static final String DEF_EBOO_LIGHT_SERVER_PORT = "40000";
  private static final String DEF_EBOO_SERVER_LOGIN = "demo";
  private static final String DEF_EBOO_SERVER_PASSWORD = "demo";

  /**
   * Name of the database file that SQLiteOpenHelper opens or creates.
   */
  private static final String DATABASE_NAME = "AppData";
  private static final String EBOO_SERVER_TABLE = "eboo_server";
  private static final String CAMERA_LIVE_TABLE = "camera_live";
  private static final String SETTINGS_TABLE = "settings";
  private static final String SERVER_TABLE = "server";
  private static final String NOTIFICATION_TABLE = "notification";

  /**
   * SQLiteOpenHelper compares this with the version stored in the file. A higher value makes it
   * call onUpgrade with the old number. onCreate must build the same schema that the upgrade chain
   * reaches.
   */
  private static final int DATABASE_VERSION = 8;

  /**
   * Set by open(). Every query method uses it, so calling one before open() fails on a null
   * reference.
   */
  private SQLiteDatabase m_Db;
  private DatabaseHelper m_DbHelper;
  /**
   * Static so that the static nested DatabaseHelper can read it in onCreate. The constructor must
   * set it before open() makes the helper.
   */
  private static Context m_Ctx;
  
  /** Database creation sql statement **/
  private static final String CREATE_EBOO_BOX_TABLE =
        "create table if not exists " + EBOO_SERVER_TABLE + " (" +
            KEY_ROWID + " integer primary key autoincrement, " +
            KEY_NAME + " text not null default '', " +
            KEY_IPADDRESS + " text not null default '', " +
            KEY_PORT + " text not null default '', " +
            KEY_IPLOOPBACK + " text not null default '', " +
            KEY_PORTLOOPBACK + " text not null default '', " +
            KEY_LOGIN + " text not null default '', " +
            KEY_PASSWORD + " text not null default '', " +
            KEY_PRODUCT_CODE + " text not null default '', " +
            KEY_CONNECT + " integer not null default 0, " +
            KEY_PRODUCT_CODE_CONNECT + " text not null default ''" +
            ");";

  /**
   * Plain name/value store. Nothing enforces unique names, so a setting inserted twice leaves two
   * rows. A read then gets the first row SQLite returns, and an update changes both.
   */
  private static final String CREATE_SETTINGS_TABLE =
      "create table if not exists " + SETTINGS_TABLE + " (" +
          KEY_ROWID + " integer primary key autoincrement, " +
          KEY_NAME + " text not null default '', " +
          KEY_VALUE + " text not null default ''" +
          ");";

  /**
   * Camera rows hold manufacturer, model data and a PTZ flag stored as an integer.
   * createSetOfValues fills these columns only for link 1.
   */
  private static final String CREATE_CAMERA_LIVE_TABLE =
      "create table if not exists " + CAMERA_LIVE_TABLE + " (" +
          KEY_ROWID + " integer primary key autoincrement, " +
          KEY_MANUFACTURER + " text not null default '', " +
          KEY_MANUFACTURERID + " integer not null default 0, " +
          KEY_REF + " text not null default '', " +
          KEY_TYPE + " text not null default '', " +
          KEY_PTZ + " integer not null default 0, " +
          KEY_NAME + " text not null default '', " +
          KEY_IPADDRESS + " text not null default '', " +
          KEY_PORT + " text not null default '', " +
          KEY_LOGIN + " text not null default '', " +
          KEY_PASSWORD + " text not null default ''" +
          ");";

  /**
   * The product code is unique, so a second insert with the same code fails. The rank defaults to
   * 9999, so servers never given a rank sort after ranked ones in readAllServer.
   */
  private static final String CREATE_SERVER_TABLE =
      "create table if not exists " + SERVER_TABLE + " (" +
          KEY_ROWID + " integer primary key autoincrement, " +
          KEY_NAME + " text not null default '', " +
          KEY_PRODUCT_CODE + " text not null unique," +
          KEY_RANK + " integer not null default 9999" +
      ");";

  /**
   * Each notification belongs to a server row. The cascade rules delete or re-key a server's
   * notifications with it, but only while foreign keys are on, which onOpen does on every open.
   * The receipt date defaults to SQLite's current_timestamp when not given.
   */
  private static final String CREATE_NOTIFICATION_TABLE =
      "create table if not exists " + NOTIFICATION_TABLE + " (" +
          KEY_ROWID + " integer primary key autoincrement, " +
          KEY_ID_SERVER + " integer not null, " +
          KEY_ID_MESSAGE_GOOGLE + " text not null, " +
          KEY_TITLE + " text not null default '', " +
          KEY_DATE + " text not null default '', " +
          KEY_URL + " text not null default '', " +
          KEY_NAME + " text not null default '', " +
          KEY_RECEIPT_DATE + " text not null default current_timestamp, " +
          KEY_MANIFEST + " text not null default '', " +
          KEY_TYPE + " text not null default '', " +
          KEY_BODY + " text not null default '', " +
          "constraint fk_notification_id_server foreign key (" + KEY_ID_SERVER + ") " +
          "references " + SERVER_TABLE + " (" + KEY_ROWID + ") " +
          "on delete cascade " +
          "on update cascade" +
      ");";

  /**
   * There is no "if not exists" here, so this statement must run only once for each database: in
   * onCreate or in the version-7 upgrade step, not both.
   */
  private static final String CREATE_NOTIFICATION_INDEX_ID_SERVER =
      "create index idx_id_server on " + NOTIFICATION_TABLE + "(" + KEY_ID_SERVER + ");";

  /**
   * Creates, upgrades and configures the database file. SQLiteOpenHelper calls these methods while
   * getWritableDatabase() runs in open().
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Each table must exist before its rows are inserted. The server-device table is built and
      // seeded first, then the settings table.
      db.execSQL(CREATE_EBOO_BOX_TABLE);
      
      //Insertion des valeurs pour le serveur de démo
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_NAME, DEF_EBOO_SERVER_NAME);
      // getIdentifier returns 0 when the resource does not exist, so the test "id > 0" falls back
      // to the constant.
      int id = m_Ctx.getResources().getIdentifier("demo_server_ipaddress", "string", m_Ctx.getPackageName());
      initialValues.put(KEY_IPADDRESS, id > 0 ? m_Ctx.getResources().getString(id) : DEF_EBOO_SERVER_IPADDRESS);
      String portString;
      //L'application d'identifiant 10 utilise le port du serveur light
      if(Application.getM_AppID() != 10) {
        // Same lookup-then-fallback scheme as the address, for the port resource.
        id = m_Ctx.getResources().getIdentifier("demo_server_port", "string", m_Ctx.getPackageName());
        portString = (id > 0) ? m_Ctx.getResources().getString(id) : DEF_EBOO_SERVER_PORT;
      } else {
        portString = DEF_EBOO_LIGHT_SERVER_PORT;
      }
      initialValues.put(KEY_PORT, portString);
      initialValues.put(KEY_IPLOOPBACK, DEF_EBOO_SERVER_IPLOOPBACK);
      initialValues.put(KEY_PORTLOOPBACK, DEF_EBOO_SERVER_PORTLOOPBACK);
      initialValues.put(KEY_LOGIN, DEF_EBOO_SERVER_LOGIN);
      initialValues.put(KEY_PASSWORD, DEF_EBOO_SERVER_PASSWORD);

      // The first row gets rowid 1. Its product code, connect flag and connect product code keep
      // the column defaults.
      db.insert(EBOO_SERVER_TABLE, null, initialValues);

      db.execSQL(CREATE_CAMERA_LIVE_TABLE);
      // Each insert below adds one setting with its default. A setting added in a later version
      // must also be added to the matching upgrade step, or to a new step, so that files created
      // earlier get the row too.
      db.execSQL(CREATE_SETTINGS_TABLE);

      //Insertion des valeurs par défaut dans la table "settings".
      ContentValues quality = new ContentValues();
      quality.put(KEY_NAME, SETTINGS_QUALITY);
      quality.put(KEY_VALUE, DEF_SETTINGS_QUALITY_VALUE);
      db.insert(SETTINGS_TABLE, null, quality);

      ContentValues zoomSensitivity = new ContentValues();
      zoomSensitivity.put(KEY_NAME, SETTINGS_ZOOM_SENSITIVITY);
      zoomSensitivity.put(KEY_VALUE, DEF_SETTINGS_ZOOM_SENSITIVITY_VALUE);
      db.insert(SETTINGS_TABLE, null, zoomSensitivity);

      ContentValues disconnection = new ContentValues();
      disconnection.put(KEY_NAME, SETTINGS_DISCONNECTION);
      disconnection.put(KEY_VALUE, DEF_SETTINGS_DISCONNECTION_VALUE);
      db.insert(SETTINGS_TABLE, null, disconnection);

      ContentValues multiview = new ContentValues();
      multiview.put(KEY_NAME, SETTINGS_MULTIVIEW);
      multiview.put(KEY_VALUE, DEF_SETTINGS_MULTIVIEW_VALUE);
      db.insert(SETTINGS_TABLE, null, multiview);

      ContentValues previous_version = new ContentValues();
      previous_version.put(KEY_NAME, SETTINGS_PREVIOUS_VERSION);
      previous_version.put(KEY_VALUE, DEF_SETTINGS_PREVIOUS_VERSION_VALUE);
      db.insert(SETTINGS_TABLE, null, previous_version);

      ContentValues uuid = new ContentValues();
      uuid.put(KEY_NAME, SETTINGS_UUID);
      uuid.put(KEY_VALUE, DEF_SETTINGS_UUID);
      db.insert(SETTINGS_TABLE, null, uuid);

      ContentValues push_notification_registration_state = new ContentValues();
      push_notification_registration_state.put(KEY_NAME, SETTINGS_PUSH_NOTIFICATION_REGISTRATION_STATE);
      push_notification_registration_state.put(KEY_VALUE, DEF_SETTINGS_PUSH_NOTIFICATION_REGISTRATION_STATE);
      db.insert(SETTINGS_TABLE, null, push_notification_registration_state);

      ContentValues push_notification_fcm_token = new ContentValues();
      push_notification_fcm_token.put(KEY_NAME, SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN);
      push_notification_fcm_token.put(KEY_VALUE, DEF_SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN);
      db.insert(SETTINGS_TABLE, null, push_notification_fcm_token);

      ContentValues push_notification_phone_number = new ContentValues();
      push_notification_phone_number.put(KEY_NAME, SETTINGS_PUSH_NOTIFICATION_PHONE_NUMBER);
      push_notification_phone_number.put(KEY_VALUE, DEF_SETTINGS_PUSH_NOTIFICATION_PHONE_NUMBER);
      db.insert(SETTINGS_TABLE, null, push_notification_phone_number);

      // The server table is created before the notification table whose foreign key references it,
      // and the index comes last because it needs the notification table.
      db.execSQL(CREATE_SERVER_TABLE);
      db.execSQL(CREATE_NOTIFICATION_TABLE);
      db.execSQL(CREATE_NOTIFICATION_INDEX_ID_SERVER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The steps run in rising order, and each runs when the stored version is below it. From
      // version 1, every step runs in turn. From version 5, only steps 6 and 7 run. A new version
      // needs a new step added at the end.
      if (oldVersion < 2) {
        db.execSQL("ALTER TABLE " + EBOO_SERVER_TABLE + " ADD COLUMN " + KEY_IPLOOPBACK + " text not null default ''");
      }
      if (oldVersion < 3) {
        db.execSQL("ALTER TABLE " + EBOO_SERVER_TABLE + " ADD COLUMN " + KEY_PRODUCT_CODE + " text not null default ''");
      }
      if (oldVersion < 4) {
        db.execSQL("ALTER TABLE " + EBOO_SERVER_TABLE + " ADD COLUMN " + KEY_PORTLOOPBACK + " text not null default ''");
      }
      // SQLite ALTER TABLE cannot add rows, so a setting introduced in a version is inserted here
      // for older files.
      if(oldVersion < 5) {
        ContentValues zoomSensitivity = new ContentValues();
        zoomSensitivity.put(KEY_NAME, SETTINGS_ZOOM_SENSITIVITY);
        zoomSensitivity.put(KEY_VALUE, DEF_SETTINGS_ZOOM_SENSITIVITY_VALUE);
        db.insert(SETTINGS_TABLE, null, zoomSensitivity);
      }
      // Adds the two connect columns with the same defaults as the create statement, so old rows
      // read 0 and '' for them.
      if(oldVersion < 6) {
        db.execSQL("ALTER TABLE " + EBOO_SERVER_TABLE + " ADD COLUMN " + KEY_CONNECT + " integer not null default 0");
        db.execSQL("ALTER TABLE " + EBOO_SERVER_TABLE + " ADD COLUMN " + KEY_PRODUCT_CODE_CONNECT + " text not null default ''");
        // Gives older files a device identifier, using the value generated when the class loaded.
        ContentValues uuid = new ContentValues();
        uuid.put(KEY_NAME, DatabaseAdapter.SETTINGS_UUID);
        uuid.put(KEY_VALUE, DEF_SETTINGS_UUID);
        db.insert(SETTINGS_TABLE, null, uuid);
      }

      // Version 7 adds the push-notification settings and the server and notification tables. The
      // notification create statement already has the version-8 columns, so a file upgraded from
      // below 7 needs no step for version 8.
      if(oldVersion < 7) {
        ContentValues push_notification_registration_state = new ContentValues();
        push_notification_registration_state.put(KEY_NAME, SETTINGS_PUSH_NOTIFICATION_REGISTRATION_STATE);
        push_notification_registration_state.put(KEY_VALUE, DEF_SETTINGS_PUSH_NOTIFICATION_REGISTRATION_STATE);
        db.insert(SETTINGS_TABLE, null, push_notification_registration_state);

        ContentValues push_notification_fcm_token = new ContentValues();
        push_notification_fcm_token.put(KEY_NAME, SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN);
        push_notification_fcm_token.put(KEY_VALUE, DEF_SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN);
        db.insert(SETTINGS_TABLE, null, push_notification_fcm_token);

        ContentValues push_notification_phone_number = new ContentValues();
        push_notification_phone_number.put(KEY_NAME, SETTINGS_PUSH_NOTIFICATION_PHONE_NUMBER);
        push_notification_phone_number.put(KEY_VALUE, DEF_SETTINGS_PUSH_NOTIFICATION_PHONE_NUMBER);
        db.insert(SETTINGS_TABLE, null, push_notification_phone_number);

        // These match onCreate exactly, so an upgraded file and a fresh file have the same tables
        // and index.
        db.execSQL(CREATE_SERVER_TABLE);
        db.execSQL(CREATE_NOTIFICATION_TABLE);
        db.execSQL(CREATE_NOTIFICATION_INDEX_ID_SERVER);
      }
      // The notification columns type and body belong to version 8. The version-7 step above
      // creates the table with them, so only a version-7 table lacks them.
      if(oldVersion == 7) {
          db.execSQL("ALTER TABLE " + NOTIFICATION_TABLE + " ADD COLUMN " + KEY_TYPE + " text not null default ''");
          db.execSQL("ALTER TABLE " + NOTIFICATION_TABLE + " ADD COLUMN " + KEY_BODY + " text not null default ''");
      }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      db.execSQL("PRAGMA foreign_keys = ON;");
    }
  }

  /**
   * Constructor - takes the context to allow the database to be
   * opened/created
   * 
   * @param ctx the Context within which to work
   */
  public DatabaseAdapter(Context ctx) {
    // Only stores the context. No database work happens until open().
    m_Ctx = ctx;
  }
  
  /**
   * Open the database. If it cannot be opened, try to create a new
   * instance of the database. If it cannot be created, throw an exception to
   * signal the failure
   * 
   * @return this (self reference, allowing this to be chained in an
   *         initialization call)
   * @throws SQLException if the database could be neither opened or created
   */
  public DatabaseAdapter open() throws SQLException {
    // A new helper on each call. Calling open() twice without close() leaves the first helper
    // unclosed, since close() only reaches the last one.
    m_DbHelper = new DatabaseHelper(m_Ctx);
    // Runs onCreate or onUpgrade, then onOpen, when needed. On a failed open, SQLiteOpenHelper
    // throws from here.
    m_Db = m_DbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    // Closes the database through the helper that open() made. It needs open() to have run first.
    m_DbHelper.close();
  }
  
  /**
   * Create new device for table
   * @param link le lien vers la base de données. EBOO_BOX_TABLE = 0, CAMERA_LIVE_TABLE = 1
   * @param name le nom de la caméra
   * @param ipAddress l'adresse IP de la caméra
   * @param port le port de la caméra (HTTP)
   * @param login le nom d'utilisateur pour acceder à la caméra
   * @param password le mot de passe pour acceder à la camera
   * @return un integer correspondant à l'id de l'element crée
   */
  public long createDeviceForTable(int link, String manufacturer, int manufacturerID, String ref, String type, int ptz, String name, String ipAddress, String port, String ipLoopback, String portLoopback, String login, String password, int connect, String productCodeConnect) {
    // Only links 0 and 1 name a table. Any other id leaves tableName null, and that null is passed
    // on to insert.
    String tableName = null;
    switch (link) {
      case DatabaseAdapter.EBOO_SERVER_TABLE_ID:
        tableName = EBOO_SERVER_TABLE;
      break;
      case DatabaseAdapter.CAMERA_LIVE_TABLE_ID:
        tableName = CAMERA_LIVE_TABLE;
      break;
    }
    // The same value set serves both insert and update, so the columns written depend only on the
    // link.
    ContentValues initialValues = createSetOfValues(link, manufacturer, manufacturerID, ref, type, ptz, name, ipAddress, port, ipLoopback, portLoopback, login, password, connect, productCodeConnect);
    // Returns the new rowid, or -1 when SQLite rejects the insert (SQLiteDatabase.insert reports
    // failure this way).
    return m_Db.insert(tableName, null, initialValues);
  }

  /**
   * Update the link
   * @param link le lien vers la base de données. EBOO_BOX_TABLE = 0, CAMERA_LIVE_TABLE = 1
   * @param rowID l'id de l'element à mettre à jour
   * @param name le nom de la caméra
   * @param ipAddress l'adresse IP de la caméra
   * @param port le port de la caméra (HTTP)
   * @param login le nom d'utilisateur pour acceder à la caméra
   * @param password le mot de passe pour acceder à la camera
   */
  public boolean updateDeviceForTable(int link, int rowID, String manufacturer, int manufacturerID, String ref, String type, int ptz, String name, String ipAddress, String port, String ipLoopback, String portLoopback, String login, String password, int connect, String productCodeConnect) {
    // rowID is an int, so building the clause by concatenation gives only digits, for example
    // "_id=5".
    String where = KEY_ROWID + "=" + rowID;

    String tableName = null;
    switch (link) {
      case DatabaseAdapter.EBOO_SERVER_TABLE_ID:
        tableName = EBOO_SERVER_TABLE;
      break;
      case DatabaseAdapter.CAMERA_LIVE_TABLE_ID:
        tableName = CAMERA_LIVE_TABLE;
      break;
    }

    ContentValues args = createSetOfValues(link, manufacturer, manufacturerID, ref, type, ptz, name, ipAddress, port, ipLoopback, portLoopback, login, password, connect, productCodeConnect);

    // Only true when at least one row changed. An unknown rowID gives 0 rows and false.
    return m_Db.update(tableName, args, where, null) > 0;
  }

  /**
   * Fills five columns shared by both tables, then adds the columns of the chosen table. For link
   * 0 it adds four server columns (loopback address and port, connect, connect product code), and
   * the camera fields passed in are ignored. For link 1 it adds five camera columns. Any other
   * link gets only the five shared columns. product_code is never set here: an insert leaves it at
   * '', and an update keeps its old value.
   */
  private ContentValues createSetOfValues(int link, String manufacturer, int manufacturerID, String ref, String type, int ptz, String name, String ipAddress, String port, String ipLoopback, String portLoopback, String login, String password, int connect, String productCodeConnect) {

    ContentValues args;
    args = new ContentValues();
    args.put(KEY_NAME, name);
    args.put(KEY_IPADDRESS, ipAddress);
    args.put(KEY_PORT, port);
    args.put(KEY_LOGIN, login);
    args.put(KEY_PASSWORD, password);

    // Keys put here must exist in the target table, or SQLite rejects the statement. So the camera
    // columns must never reach the server-device table, nor the reverse.
    switch (link) {
      case DatabaseAdapter.EBOO_SERVER_TABLE_ID:
        args.put(KEY_IPLOOPBACK, ipLoopback);
        args.put(KEY_PORTLOOPBACK, portLoopback);
        args.put(KEY_CONNECT, connect);
        args.put(KEY_PRODUCT_CODE_CONNECT, productCodeConnect);
      break;
      case DatabaseAdapter.CAMERA_LIVE_TABLE_ID:
        args.put(KEY_MANUFACTURER, manufacturer);
        args.put(KEY_MANUFACTURERID, manufacturerID);
        args.put(KEY_REF, ref);
        args.put(KEY_TYPE, type);
        args.put(KEY_PTZ, ptz);
      break;
    }

    return args;
  }

  /**
   * Updates a single column of a device row. The name parameter is used directly as the column
   * key, so it must be one of the KEY_ constants present in the chosen table.
   */
  public boolean updateDeviceValueForTable(int link, int rowID, String name, String value) {
    String where = KEY_ROWID + "=" + rowID;

    String tableName = null;
    switch (link) {
      case DatabaseAdapter.EBOO_SERVER_TABLE_ID:
        tableName = EBOO_SERVER_TABLE;
      break;
      case DatabaseAdapter.CAMERA_LIVE_TABLE_ID:
        tableName = CAMERA_LIVE_TABLE;
      break;
    }

    ContentValues args = new ContentValues();
    // All device columns are "not null", so a null value is turned into an empty string before it
    // is written.
    if (value == null) value = "";
    args.put(name, value);

    return m_Db.update(tableName, args, where, null) > 0;
  }

  /**
   * Met à jour la valeur d'une ligne dans la table "settings"
   * @param name strign représentant le nom de l'information
   * @param value string représentant la valeur de l'information
   * @return true lorsque la mise à jour est ok
   */
  public boolean updateSettings(String name, String value) {
    // Matches by name through a bound argument. String.valueOf turns a null name into the text
    // "null", which then matches no seeded row.
    String where = KEY_NAME + "=?";
    String[] whereArgs = { String.valueOf(name) };
    ContentValues iValues = new ContentValues();
    // Writes to the "value" column, the same as KEY_VALUE. It returns false when no row has that
    // name, because this method never inserts.
    iValues.put("value", value);

    return m_Db.update(SETTINGS_TABLE, iValues, where, whereArgs) > 0;
  }

  /**
   * Met à jour la valeur d'une information dans la table "settings"
   * @param name strign représentant le nom de l'information
   * @param value integer représentant la valeur de l'information
   * @return true lorsque la mise à jour est ok
   */
  public boolean updateIntSetting(String name, int value) {
    // Stored as decimal text, for example 75 becomes "75". readIntSetting reads it back as 75.
    return updateSettings(name, Integer.toString(value));
  }

  /**
   * Met à jour la valeur d'une information dans la table "settings"
   * @param name strign représentant le nom de l'information
   * @param value string représentant la valeur de l'information
   * @return true lorsque la mise à jour est ok
   */
  public boolean updateStringSetting(String name, String value) {
    return updateSettings(name, value);
  }
  
  /**
   * Return a Cursor over the list of all camera for table in the database
   * 
   * @return Cursor over all camera
   */
  public Cursor fetchAllDeviceForTable(int link) {

    // Each table gets its own column list, in the same order as its create statement, so callers
    // can read columns by index or by name.
    String tableName = null;
    String[] columns = null;
    switch (link) {
      case DatabaseAdapter.EBOO_SERVER_TABLE_ID:
        tableName = EBOO_SERVER_TABLE;
        columns = new String[] {KEY_ROWID, KEY_NAME, KEY_IPADDRESS, KEY_PORT, KEY_IPLOOPBACK, KEY_PORTLOOPBACK, KEY_LOGIN, KEY_PASSWORD, KEY_PRODUCT_CODE, KEY_CONNECT, KEY_PRODUCT_CODE_CONNECT};
      break;
      case DatabaseAdapter.CAMERA_LIVE_TABLE_ID:
        tableName = CAMERA_LIVE_TABLE;
        columns = new String[] {KEY_ROWID, KEY_MANUFACTURER, KEY_MANUFACTURERID, KEY_REF, KEY_TYPE, KEY_PTZ, KEY_NAME, KEY_IPADDRESS, KEY_PORT, KEY_LOGIN, KEY_PASSWORD};
      break;
    }
    
    // Any link other than 0 or 1 returns null rather than a cursor, so callers must check for
    // null.
    if (tableName == null) return null;
    
    // Sorted by name with SQLite's default text collation, which is case-sensitive. "Zeta" comes
    // before "alpha".
    return m_Db.query(tableName, columns, null, null, null, null, KEY_NAME);
  }
  
  /**
   * Return a Cursor positioned on the given setting of the "settings" table
   * 
   * @return Cursor over the setting
   */
  public Cursor fetchSetting(String name) {

    String where = KEY_NAME + "=?";
    String[] whereArgs = { String.valueOf(name) };

    // Returns the rowid, name and value columns only. The caller owns the cursor and must close
    // it.
    Cursor tmpCursor = m_Db.query(SETTINGS_TABLE,
                        new String[] {KEY_ROWID, KEY_NAME, KEY_VALUE}, where, whereArgs, null, null, null);
    // Leaves the cursor on the first matching row. When no row matches, the cursor is empty and
    // moveToFirst returns false, which is ignored here.
    tmpCursor.moveToFirst();
    return tmpCursor;
  }

  /**
   *
   * @param name String representant le nom de l'information
   * @return la valeur de l'information
   */
  public int readIntSetting(String name) {
    Cursor cursor = fetchSetting(name);
    // SQLite converts the stored text into an integer: "25" gives 25, and text without leading
    // digits gives 0. The setting row must exist, because reading from an empty cursor throws.
    int req = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_VALUE));
    cursor.close();
    return req;
  }

  /**
   *
   * @param name String representant le nom de l'information
   * @return la valeur de l'information
   */
  public String readStringSetting(String name) {
    Cursor cursor = fetchSetting(name);
    // Returns the stored text, which can be empty, as for an unset token or phone number. As with
    // readIntSetting, a missing row makes the read throw.
    String req = cursor.getString(cursor.getColumnIndexOrThrow(KEY_VALUE));
    cursor.close();
    return req;
  }

  /**
   * Delete the link
   * @param link le lien vers la base de données. EBOO_BOX_TABLE = 0, CAMERA_LIVE_TABLE = 1
   * @param rowID l'id de l'element à mettre à jour
   */
  public boolean deleteDeviceForTable(int link, int rowID) {

    String tableName = null;
    switch (link) {
      case DatabaseAdapter.EBOO_SERVER_TABLE_ID:
        tableName = EBOO_SERVER_TABLE;
      break;
      case DatabaseAdapter.CAMERA_LIVE_TABLE_ID:
        tableName = CAMERA_LIVE_TABLE;
      break;
    }

    // Deletes by rowid. It returns false when no row matched.
    String where = KEY_ROWID + "=" + rowID;
    return m_Db.delete(tableName, where, null) > 0;
  }

  /**
   * Adds a server row with the default rank 9999. A product code already in the table breaks the
   * unique constraint, so insert returns -1 and adds no row.
   */
  public long createServer(String productCode, String name) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_PRODUCT_CODE, productCode);
    // The name column is "not null", so a null name is stored as an empty string.
    initialValues.put(KEY_NAME, name == null ? "" : name);

    return m_Db.insert(SERVER_TABLE, null, initialValues);
  }

  /**
   * Returns rowid, product code and name of the matching server. Because of the unique column it
   * holds zero or one row. The caller closes the cursor.
   */
  public Cursor readServer(String productCode) {
    String[] projection = {
            KEY_ROWID,
            KEY_PRODUCT_CODE,
            KEY_NAME
    };

    // Filter results on the product code
    String selection = KEY_PRODUCT_CODE + "=?";
    String[] selectionArgs = { productCode };

    return m_Db.query(
            SERVER_TABLE,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            null
    );
  }

  @SuppressWarnings("unused")
  public Cursor readAllServer() {
    // Sorts by rank and then by rowid, so servers with equal rank, such as every server still at
    // 9999, keep their order of creation.
    String orderBy = KEY_RANK + " ASC, " + KEY_ROWID + " ASC";

    return m_Db.query(
            SERVER_TABLE,
            null,
            null,
            null,
            null,
            null,
            orderBy
    );
  }

  /**
   * Returns the number of rows changed: 1 when the id exists, 0 otherwise.
   */
  public int setNameServer(long idServer, String name) {
    String selection = KEY_ROWID + "=?";
    String[] selectionArgs = { String.valueOf(idServer) };

    // New value for one column
    ContentValues values = new ContentValues();
    values.put(KEY_NAME, name);

    return m_Db.update(
            SERVER_TABLE,
            values,
            selection,
            selectionArgs
    );
  }

  /**
   * A lower rank places the server earlier in readAllServer. For example, rank 1 sorts before the
   * default 9999.
   */
  public int setRankServer(long idServer, int rank) {
    String selection = KEY_ROWID + "=?";
    String[] selectionArgs = { String.valueOf(idServer) };

    // New value for one column
    ContentValues values = new ContentValues();
    values.put(KEY_RANK, rank);

    return m_Db.update(
            SERVER_TABLE,
            values,
            selection,
            selectionArgs
    );
  }

  /**
   * With foreign keys on (see onOpen), this also deletes every notification of the server through
   * the cascade rule.
   */
  public boolean deleteServer(long idServer) {
    String selection = KEY_ROWID + "=?";
    String[] selectionArgs = { String.valueOf(idServer) };

    return m_Db.delete(SERVER_TABLE, selection, selectionArgs) > 0;
  }

  /**
   * idServer must be the rowid of an existing server row, because the foreign key rejects any
   * other value and insert then returns -1. The message id is stored as given, since its column
   * has no default. All other text fields turn null into an empty string. The receipt date is left
   * to its column default, the current timestamp.
   */
  public long createNotification(long idServer, String idMessageGoogle, String title, String date, String url, String name, String manifest, String type, String body) {
    ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_ID_SERVER, idServer);
    initialValues.put(KEY_ID_MESSAGE_GOOGLE, idMessageGoogle);
    initialValues.put(KEY_TITLE, title == null ? "" : title);
    initialValues.put(KEY_DATE, date == null ? "" : date);
    initialValues.put(KEY_URL, url == null ? "" : url);
    initialValues.put(KEY_NAME, name == null ? "" : name);
    initialValues.put(KEY_MANIFEST, manifest == null ? "" : manifest);
    initialValues.put(KEY_TYPE, type == null ? "" : type);
    initialValues.put(KEY_BODY, body == null ? "" : body);

    return m_Db.insert(NOTIFICATION_TABLE, null, initialValues);
  }

  public Cursor readAllNotification() {
    // Date is a text column, so the sort compares strings in descending order. It matches time
    // order only if every stored date uses a format that sorts that way.
    String orderBy = KEY_DATE + " DESC";

    return m_Db.query(
            NOTIFICATION_TABLE,
            null,
            null,
            null,
            null,
            null,
            orderBy
    );
  }

  public Cursor readAllNotificationForServer(long idServer) {
    String selection = KEY_ID_SERVER + "=?";
    // Only notifications of one server, in the same date order as readAllNotification.
    String[] selectionArgs = { String.valueOf(idServer) };
    String orderBy = KEY_DATE + " DESC";

    return m_Db.query(
            NOTIFICATION_TABLE,
            null,
            selection,
            selectionArgs,
            null,
            null,
            orderBy
    );
  }

  /**
   * Replaces only the manifest column of one notification and returns the count of rows changed, 0
   * or 1.
   */
  public int updateNotification(long idNotification, String manifest) {
    String selection = KEY_ROWID + "=?";
    String[] selectionArgs = { String.valueOf(idNotification) };

    // New value for one column
    ContentValues values = new ContentValues();
    values.put(KEY_MANIFEST, manifest);

    return m_Db.update(
            NOTIFICATION_TABLE,
            values,
            selection,
            selectionArgs
    );
  }

  /**
   * Deletes a single notification by its rowid and returns false when it did not exist.
   */
  public boolean deleteNotification(long idNotification) {
    String selection = KEY_ROWID + "=?";
    String[] selectionArgs = { String.valueOf(idNotification) };

    return m_Db.delete(NOTIFICATION_TABLE, selection, selectionArgs) > 0;
  }

  public boolean deleteAllNotification() {
    // Deletes all notifications. The null clause matches every row, so it returns false only when
    // the table was already empty.
    return m_Db.delete(NOTIFICATION_TABLE, null, null) > 0;
  }

  /**
   * LIMIT 1 makes SQLite stop at the first row, so the check does not scan the table. The table is
   * empty when the cursor has no first row.
   */
  public boolean notificationIsEmpty() {
    Cursor all = m_Db.rawQuery("SELECT * FROM " + NOTIFICATION_TABLE + " LIMIT 1", null );
    boolean empty = !all.moveToFirst();
    all.close();
    return empty;
  }

  public boolean notificationIsEmptyForServer(long id_server) {
    String[] args = new String[] { String.valueOf(id_server) };
    // Same check as notificationIsEmpty, limited to one server through a bound id argument.
    Cursor all = m_Db.rawQuery("SELECT * FROM " + NOTIFICATION_TABLE + " WHERE " + KEY_ID_SERVER + "=?" + " LIMIT 1", args );
    boolean empty = !all.moveToFirst();
    all.close();
    return empty;
  }

}
