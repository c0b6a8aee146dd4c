package dalmetra;

import com.cenqua.clover.CoverageRecording;
import com.cenqua.clover.Logger;

import java.io.IOException;

/**
 * Counts the hits of running (instrumented) code against a coverage database and writes them as
 * one recording beside it. The indexes are those that registerMethod, registerStatement and
 * registerConditional returned. With a null database path the recorder counts but never writes.
 */
public class CoverageRecorder {

    private final String dbPath;
    private final long dbVersion;
    private final int flushInterval;
    private final boolean threaded;
    private final int[] methodHits;
    private final int[] statementHits;
    private final int[] trueHits;
    private final int[] falseHits;
    private String fileName;
    private volatile long lastFlush;

    public CoverageRecorder(String dbPath, long dbVersion, int methodCount, int statementCount,
            int conditionalCount) {
        this(dbPath, dbVersion, methodCount, statementCount, conditionalCount, -1, false);
    }

    /**
     * With flushInterval > 0 the recorder also writes once that many milliseconds have passed
     * since its last write: from a daemon thread when threaded, else at the next hit.
     */
    public CoverageRecorder(String dbPath, long dbVersion, int methodCount, int statementCount,
            int conditionalCount, int flushInterval, boolean threaded) {
        this.dbPath = dbPath;
        this.dbVersion = dbVersion;
        this.flushInterval = flushInterval;
        this.threaded = threaded;
        methodHits = new int[methodCount];
        statementHits = new int[statementCount];
        trueHits = new int[conditionalCount];
        falseHits = new int[conditionalCount];
    }

    public void incMethod(int index) {
        methodHits[index]++;
        flushAtHit();
    }

    public void incStatement(int index) {
        statementHits[index]++;
        flushAtHit();
    }

    /**
     * Returns value, so that the call can stand inside the condition.
     */
    public boolean incConditional(int index, boolean value) {
        (value ? trueHits : falseHits)[index]++;
        flushAtHit();
        return value;
    }

    /**
     * The run starts now: its start time names the one file this recorder writes, which is
     * written again when the JVM exits.
     */
    public void startRun() {
        long start = System.currentTimeMillis();
        if (dbPath == null) {
            return;
        }
        fileName = CoverageRecording.fileNameFor(hashCode(), dbPath, start);
        lastFlush = start;
        Runtime.getRuntime().addShutdownHook(new Thread(this::forceFlush));
        if (threaded && flushInterval > 0) {
            Thread flusher = new Thread(this::flushEveryInterval, "coverage recorder flush");
            flusher.setDaemon(true);
            flusher.start();
        }
    }

    /**
     * Writes the running totals, rewriting the same file each time so that a reader never counts
     * a run twice. A write error is logged, not thrown.
     */
    public synchronized void forceFlush() {
        if (fileName == null) {
            return;
        }
        lastFlush = System.currentTimeMillis();
        try {
            CoverageRecording.write(fileName, dbVersion, lastFlush,
                    methodHits, statementHits, trueHits, falseHits);
        } catch (IOException e) {
            Logger.getInstance().error("Unable to write coverage recording '" + fileName + "': " + e);
        }
    }

    private void flushAtHit() {
        if (flushInterval > 0 && !threaded && fileName != null && flushDue()) {
            forceFlush();
        }
    }

    private void flushEveryInterval() {
        try {
            while (true) {
                Thread.sleep(Math.max(1, lastFlush + flushInterval - System.currentTimeMillis()));
                if (flushDue()) {
                    forceFlush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean flushDue() {
        return System.currentTimeMillis() - lastFlush >= flushInterval;
    }
}
