package com.cenqua.clover.context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The names of a database's contexts in index order: bit i of an element's bits means the i-th
 * name. The store is kept beside the database, in the file named the database's path + ".ctx",
 * as UTF-8 text with one name a line.
 */
public class ContextStore {

    private static final String SUFFIX = ".ctx";

    private final boolean readOnly;
    private final List<String> names = new ArrayList<>();

    /**
     * merge adds names only to a store built with readOnly false.
     */
    public ContextStore(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The store beside dbFile, or an empty one when there is none.
     */
    public static ContextStore load(File dbFile) throws IOException {
        ContextStore store = new ContextStore(true);
        File file = fileFor(dbFile);
        if (file.exists()) {
            store.names.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        }
        return store;
    }

    public void save(File dbFile) throws IOException {
        Files.write(fileFor(dbFile).toPath(), names, StandardCharsets.UTF_8);
    }

    /**
     * Adds to canonical each name of stores that it lacks, and returns for each store a map from
     * the store's index of a name to canonical's index of the same name.
     */
    public static Map<ContextStore, Map<Integer, Integer>> merge(ContextStore canonical,
            List<ContextStore> stores) {
        Map<ContextStore, Map<Integer, Integer>> maps = new HashMap<>();
        for (ContextStore store : stores) {
            Map<Integer, Integer> map = new HashMap<>();
            for (int i = 0; i < store.names.size(); i++) {
                map.put(i, canonical.indexOf(store.names.get(i)));
            }
            maps.put(store, map);
        }
        return maps;
    }

    /**
     * The index of name, which is added first when the store lacks it.
     */
    private int indexOf(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            if (readOnly) {
                throw new IllegalStateException("Context store is read-only: can't add '" + name + "'");
            }
            names.add(name);
            index = names.size() - 1;
        }
        return index;
    }

    private static File fileFor(File dbFile) {
        return new File(dbFile.getPath() + SUFFIX);
    }
}
