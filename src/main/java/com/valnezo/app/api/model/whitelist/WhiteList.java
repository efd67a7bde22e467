package com.valnezo.app.api.model.whitelist;

import java.util.ArrayList;

/**
 * A whitelist delta: the server version, whether to clear first, and the entries in order.
 */
public class WhiteList {
    private final int version;
    private final boolean clear;
    private final ArrayList<WhiteListEntry> entries;

    public WhiteList(int version, boolean clear, ArrayList<WhiteListEntry> entries) {
        this.version = version;
        this.clear = clear;
        this.entries = entries;
    }

    public int getVersion() {
        return version;
    }

    public ArrayList<WhiteListEntry> getEntries() {
        return entries;
    }

    public boolean isClear() {
        return clear;
    }
}
