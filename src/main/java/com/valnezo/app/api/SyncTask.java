package com.valnezo.app.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valnezo.app.DbHelper;
import com.valnezo.app.dispatch.Scope;
import com.valnezo.app.util.QueryBuilder;

/**
 * The WHITELIST_SYNC run: asks the server for the whitelist delta since the local version.
 * WhiteListSyncCallback applies the reply and ends the task.
 */
public class SyncTask implements Runnable {
    final String appId;
    final ApiRequest request;

    SyncTask(String appId, ApiRequest request) {
        this.appId = appId;
        this.request = request;
    }

    @Override
    public void run() {
        int version = readLocalVersion();
        String query = new QueryBuilder()
                .put("app_id", appId)
                .put("version", version)
                .toString();
        request.get("/whitelist/sync?" + query,
                new WhiteListSyncCallback(this, Scope.CallbackThread.Background, version));
    }

    /**
     * 0 when the app has no metadata row yet or the database cannot be read.
     */
    private int readLocalVersion() {
        int version = 0;
        SQLiteDatabase db = null;
        try {
            db = DbHelper.open();
            Cursor cursor = db.query("white_list_metadata", new String[]{"version"},
                    "app_id=?", new String[]{appId}, null, null, null);
            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return version;
    }
}
