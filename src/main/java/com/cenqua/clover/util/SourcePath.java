package com.cenqua.clover.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Directories, separated by File.pathSeparator, in which source files are looked up.
 */
public class SourcePath {

    private final String path;
    private final String[] dirs;

    public SourcePath(String path) {
        this.path = path;
        this.dirs = path.split(Pattern.quote(File.pathSeparator));
    }

    /**
     * The first existing file that relativePath, '/'-separated, names under one of the
     * directories, else null.
     */
    public File resolveFile(String relativePath) {
        String relative = relativePath.replace('/', File.separatorChar);
        for (String dir : dirs) {
            File file = new File(dir, relative);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    public String toString() {
        return path;
    }
}
