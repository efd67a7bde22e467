package com.valnezo.stubs;

// Part of the stand-in for the SDK's API server and ad network: the data file (catalogue.tsv,
// shipped next to this class) that the stand-in answers from: GIF, sponsored and banner entries
// with keywords, the ad network's slots, and the whitelist the server starts with.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Catalogue {
    public static final int TYPE_GIF = 0;
    public static final int TYPE_SPONSORED = 1;
    public static final int TYPE_BANNER = 2;

    public static final class Entry {
        public final String id;
        public final int type;
        public final List<String> keywords;
        public final int width, height;
        public final Map<String, String> extras;

        Entry(String id, int type, List<String> keywords, int width, int height, Map<String, String> extras) {
            this.id = id;
            this.type = type;
            this.keywords = keywords;
            this.width = width;
            this.height = height;
            this.extras = extras;
        }

        /** Keywords containing the text, case-insensitive. */
        boolean keywordContains(String text) {
            String t = text.toLowerCase(Locale.ROOT);
            for (String k : keywords) {
                if (k.contains(t)) return true;
            }
            return false;
        }

        /** How many keywords the text names: a keyword containing the text, or contained in it. */
        int hits(String text) {
            String t = text.toLowerCase(Locale.ROOT).trim();
            int hits = 0;
            for (String k : keywords) {
                if (!t.isEmpty() && (k.contains(t) || t.contains(k))) hits++;
            }
            return hits;
        }
    }

    public static final class Slot {
        public final String adType, id, space, title, desc;

        Slot(String adType, String id, String space, String title, String desc) {
            this.adType = adType;
            this.id = id;
            this.space = space;
            this.title = title;
            this.desc = desc;
        }
    }

    public final List<Entry> entries = new ArrayList<>();
    public final List<Slot> slots = new ArrayList<>();
    public final List<String> whitelist = new ArrayList<>();

    public static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.tsv")) {
            if (in == null) throw new IllegalStateException("catalogue.tsv not on the classpath");
            return new Catalogue(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Catalogue(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "gif":
                case "sponsored":
                case "banner":
                    int type = f[0].equals("gif") ? TYPE_GIF : f[0].equals("sponsored") ? TYPE_SPONSORED : TYPE_BANNER;
                    List<String> keywords = new ArrayList<>();
                    for (String k : f[2].split(",")) keywords.add(k.trim().toLowerCase(Locale.ROOT));
                    Map<String, String> extras = new HashMap<>();
                    for (String kv : Arrays.asList(f).subList(5, f.length)) {
                        int eq = kv.indexOf('=');
                        extras.put(kv.substring(0, eq), kv.substring(eq + 1));
                    }
                    entries.add(new Entry(f[1], type, keywords, Integer.parseInt(f[3]), Integer.parseInt(f[4]), extras));
                    break;
                case "slot":
                    slots.add(new Slot(f[1], f[2], f[3], f[4], f[5]));
                    break;
                case "whitelist":
                    whitelist.add(f[1]);
                    break;
                default:
                    throw new IllegalStateException("catalogue: unknown line " + line);
            }
        }
    }

    public Entry find(String id) {
        for (Entry e : entries) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    public Slot slot(String id) {
        for (Slot s : slots) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    /** The first keyword of each GIF and sponsored entry, without repeats. */
    public List<String> hotKeywords() {
        LinkedHashSet<String> words = new LinkedHashSet<>();
        for (Entry e : entries) {
            if (e.type != TYPE_BANNER) words.add(e.keywords.get(0));
        }
        return new ArrayList<>(words);
    }

    /** Entries with a keyword containing the text, in catalogue order. */
    public List<Entry> matchText(String text) {
        List<Entry> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        for (Entry e : entries) {
            if (e.keywordContains(text)) out.add(e);
        }
        return out;
    }

    /** The entry with the id first, then the other entries sharing its first keyword. */
    public List<Entry> related(String id) {
        List<Entry> out = new ArrayList<>();
        Entry entry = find(id);
        if (entry == null) return out;
        out.add(entry);
        String first = entry.keywords.get(0);
        for (Entry e : entries) {
            if (e != entry && e.keywords.contains(first)) out.add(e);
        }
        return out;
    }

    /** GIF and sponsored entries the keyword hits, most hits first (catalogue order on ties). */
    public List<Entry> search(String keyword) {
        List<Entry> out = new ArrayList<>();
        if (keyword == null) return out;
        for (Entry e : entries) {
            if (e.type != TYPE_BANNER && e.hits(keyword) > 0) out.add(e);
        }
        // List.sort is stable, so ties keep catalogue order.
        out.sort((a, b) -> b.hits(keyword) - a.hits(keyword));
        return out;
    }
}
