package dalmetra;

import com.cenqua.clover.CoverageDataProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Builds small databases for the tests, under test-data in the working directory (target).
 */
final class Fixtures {

    private Fixtures() {
    }

    /** An empty directory test-data/name. */
    static File dir(String name) throws IOException {
        File dir = new File("test-data", name);
        if (dir.exists()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        dir.mkdirs();
        return dir;
    }

    /** Writes dir/p/name with text. */
    static File source(File dir, String name, String text) throws IOException {
        File file = new File(dir, "p/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Registers file in package p with one class named after it holding, per given bitset, one
     * method, one statement and one conditional carrying those bits.
     */
    static void register(CoverageDatabase db, File file, BitSet... elementBits) throws IOException {
        String name = file.getName().replace(".java", "");
        int f = db.registerFile(file, "p", db.checksumOf(file), 10, 8);
        int c = db.registerClass(f, 0, new BitSet(), "p." + name, name, true, 1);
        for (int i = 0; i < elementBits.length; i++) {
            db.registerMethod(f, c, 10 + i, elementBits[i], i);
            db.registerStatement(f, c, 20 + i, elementBits[i], i, i + 1);
            db.registerConditional(f, c, 30 + i, elementBits[i], i, i + 1, false);
        }
    }

    /** Records one run against db that hits the given methods once each. */
    static void record(CoverageDatabase db, int... methods) {
        CoverageRecorder recorder = CoverageDatabase.openRecorder(db.getPath(), db.getStartTime(), -1, false);
        recorder.startRun();
        for (int method : methods) {
            recorder.incMethod(method);
        }
        recorder.forceFlush();
    }

    static BitSet bits(int... indexes) {
        BitSet bits = new BitSet();
        for (int i : indexes) {
            bits.set(i);
        }
        return bits;
    }

    /**
     * One line a file: its relative path, then per class its name and per element its bits and
     * hits: "m" methods, "s" statements, "c" conditionals as true/false hits.
     */
    static String dump(CoverageDataProvider.RunInfo run) {
        StringBuilder out = new StringBuilder();
        for (int f = 0; f < run.getFileCount(); f++) {
            CoverageDataProvider.FileInfo file = run.getFileInfo(f);
            out.append(file.getRelativePath());
            for (int c = 0; c < file.getClassCount(); c++) {
                CoverageDataProvider.ClassInfo cls = file.getClass(c);
                out.append(' ').append(cls.getClassName()).append(" m");
                for (int i = 0; i < cls.getMethodCount(); i++) {
                    out.append(cls.getMethodBits(i)).append(cls.getMethodHits(i));
                }
                out.append(" s");
                for (int i = 0; i < cls.getStatementCount(); i++) {
                    out.append(cls.getStatementBits(i)).append(cls.getStatementHits(i));
                }
                out.append(" c");
                for (int i = 0; i < cls.getConditionalCount(); i++) {
                    out.append(cls.getConditionalBits(i)).append(cls.getConditionalTrueHits(i))
                            .append('/').append(cls.getConditionalFalseHits(i));
                }
            }
            out.append('\n');
        }
        return out.toString();
    }
}
