/*
 * Keeps per-app whitelist words and sync metadata in two SQLite tables and answers membership
 * queries. The static helpers take an open database so WhiteListSyncCallback can run them inside
 * one transaction. sync hands a SyncTask to the dispatcher under WHITELIST_SYNC, and containsWord
 * runs its query on the dispatcher handler and answers through a callback.
 */
package com.valnezo.app.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnezo.app.DbHelper;
import com.valnezo.app.dispatch.Dispatcher;

import java.util.HashMap;

public class WhiteListStore {
    private static final String TABLE_WHITE_LIST = "white_list";
    private static final String TABLE_WHITE_LIST_METADATA = "white_list_metadata";

    /**
     * Tracks a whitelistUpdateFail count event tagged with the version the sync started from.
     */
    static void reportVersionFailure(int lastVersion, ApiRequest request) {
        HashMap<String, Object> extras = new HashMap<>(1);
        extras.put("last_version", lastVersion);
        request.track("whitelistUpdateFail", "count", extras);
    }

    private final String appId;

    public WhiteListStore(String appId) {
        this.appId = appId;
    }

    static void deleteAllWords(String appId, SQLiteDatabase db) {
        String sql = "app_id=?";
        String[] whereArgs = {appId};
        db.delete(TABLE_WHITE_LIST, sql, whereArgs);
    }

    /**
     * order is the entry's position in the server list, stored as insert_order.
     */
    static void insertWord(String appId, String word, int order, SQLiteDatabase db) {
        ContentValues values = new ContentValues(3);
        values.put("app_id", appId);
        values.put("word", word);
        values.put("insert_order", order);
        db.insert(TABLE_WHITE_LIST, null, values);
    }

    static void deleteWord(String appId, String word, SQLiteDatabase db) {
        String sql = "app_id=? AND word=?";
        String[] whereArgs = {appId, word};
        db.delete(TABLE_WHITE_LIST, sql, whereArgs);
    }

    /**
     * SQLite replace deletes any row that clashes on a unique constraint before it inserts, so
     * with a unique app_id this keeps one metadata row per app.
     */
    static void upsertMetadata(String appId, int version, long syncTime, SQLiteDatabase db) {
        ContentValues values = new ContentValues(3);
        values.put("app_id", appId);
        values.put("version", version);
        values.put("sync_time", syncTime);
        db.replace(TABLE_WHITE_LIST_METADATA, null, values);
    }


    public static void sync(ApiRequest request, String appId) {
        SyncTask task = new SyncTask(appId, request);
        Dispatcher.execute(Dispatcher.Task.WHITELIST_SYNC, task);
    }

    /**
     * Runs on the dispatcher handler's thread and calls the callback there. The result is true if
     * a row matches this store's appId and the exact word, and false if none does or the query
     * throws.
     */
    public void containsWord(String word, EventCallback callback) {
        Dispatcher.handler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DbHelper.open();
                try {
                    Cursor cursor = db.query(
                            TABLE_WHITE_LIST,
                            new String[]{"word"},
                            "app_id=? AND word=?",
                            new String[] {appId, word},
                            null,
                            null,
                            null
                    );
                    boolean result = cursor.getCount() > 0;
                    cursor.close();
                    callback.onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false);
                } finally {
                    db.close();
                }
            }
        });
    }

}
