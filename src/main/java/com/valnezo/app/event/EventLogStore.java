/*
 * Persists events to numbered append-only log files, each line holding the encoded app id, open id
 * and payload separated by commas. A write position and a read position (file number plus line)
 * are saved to preferences after each change, so the queue outlives restarts. addEvent appends.
 * EventReader copies the read position and reads a batch forward across files, and only
 * removeUploaded commits that position back, deletes files wholly behind it and queues other
 * users' events again.
 */
package com.valnezo.app.event;

import android.content.Context;
import android.text.TextUtils;

import com.valnezo.app.util.Codec;
import com.valnezo.app.util.Prefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class EventLogStore {
    private static final String EVENT_LOG_EXT = ".dtlog";
    // Each log file holds at most this many events
    private static final int EVENT_LOG_MAX_LINES = 200;

    private Context context;
    private File logDir;
    private long readHead;  // file number
    private int readPointer; // line number
    /**
     * Write position: the file being appended to and the lines already in it. Files keep their
     * numbers, and writeHead only grows.
     */
    private long writeHead;
    private int writePointer;

    EventLogStore(Context context) {
        this.context = context.getApplicationContext();
        logDir = new File(this.context.getFilesDir(), "Emoticore" + File.separator + "events");
        logDir.mkdirs();

        Prefs prefs = new Prefs(this.context);
        readHead = prefs.get(Prefs.Key.DT_LOG_READ_HEAD, 0L);
        writeHead = prefs.get(Prefs.Key.DT_LOG_WRITE_HEAD, 0L);
        readPointer = prefs.get(Prefs.Key.DT_LOG_READ_POINTER, 0);
        writePointer = prefs.get(Prefs.Key.DT_LOG_WRITE_POINTER, 0);
    }

    /**
     * Takes the text before the first dot, so 12.dtlog gives 12. Other names give Long.MAX_VALUE,
     * which is never below readHead.
     */
    private static Long fileIndex(File f) {
        String name = f.getName();
        if(name.endsWith(EVENT_LOG_EXT)) {
            return Long.parseLong(name.substring(0, name.indexOf('.')));
        }
        return Long.MAX_VALUE;
    }

    int getPendingCount() {
        // Whole files between the heads count 200 lines each, less lines already read plus lines
        // written. For example, readHead 2, readPointer 150, writeHead 4, writePointer 30 gives
        // 2*200-150+30 = 280. A negative result becomes -1.
        int count = ((int)(writeHead - readHead) * EVENT_LOG_MAX_LINES) - readPointer + writePointer;
        return count >= 0 ? count : -1;
    }

    public void addEvent(Event event) {
        if(event == null) {
            return;
        }

        // Moves to the next file before writing once the current one holds 200 lines, so a new
        // file starts only when an event needs it.
        advanceWriteFile();
        writeEvent(event);
        saveState();
    }

    private void saveState() {
        Prefs prefs = new Prefs(context);
        prefs.put(Prefs.Key.DT_LOG_READ_HEAD, readHead);
        prefs.put(Prefs.Key.DT_LOG_WRITE_HEAD, writeHead);
        prefs.put(Prefs.Key.DT_LOG_READ_POINTER, readPointer);
        prefs.put(Prefs.Key.DT_LOG_WRITE_POINTER, writePointer);
    }

    private File[] listLogFiles() {
        return logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(EVENT_LOG_EXT);
            }
        });
    }

    private void advanceWriteFile() {
        if(writePointer >= EVENT_LOG_MAX_LINES) {
            writePointer = 0;
            ++writeHead;
        }
    }

    private void writeEvent(Event event) {
        BufferedWriter bufferedWriter = null;
        File file = logFile(writeHead);
        try {
            // Opened in append mode. writePointer grows only when every write, including the
            // newline, returned without throwing.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            bufferedWriter.write(Codec.encode(event.getAppId()));
            bufferedWriter.write(",");
            bufferedWriter.write(Codec.encode(event.getOpenId()));
            bufferedWriter.write(",");
            bufferedWriter.write(Codec.encode(event.getPayload()));
            bufferedWriter.newLine();
            ++writePointer;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(bufferedWriter != null){
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private File logFile(long head) {
        return new File(logDir, head + EVENT_LOG_EXT);
    }

    private void deleteOldFiles() {
        for (File file : listLogFiles()) {
            // Files numbered below readHead have been read to the end; the current read file stays
            // even when partly read.
            if (fileIndex(file) < readHead) {
                file.delete();
            }
        }
    }

    public EventReader createReader() {
        return new EventReader(this);
    }

    /**
     * Works on its own copy of the read position, so a batch can be read and dropped without
     * moving the store's position.
     */
    static class EventReader {
        private final EventLogStore store;
        int readPointer;
        long readHead;

        private EventReader(EventLogStore logStore) {
            this.store = logStore;
            this.readPointer = store.readPointer;
            this.readHead = store.readHead;
        }

        List<Event> readBatch(int maxLines) {
            List<Event> result = new ArrayList<Event>(maxLines);
            BufferedReader bufferedReader = null;
            try {
                File file = store.logFile(readHead);
                if(!file.exists()) {
                    readPointer = 0;
                    while(readHead < store.writeHead) {
                        file = store.logFile(++readHead);
                        if(file.exists()) {
                            break;
                        }
                    }
                } else {
                    bufferedReader = new BufferedReader(new FileReader(store.logFile(readHead)));
                    for (int i = readPointer; i > 0; --i) {
                        String encodedLine = bufferedReader.readLine();
                        if(encodedLine == null) {
                            break;
                        }
                    }
                }
                if(!file.exists()) {
                    return result;
                }
                if(bufferedReader == null) {
                    bufferedReader = new BufferedReader(new FileReader(file));
                }

                // Reads until maxLines events are taken or the newest file ends, moving into file
                // readHead+1 when the current one runs out. For example, maxLines 200 with 50
                // lines left in file 3 takes those 50, then 150 from file 4.
                while (maxLines > 0) {
                    String encodedLine = bufferedReader.readLine();
                    if (encodedLine == null) {
                        bufferedReader.close();
                        File nextFile = store.logFile(readHead + 1);
                        if (nextFile.exists()) {
                            readPointer = 0;
                            ++readHead;
                            bufferedReader = new BufferedReader(new FileReader(nextFile));
                        } else {
                            break;
                        }
                    } else {
                        try {
                            // A line that lacks three fields is still counted in readPointer and
                            // maxLines before the failure, so it is skipped rather than retried.
                            String[] fields = encodedLine.split(",");
                            ++readPointer;
                            --maxLines;
                            Event event = new Event(
                                    Codec.decode(fields[0]),
                                    Codec.decode(fields[1]),
                                    Codec.decode(fields[2])
                            );
                            result.add(event);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(bufferedReader != null){
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        /**
         * Commits and saves the position and deletes old files before re-adding, so queued-again
         * events go to the write end rather than being read again in place.
         */
        void removeUploaded(List<Event> uploadedList, String appId, String openId) {
            store.readPointer = readPointer;
            store.readHead = readHead;
            store.saveState();
            store.deleteOldFiles();

            // Events of other users were read but not uploaded, so they are queued again
            for(Event event : uploadedList){
                if(!TextUtils.equals(event.getOpenId(), openId) || !TextUtils.equals(event.getAppId(), appId)) {
                    store.addEvent(event);
                }
            }

        }
    }
}
