/*
 * Handles the server reply to a whitelist sync. It parses the reply, then on the dispatcher
 * handler applies inserts and deletes to the local tables in one transaction and records the
 * server version. version is the local version the request was made with, and entries are applied
 * only when the server reports a higher one. Both success and failure end the WHITELIST_SYNC task,
 * begin is called only after a committed transaction, and a request failure reports
 * whitelistUpdateFail.
 */
package com.valnezo.app.api;

import android.database.sqlite.SQLiteDatabase;

import com.valnezo.app.DbHelper;
import com.valnezo.app.api.http.ApiCallback;
import com.valnezo.app.api.parser.whitelist.WhiteListParser;
import com.valnezo.app.api.model.whitelist.WhiteList;
import com.valnezo.app.api.model.whitelist.WhiteListEntry;
import com.valnezo.app.dispatch.Dispatcher;
import com.valnezo.app.dispatch.Scope;

import java.util.ArrayList;
import java.util.HashMap;

class WhiteListSyncCallback extends ApiCallback.Handler<String> {
    /**
     * Status value taken as success in the parsed reply; the two action codes select insert or
     * delete per entry.
     */
    private static final int DT_STATUS_SUCCESS = 0;
    private static final int DT_WHITELIST_ACTION_INSERT = 0;
    private static final int DT_WHITELIST_ACTION_DELETE = 1;
    private static final String DT_WHITE_LIST_UPDATE_SUCCESS_EVENT = "whitelistUpdateSuccess";

    final int version;
    final SyncTask task;

    WhiteListSyncCallback(SyncTask task, Scope.CallbackThread callbackThread, int version) {
        super(callbackThread);
        this.task = task;
        this.version = version;
    }

    @Override
    protected void onSuccess(String response) {
        // Parsing happens on the callback thread, and the database work is posted to the
        // dispatcher handler, the same thread containsWord queries use.
        ParsedResponse<WhiteList> parsed = new ParsedResponse<>(response, new WhiteListParser());
        Dispatcher.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (parsed.getStatus() == DT_STATUS_SUCCESS) {
                        WhiteList data = parsed.getData();
                        if (data != null) {
                            SQLiteDatabase db = null;
                            try {
                                db = DbHelper.open();
                                db.beginTransaction();
                                int newVersion = data.getVersion();
                                // Entries are applied only when the server has a newer version
                                if (newVersion > version) {
                                    ArrayList<WhiteListEntry> entries = data.getEntries();
                                    // A missing or empty entry list skips clearing, updates and
                                    // the success event, but the metadata below still records
                                    // newVersion.
                                    if (entries != null && entries.size() > 0) {
                                        // The clear flag wipes the app's words first. For example,
                                        // entries [a insert, b delete, c insert] then leave a at
                                        // order 0 and c at order 2.
                                        if (data.isClear()) {
                                            WhiteListStore.deleteAllWords(task.appId, db);
                                        }
                                        for (int i = 0; i < entries.size(); i++) {
                                            WhiteListEntry entry = entries.get(i);
                                            String word = entry.getWord();
                                            int action = entry.getAction();
                                            if (action == DT_WHITELIST_ACTION_INSERT) {
                                                WhiteListStore.insertWord(task.appId, word, i, db);
                                            } else if (action == DT_WHITELIST_ACTION_DELETE) {
                                                WhiteListStore.deleteWord(task.appId, word, db);
                                            }
                                        }
                                        // Tracking errors are caught here so they cannot roll back
                                        // the table changes.
                                        try {
                                            HashMap<String, Object> extras = new HashMap<>();
                                            extras.put("current_version", newVersion);
                                            task.request.track(DT_WHITE_LIST_UPDATE_SUCCESS_EVENT, "count", extras);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Written whatever the version comparison gives, so sync_time is
                                // refreshed even when nothing newer came. If this throws,
                                // setTransactionSuccessful is skipped and endTransaction rolls
                                // everything back.
                                WhiteListStore.upsertMetadata(task.appId, newVersion, System.currentTimeMillis(), db);
                                db.setTransactionSuccessful();
                                Dispatcher.begin(Dispatcher.Task.WHITELIST_SYNC);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // db stays null only if open failed, and then there is no
                                // transaction to end.
                                if (db != null) {
                                    db.endTransaction();
                                    db.close();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    WhiteListStore.reportVersionFailure(version, task.request);
                }
                Dispatcher.end(Dispatcher.Task.WHITELIST_SYNC);
            }
        });

    }

    /**
     * Failures also go through the handler, so reporting and ending the task run on the same
     * thread as success handling.
     */
    @Override
    public void onFailure(int code, String reason) {
        Dispatcher.handler.post(new Runnable() {
            @Override
            public void run() {
                WhiteListStore.reportVersionFailure(version, task.request);
                Dispatcher.end(Dispatcher.Task.WHITELIST_SYNC);
            }
        });
    }
}
