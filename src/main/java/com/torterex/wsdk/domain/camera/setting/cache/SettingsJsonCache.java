/*
 * Defines the SQLite schema for a cache table whose rows hold an integer id, a firmware version as
 * text and a blob of data. The helper creates the table on first open. On any schema version
 * change it drops and recreates the table, so cached rows do not survive a version change.
 */
package com.torterex.wsdk.domain.camera.setting.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.torterex.common.Log;

public class SettingsJsonCache extends SQLiteOpenHelper {

    private static final String TAG = SettingsJsonCache.class.getName();
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Projection naming the table's three columns in the same order the CREATE statement declares
     * them.
     */
    private final static String[] COLUMNS = {
            BaseColumns._ID,
            SettingJsonColumns.FIRMWARE_VERSION,
            MediaStore.MediaColumns.DATA };

    static interface SettingJsonColumns {
        public static final String FIRMWARE_VERSION = "FIRMWARE_VERSION";
        public static final String TABLE_NAME = "SETTINGS_JSON";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create our table
        String sql = "CREATE TABLE IF NOT EXISTS " + SettingJsonColumns.TABLE_NAME + " ("

                + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                + SettingJsonColumns.FIRMWARE_VERSION + " TEXT, "
                + MediaStore.MediaColumns.DATA + " BLOB "

                + ")";

        db.execSQL(sql);
        Log.debug(TAG, "onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SettingJsonColumns.TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path, so moving to a lower version also
        // empties the table.
        onUpgrade(db, oldVersion, newVersion);
    }

    protected SettingsJsonCache(){
        // A null name makes SQLiteOpenHelper open an in-memory database, and 1 is the schema
        // version that is compared on open.
        super(null, null, null, 1);
    }
}
