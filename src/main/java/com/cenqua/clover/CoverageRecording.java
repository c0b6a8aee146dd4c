package com.cenqua.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The hit counts of one run, kept in a recording file beside the database. Layout, gzip
 * compressed: the format id, dbVersion and the time of the write as longs, then the method,
 * statement, true and false hits, each as an int length followed by its int values.
 */
public class CoverageRecording {

    private static final long FORMAT_ID = 0x436f76526563L;

    public long dbVersion;
    public int[] methodHits;
    public int[] statementHits;
    public int[] trueHits;
    public int[] falseHits;

    /**
     * dbPath, then id in hex, '_', and timestamp in hex: a name the database accepts as one of its
     * recordings.
     */
    public static String fileNameFor(int id, String dbPath, long timestamp) {
        return dbPath + Integer.toHexString(id) + "_" + Long.toHexString(timestamp);
    }

    /**
     * Writes to fileName + ".1", then renames that onto fileName, so that no reader sees half a
     * recording.
     */
    public static void write(String fileName, long dbVersion, long timestamp, int[] methodHits,
            int[] statementHits, int[] trueHits, int[] falseHits) throws IOException {
        File tmp = new File(fileName + ".1");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(tmp))))) {
            out.writeLong(FORMAT_ID);
            out.writeLong(dbVersion);
            out.writeLong(timestamp);
            writeHits(out, methodHits);
            writeHits(out, statementHits);
            writeHits(out, trueHits);
            writeHits(out, falseHits);
        }
        Files.move(tmp.toPath(), Paths.get(fileName),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * A wrong format id or a cut file is an IOException.
     */
    public static CoverageRecording read(File dir, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(new File(dir, fileName)))))) {
            if (in.readLong() != FORMAT_ID) {
                throw new IOException("'" + fileName + "' is not a coverage recording");
            }
            CoverageRecording recording = new CoverageRecording();
            recording.dbVersion = in.readLong();
            in.readLong(); // the time of the write
            recording.methodHits = readHits(in);
            recording.statementHits = readHits(in);
            recording.trueHits = readHits(in);
            recording.falseHits = readHits(in);
            return recording;
        }
    }

    private static void writeHits(DataOutputStream out, int[] hits) throws IOException {
        out.writeInt(hits.length);
        for (int hit : hits) {
            out.writeInt(hit);
        }
    }

    private static int[] readHits(DataInputStream in) throws IOException {
        int[] hits = new int[in.readInt()];
        for (int i = 0; i < hits.length; i++) {
            hits[i] = in.readInt();
        }
        return hits;
    }
}
