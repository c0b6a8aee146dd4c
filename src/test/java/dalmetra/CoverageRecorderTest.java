/*
 * Tests how coverage hits counted by CoverageRecorder instances reach recording files beside a
 * saved CoverageDatabase and come back when a new database object reads them. Each test builds its
 * database under test-data, records hits, then compares a dump of the read run info, in which each
 * element shows its bits and hit counts. The cases cover explicit and interval flushing, which
 * recordings fall inside the read span, mapping hits onto re-registered elements, staleness until
 * reload, and the system properties that redirect where a recorder writes.
 */
package dalmetra;

import static dalmetra.Fixtures.bits;
import static dalmetra.Fixtures.dump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cenqua.clover.CoverageRecording;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CoverageRecorderTest {

    /**
     * Runs after each test so init-string properties set by one test cannot redirect recorders
     * opened by a later one.
     */
    @After
    public void clearInitStringProperties() {
        System.clearProperty("clover.initstring");
        System.clearProperty("clover.initstring.basedir");
        System.clearProperty("clover.initstring.prefix");
    }

    /** A database dir/cov.db, saved, with file A of two elements, bits {0} and {1}. */
    private static CoverageDatabase create(File dir) throws IOException {
        CoverageDatabase db = new CoverageDatabase(dir + "/cov.db", true, 0);
        Fixtures.register(db, Fixtures.source(dir, "A.java", "class A {}"), bits(0), bits(1));
        db.save();
        return db;
    }

    @Test
    public void readModeDatabaseShowsTheHitsOfAFlushedRecorder() throws IOException {
        CoverageDatabase db = create(Fixtures.dir("record"));
        CoverageRecorder recorder = CoverageDatabase.getRecorder(db.getPath().toCharArray(), db.getStartTime());
        recorder.incMethod(1);
        recorder.incStatement(0);
        recorder.incStatement(0);
        // Each call hands back the branch value it was given, and the true and false hits land on
        // the conditionals with bits {0} and {1}.
        assertTrue(recorder.incConditional(0, true));
        assertFalse(recorder.incConditional(1, false));
        // The read below then sees one recording, with method {1} hit once and statement {0} hit
        // twice.
        CoverageDatabase.flushRecorders();

        CoverageDatabase read = new CoverageDatabase(db.getPath(), 0);
        assertEquals("p/A.java p.A m{0}0{1}1 s{0}2{1}0 c{0}1/0{1}0/1\n", dump(read.getRunInfo()));
        assertEquals(1, read.getRecordingCount());
    }

    @Test
    public void recordersWithAFlushIntervalWriteUnasked() throws Exception {
        CoverageDatabase db = create(Fixtures.dir("interval"));
        char[] path = db.getPath().toCharArray();
        // Both recorders use a 20 ms interval; the flag chooses between writing from a background
        // thread and writing only when a later hit arrives after the interval.
        CoverageRecorder atNextHit = CoverageDatabase.getRecorder(path, db.getStartTime(), 20, false);
        CoverageRecorder threaded = CoverageDatabase.getRecorder(path, db.getStartTime(), 20, true);
        threaded.incMethod(1);
        atNextHit.incMethod(0);
        // The pause passes the interval many times over, so the threaded recorder has written
        // method {1}, and the next hit below makes the other recorder write method {0} and
        // statement {0} without any explicit flush.
        Thread.sleep(300);
        atNextHit.incStatement(0);

        CoverageDatabase read = new CoverageDatabase(db.getPath(), 0);
        assertEquals("p/A.java p.A m{0}1{1}1 s{0}1{1}0 c{0}0/0{1}0/0\n", dump(read.getRunInfo()));
    }

    @Test
    public void recordingsBeforeTheSpanAndCorruptOnesAreSkipped() throws IOException {
        File dir = Fixtures.dir("span");
        CoverageDatabase db = create(dir);
        long version = db.getStartTime();
        int[] two = {0, 0};
        // With the span of 1000 read below, a recording stamped 1001 ms before the database start
        // falls outside and its 5 hits on method {0} vanish, while one stamped exactly 1000 ms
        // before is read and gives method {1} its 7 hits.
        CoverageRecording.write(CoverageRecording.fileNameFor(1, db.getPath(), version - 1001),
                version, 0, new int[] {5, 0}, two, two, two);
        CoverageRecording.write(CoverageRecording.fileNameFor(2, db.getPath(), version - 1000),
                version, 0, new int[] {0, 7}, two, two, two);
        // A recording file holding unreadable text is skipped rather than failing the read, so the
        // count stays at 1.
        Files.writeString(new File(CoverageRecording.fileNameFor(3, db.getPath(), version)).toPath(), "junk");

        CoverageDatabase read = new CoverageDatabase(db.getPath(), 1000);
        assertEquals("p/A.java p.A m{0}0{1}7 s{0}0{1}0 c{0}0/0{1}0/0\n", dump(read.getRunInfo()));
        assertEquals(1, read.getRecordingCount());
    }

    @Test
    public void recordingOfAnOlderLayoutMapsOntoReRegisteredElements() throws Exception {
        File dir = Fixtures.dir("layout");
        CoverageDatabase db = new CoverageDatabase(dir + "/cov.db", true, 0);
        Fixtures.register(db, Fixtures.source(dir, "A.java", "class A {}"), bits(0));
        File b = Fixtures.source(dir, "B.java", "class B {}");
        Fixtures.register(db, b, bits(1), bits(2));
        db.save();
        // Recorded against the first layout, where A owns element 0 and B owns elements 1 and 2.
        CoverageRecorder recorder = CoverageDatabase.openRecorder(db.getPath(), db.getStartTime(), -1, false);
        recorder.startRun();
        recorder.incMethod(0);
        recorder.incMethod(2);
        recorder.incStatement(1);
        recorder.incConditional(2, true);
        recorder.forceFlush();

        // Gives the re-saved database a start time later than the first one.
        Thread.sleep(5);
        // Reopens the saved database for registration; A is kept, as the expected dump shows,
        // while B is registered again.
        CoverageDatabase update = new CoverageDatabase(db.getPath(), true, 0);
        Fixtures.register(update, b, bits(1), bits(2));
        update.save();

        // A span equal to the gap between the two start times keeps the recording made under the
        // old layout in range.
        CoverageDatabase read = new CoverageDatabase(db.getPath(), update.getStartTime() - db.getStartTime());
        assertEquals("p/A.java p.A m{0}1 s{0}0 c{0}0/0\n"
                + "p/B.java p.B m{1}0{2}1 s{1}1{2}0 c{1}0/0{2}1/0\n", dump(read.getRunInfo()));
        CoverageDatabase.InMemoryClassInfo moved =
                (CoverageDatabase.InMemoryClassInfo) read.getFileInfo(1).getClass(0);
        // B's first method now has index 3 rather than 1, so the hits shown above were mapped
        // across layouts, not read by index.
        assertEquals(3, moved.getMethodEntry(0).index);
    }

    @Test
    public void isStaleSeesNewRecordingsOfABareNamedDatabaseUntilReload() throws IOException {
        // The bare name resolves in the working directory, outside test-data cleanup, so files
        // left by an earlier run are removed first.
        for (File old : new File(".").listFiles((d, name) -> name.startsWith("stale.db"))) {
            old.delete();
        }
        CoverageDatabase db = new CoverageDatabase("stale.db", true, 0);
        Fixtures.register(db, Fixtures.source(Fixtures.dir("stale"), "A.java", "class A {}"), bits(0));
        db.save();
        Fixtures.record(db, 0);

        db.reload();
        assertEquals(1, db.getRecordingCount());
        // Fresh right after a reload; a new recording makes the database stale until the next
        // reload counts it.
        assertFalse(db.isStale());
        Fixtures.record(db, 0);
        assertTrue(db.isStale());
        db.reload();
        assertEquals(2, db.getRecordingCount());
        assertFalse(db.isStale());
        // Two runs, each hitting method {0} once, sum to 2.
        assertEquals("p/A.java p.A m{0}2 s{0}0 c{0}0/0\n", dump(db.getRunInfo()));
    }

    @Test
    public void initStringPropertiesChooseTheDatabaseInOrder() throws IOException {
        File root = Fixtures.dir("initstring");
        File full = new File(root, "full");
        File base = new File(root, "base");
        File prefix = new File(root, "prefix");
        CoverageDatabase db = create(full);
        // The same database file is copied into base and prefix, so a recording written into any
        // of the three directories matches it.
        for (File dir : new File[] {base, prefix}) {
            dir.mkdirs();
            Files.copy(new File(db.getPath()).toPath(), new File(dir, "cov.db").toPath());
        }
        System.setProperty("clover.initstring", db.getPath());
        System.setProperty("clover.initstring.basedir", base.getPath());
        // Each property is cleared in turn below, showing the init string wins over the base dir,
        // which wins over the prefix.
        System.setProperty("clover.initstring.prefix", prefix.getPath() + "/");

        assertRecordsInto(full, db.getStartTime());
        System.clearProperty("clover.initstring");
        assertRecordsInto(base, db.getStartTime());
        System.clearProperty("clover.initstring.basedir");
        assertRecordsInto(prefix, db.getStartTime());
    }

    /** A recorder opened for "/cov.db" writes its recording beside dir/cov.db. */
    private static void assertRecordsInto(File dir, long version) {
        CoverageRecorder recorder = CoverageDatabase.openRecorder("/cov.db", version, -1, false);
        recorder.startRun();
        recorder.forceFlush();
        // The directory then holds the database file and exactly one recording named after it.
        assertEquals(2, dir.list((d, name) -> name.startsWith("cov.db")).length);
    }
}
