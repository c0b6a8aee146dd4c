/*
 * Writes a small two-method source into the directory named by the first argument and registers
 * its class, methods, statements and conditional in a coverage database, then saves it. It then
 * makes by hand the recorder calls that instrumented code would make for one greet("") call,
 * writes them out, and reopens the database to print each class's hit counts. The indexes the
 * register calls return are the ones handed to the recorder, so registering and saving come before
 * any recording.
 */
import com.cenqua.clover.CoverageDataProvider;
import dalmetra.CoverageDatabase;
import dalmetra.CoverageRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;

/**
 * Registers a small source in a coverage database, records one run of it and prints the hits.
 * Run: java -cp target/classes example/Example.java DIR
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        File source = new File(dir, "Greeter.java");
        // Files.writeString fails when the parent directory is missing, so the directory is
        // created first.
        dir.mkdirs();
        Files.writeString(source.toPath(), String.join("\n",
                "package demo;",
                "public class Greeter {",
                "    public String greet(String name) {",
                "        if (name.isEmpty()) name = \"world\";",
                "        return \"Hello, \" + name;",
                "    }",
                "    public void unused() {",
                "        System.out.println(\"never\");",
                "    }",
                "}",
                ""));

        String path = dir + "/coverage.db";
        CoverageDatabase db = new CoverageDatabase(path, true, 0);
        BitSet none = new BitSet();
        int file = db.registerFile(source, "demo", db.checksumOf(source), 10, 9);
        int cls = db.registerClass(file, 0, none, "demo.Greeter", "Greeter", true, 2);
        int greet = db.registerMethod(file, cls, 0, none, 3);
        int ifStatement = db.registerStatement(file, cls, 0, none, 4, 4);
        int isEmpty = db.registerConditional(file, cls, 0, none, 4, 4, false);
        int returnStatement = db.registerStatement(file, cls, 1, none, 5, 5);
        db.registerMethod(file, cls, 1, none, 7);
        db.registerStatement(file, cls, 2, none, 8, 8);
        // The recorder below is made from the path and start time rather than from db, and the
        // report reopens the path, so the registration has to be on disk first.
        db.save();

        // What instrumented code does when greet("") runs once.
        CoverageRecorder recorder = CoverageDatabase.getRecorder(path.toCharArray(), db.getStartTime());
        // These calls follow greet's body in order: entry, the if statement, the wrapped
        // condition, then the return; unused and its println get no call.
        recorder.incMethod(greet);
        recorder.incStatement(ifStatement);
        String name = "";
        // incConditional returns its value, so the recorded condition still drives the if; name is
        // empty, so the true count goes up and name becomes "world".
        if (recorder.incConditional(isEmpty, name.isEmpty())) {
            name = "world";
        }
        recorder.incStatement(returnStatement);
        CoverageDatabase.flushRecorders();

        // A fresh database read from the path carries the written hits, so greet, its two
        // statements and the branch's true side should show 1, and unused, its println and the
        // false side 0.
        CoverageDataProvider.RunInfo run = new CoverageDatabase(path, 0).getRunInfo();
        for (int f = 0; f < run.getFileCount(); f++) {
            CoverageDataProvider.FileInfo fileInfo = run.getFileInfo(f);
            for (int c = 0; c < fileInfo.getClassCount(); c++) {
                CoverageDataProvider.ClassInfo classInfo = fileInfo.getClass(c);
                System.out.println("class " + classInfo.getClassName());
                for (int i = 0; i < classInfo.getMethodCount(); i++) {
                    System.out.println("  method " + i + ": " + classInfo.getMethodHits(i));
                }
                for (int i = 0; i < classInfo.getStatementCount(); i++) {
                    System.out.println("  statement " + i + ": " + classInfo.getStatementHits(i));
                }
                for (int i = 0; i < classInfo.getConditionalCount(); i++) {
                    System.out.println("  branch " + i + ": true " + classInfo.getConditionalTrueHits(i)
                            + ", false " + classInfo.getConditionalFalseHits(i));
                }
            }
        }
    }
}
