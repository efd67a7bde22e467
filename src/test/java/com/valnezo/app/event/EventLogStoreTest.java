/*
 * Tests EventLogStore's file-backed event queue under Robolectric. The tests cover rollover to a
 * new file after 200 events, the pending count and read position carrying over to a new store, a
 * batch staying pending until removeUploaded commits it, events of another app or user being kept,
 * and a missing file being skipped. add writes numbered JSON payloads so the order can be checked,
 * and files lists the events directory in sorted order.
 */
package com.valnezo.app.event;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventLogStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes payloads {"n":from} up to {"n":to−1}; to itself is excluded.
     */
    private static void add(EventLogStore store, String app, String user, int from, int to) {
        for (int i = from; i < to; i++) {
            store.addEvent(new Event(app, user, "{\"n\":" + i + "}"));
        }
    }

    /** "app/user/payload" of each event. */
    private static List<String> read(List<Event> events) {
        List<String> out = new ArrayList<>();
        for (Event e : events) {
            out.add(e.getAppId() + "/" + e.getOpenId() + "/" + e.getPayload());
        }
        return out;
    }

    private String[] files() {
        // File.list gives no order, so the names are sorted before being compared.
        String[] names = new File(context.getFilesDir(), "Emoticore/events").list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void rollsOverAfter200LinesCountsPendingAndResumesFromPrefsAfterARestart() {
        EventLogStore store = new EventLogStore(context);
        // 201 events: the first 200 fill 0.dtlog and the last one starts 1.dtlog.
        add(store, "a", "u", 0, 201);
        assertEquals(201, store.getPendingCount());
        assertEquals("[0.dtlog, 1.dtlog]", Arrays.toString(files()));

        EventLogStore.EventReader reader = store.createReader();
        List<Event> batch = reader.readBatch(200);
        assertEquals(200, batch.size());
        // Index 199 is {"n":199}, the last event in the first file.
        assertEquals("a/u/{\"n\":199}", read(batch).get(199));
        // Committing the batch removes its 200 events from the pending count, which leaves the
        // single event in 1.dtlog.
        reader.removeUploaded(batch, "a", "u");
        assertEquals(1, store.getPendingCount());

        // A new store (as after a restart) takes the positions from Prefs.
        EventLogStore restarted = new EventLogStore(context);
        assertEquals(1, restarted.getPendingCount());
        reader = restarted.createReader();
        // The new store's reader starts after the committed events, so it returns only {"n":200}.
        batch = reader.readBatch(200);
        assertEquals("[a/u/{\"n\":200}]", read(batch).toString());
        reader.removeUploaded(batch, "a", "u");
        assertEquals(0, restarted.getPendingCount());
        // The file read through is deleted; the one being read is kept.
        assertEquals("[1.dtlog]", Arrays.toString(files()));
    }

    @Test
    public void anUncommittedBatchIsReadAgainAndACommittedOneNever() {
        EventLogStore store = new EventLogStore(context);
        add(store, "a", "u", 0, 3);
        // The batch is read but never committed, so all three events stay pending.
        List<String> failed = read(store.createReader().readBatch(200));
        assertEquals(3, store.getPendingCount());

        EventLogStore.EventReader retry = store.createReader();
        List<Event> batch = retry.readBatch(200);
        // A fresh reader returns exactly the same uncommitted events again.
        assertEquals(failed, read(batch));
        retry.removeUploaded(batch, "a", "u");
        assertEquals(0, store.getPendingCount());
        // Once committed, those events are never read again.
        assertEquals(0, store.createReader().readBatch(200).size());

        add(store, "a", "u", 3, 4);
        // An event added after the commit is the only one the next reader returns.
        assertEquals("[a/u/{\"n\":3}]", read(store.createReader().readBatch(200)).toString());
    }

    @Test
    public void eventsOfAnotherAppOrUserInABatchAreQueuedAgain() {
        EventLogStore store = new EventLogStore(context);
        add(store, "a", "u", 0, 1);
        add(store, "a", "v", 1, 2);
        add(store, "b", "u", 2, 3);
        add(store, "a", "u", 3, 4);
        EventLogStore.EventReader reader = store.createReader();
        // The commit is made for app "a" and user "u", so only those two events leave the queue.
        // The a/v and b/u events stay pending, in their original order.
        reader.removeUploaded(reader.readBatch(200), "a", "u");
        assertEquals(2, store.getPendingCount());
        assertEquals("[a/v/{\"n\":1}, b/u/{\"n\":2}]", read(store.createReader().readBatch(200)).toString());
    }

    @Test
    public void aMissingFileBeingReadIsSkippedForTheNextOne() {
        EventLogStore store = new EventLogStore(context);
        add(store, "a", "u", 0, 201);
        // Deleting the file the store is positioned in makes the next read move on to 1.dtlog,
        // which yields only {"n":200}.
        new File(context.getFilesDir(), "Emoticore/events/0.dtlog").delete();
        assertEquals("[a/u/{\"n\":200}]", read(store.createReader().readBatch(200)).toString());
    }
}
