/*
 * One word change in a whitelist delta. The action code is kept as a raw int, and WhiteListParser
 * stores -1 when none was sent.
 */
package com.valnezo.app.api.model.whitelist;

/**
 * action 0 inserts the word, 1 deletes it.
 */
public class WhiteListEntry {
    private final String word;
    private final int action;

    public WhiteListEntry(String word, int action) {
        this.word = word;
        this.action = action;
    }

    public String getWord() {
        return word;
    }

    public int getAction() {
        return action;
    }
}
