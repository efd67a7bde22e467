package com.valnezo.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK database. init must run before open; callers close what open returns.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "valnezo.db";
    private static final int DB_VERSION = 1;

    private static Context context;
    private static DbHelper instance;

    public static void init(Context context) {
        DbHelper.context = context.getApplicationContext();
    }

    public static synchronized SQLiteDatabase open() {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance.getWritableDatabase();
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE white_list (app_id TEXT, word TEXT, insert_order INTEGER)");
        // app_id is unique so that replace updates an app's row in place.
        db.execSQL("CREATE TABLE white_list_metadata (app_id TEXT UNIQUE, version INTEGER, sync_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS white_list");
        db.execSQL("DROP TABLE IF EXISTS white_list_metadata");
        onCreate(db);
    }
}
