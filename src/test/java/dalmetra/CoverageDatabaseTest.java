/*
 * Tests saving and loading a coverage database. It checks that registered files come back with
 * their classes, element bits and ids, and that loading rejects a foreign format id, an unknown
 * version, unreadable text, a damaged record and a missing file. It also checks that
 * resolveSources finds a moved source and that isUpToDate notices a later edit. Fixtures creates
 * the sources and registers elements, and dump renders one line per class.
 */
package dalmetra;

import static dalmetra.Fixtures.bits;
import static dalmetra.Fixtures.dump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cenqua.clover.CoverageDataProvider;
import com.cenqua.clover.util.SourcePath;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.stream.Collectors;

public class CoverageDatabaseTest {

    @Test
    public void registeredFilesReadBackWithTheirClassesElementsAndIds() throws IOException {
        File dir = Fixtures.dir("roundtrip");
        File a = Fixtures.source(dir, "A.java", "class A {}");
        String path = dir + "/cov.db";
        CoverageDatabase db = new CoverageDatabase(path, true, 0);
        // bits(3, 64) spans two 64-bit words, so this checks that a bit past the first word
        // survives the round trip.
        Fixtures.register(db, a, bits(0), bits(3, 64));
        Fixtures.register(db, Fixtures.source(dir, "B.java", "class B {}"), new BitSet());
        db.save();

        CoverageDatabase read = new CoverageDatabase(path, 0);
        assertEquals("p/A.java p.A m{0}0{3, 64}0 s{0}0{3, 64}0 c{0}0/0{3, 64}0/0\n"
                + "p/B.java p.B m{}0 s{}0 c{}0/0\n", dump(read.getRunInfo()));
        // The stored path reads back in canonical form, so it is compared with the canonical path
        // and not the path as built.
        assertEquals(a.getCanonicalPath(), read.getFileInfo(0).getPath());
        CoverageDatabase.InMemoryClassInfo b =
                (CoverageDatabase.InMemoryClassInfo) read.getFileInfo(1).getClass(0);
        assertEquals(10, b.getMethodId(0));
        assertEquals(20, b.getStatementId(0));
        assertEquals(30, b.getConditionalId(0));
        assertEquals(2, b.getMethodEntry(0).index);
    }

    @Test
    public void loadRejectsForeignUnknownCorruptAndMissingDatabases() throws IOException {
        File dir = Fixtures.dir("header");
        // The first header line is the format id and the second a version: a wrong id gives E1100,
        // the right id with version 9.9 gives E1101, and a first line that is not a number gives
        // E1102.
        assertLoadFails(dir, "123\n1.3.10\n", "[E1100]");
        assertLoadFails(dir, CoverageDatabase.formatId + "\n9.9\n", "[E1101]");
        assertLoadFails(dir, "abc\n", "[E1102]");
        // A missing database surfaces as FileNotFoundException rather than as one of the coded
        // messages.
        assertThrows(FileNotFoundException.class, () -> new CoverageDatabase(dir + "/missing.db", 0));

        String path = dir + "/cov.db";
        CoverageDatabase db = new CoverageDatabase(path, true, 0);
        Fixtures.register(db, Fixtures.source(dir, "A.java", "class A {}"), bits(1));
        db.save();
        String text;
        // The saved database is gzip-compressed text; its lines are read back and joined with '\n'
        // so one record can be altered.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CoverageDatabase.openGzipInput(new File(path)), StandardCharsets.UTF_8))) {
            text = in.lines().collect(Collectors.joining("\n"));
        }
        // Putting an x into the "[10:2:" record leaves a field that is no longer a number, which
        // must give "database is corrupt".
        assertLoadFails(dir, text.replace("[10:2:", "[10:x2:"), "database is corrupt");
    }

    private static void assertLoadFails(File dir, String content, String message) throws IOException {
        String path = dir + "/bad.db";
        // The content is compressed the same way the loader reads it, so a failure comes from the
        // text itself.
        try (OutputStream out = CoverageDatabase.openGzipOutput(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // On failure the actual message is shown as the assertion text.
        IOException e = assertThrows(IOException.class, () -> new CoverageDatabase(path, 0));
        assertTrue(e.getMessage(), e.getMessage().contains(message));
    }

    @Test
    public void resolveSourcesFindsMovedSourcesAndIsUpToDateSeesEdits() throws IOException {
        File dir = Fixtures.dir("resolve");
        File src = new File(dir, "src");
        String path = dir + "/cov.db";
        CoverageDatabase db = new CoverageDatabase(path, true, 0);
        Fixtures.register(db, Fixtures.source(src, "A.java", "class A {}"), bits(0));
        db.save();
        File moved = new File(dir, "moved");
        // Moving the directory leaves the stored path pointing at nothing, which is why the file
        // first reports not up to date.
        assertTrue(src.renameTo(moved));

        CoverageDatabase read = new CoverageDatabase(path, 0);
        CoverageDataProvider.FileInfo file = read.getFileInfo(0);
        assertFalse(file.isUpToDate());
        // The first entry names a directory that does not exist, so the lookup has to go on to the
        // moved directory to find p/A.java.
        read.resolveSources(new SourcePath(new File(dir, "none") + File.pathSeparator + moved));
        File movedA = new File(moved, "p/A.java");
        // The FileInfo fetched before resolving now reports the new path, so resolveSources
        // updates infos already handed out.
        assertEquals(movedA.getCanonicalPath(), file.getPath());
        assertTrue(file.isUpToDate());

        Files.writeString(movedA.toPath(), "class A { int edited; }");
        // The content and the modification time both change before isUpToDate is asked again.
        assertTrue(movedA.setLastModified(movedA.lastModified() + 2000));
        assertFalse(file.isUpToDate());
    }
}
