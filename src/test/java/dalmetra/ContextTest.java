/*
 * Tests that merging two coverage databases combines their files and renumbers context bits by
 * context name, and that a filtered run view hides exactly the elements whose bits meet a
 * ContextSet. Each test registers sources through Fixtures, records hits, and compares
 * Fixtures.dump text with the expected rows.
 */
package dalmetra;

import static dalmetra.Fixtures.bits;
import static dalmetra.Fixtures.dump;
import static dalmetra.Fixtures.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.cenqua.clover.context.ContextSet;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class ContextTest {

    private static CoverageDatabase database(File dir, String contexts) throws IOException {
        // The context store is written before the database opens, one name a line, so bit i of the
        // registered elements means the i-th name listed.
        Files.writeString(new File(dir, "cov.db.ctx").toPath(), contexts);
        return new CoverageDatabase(dir + "/cov.db", true, 0);
    }

    @Test
    public void mergeSumsSameFilesTakesNewerOnesAddsOthersAndRemapsContextsByName() throws IOException {
        File first = Fixtures.dir("merge1");
        CoverageDatabase db1 = database(first, "x\n");
        Fixtures.register(db1, Fixtures.source(first, "S.java", "class S {}"), bits(0));
        File d1 = Fixtures.source(first, "D.java", "class D { int v1; }");
        Fixtures.register(db1, d1, bits(0));
        db1.save();
        record(db1, 0, 1);

        File second = Fixtures.dir("merge2");
        // Here y comes before x, so in this database bit 0 means y and bit 1 means x, the reverse
        // of how the first database numbers them.
        CoverageDatabase db2 = database(second, "y\nx\n");
        Fixtures.register(db2, Fixtures.source(second, "S.java", "class S {}"), bits(1));
        File d2 = Fixtures.source(second, "D.java", "class D { int v2; }");
        // D differs in text and is made ten seconds newer, and the merge keeps this D with its two
        // elements instead of adding to the first database's one.
        d2.setLastModified(d1.lastModified() + 10000);
        Fixtures.register(db2, d2, bits(0), bits(1));
        Fixtures.register(db2, Fixtures.source(second, "O.java", "class O {}"), bits(0));
        db2.save();
        record(db2, 0, 0, 2, 3);

        CoverageDatabase target = new CoverageDatabase(db1.getPath(), 0);
        String merged = Fixtures.dir("merged") + "/cov.db";
        CoverageDatabase.mergeDatabases(Arrays.asList(target, new CoverageDatabase(db2.getPath(), 0)), merged);

        for (int i = 0; i < target.getFileCount(); i++) {
            assertNotNull("file " + i, target.getFileInfo(i));
        }
        // S's x bit reads {0} from both inputs and its counts add up to 3; the y bits of D and O
        // now read {1}, because the merged store appends y after x.
        assertEquals("p/S.java p.S m{0}3 s{0}0 c{0}0/0\n"
                + "p/D.java p.D m{1}0{0}1 s{1}0{0}0 c{1}0/0{0}0/0\n"
                + "p/O.java p.O m{1}1 s{1}0 c{1}0/0\n", dump(new CoverageDatabase(merged, 0).getRunInfo()));
        assertEquals(List.of("x", "y"), Files.readAllLines(new File(merged + ".ctx").toPath()));
    }

    @Test
    public void filteredViewLeavesOutExactlyTheElementsInTheContextSet() throws IOException {
        File dir = Fixtures.dir("filter");
        CoverageDatabase db = new CoverageDatabase(dir + "/cov.db", true, 0);
        // Four elements per kind, with bits {0}, {1}, {0,2} and none.
        Fixtures.register(db, Fixtures.source(dir, "A.java", "class A {}"),
                bits(0), bits(1), bits(0, 2), new BitSet());
        db.save();
        record(db, 1, 2, 3);

        CoverageDatabase read = new CoverageDatabase(db.getPath(), 0);
        // Filter {0} drops the first and third elements, leaving {1} and the empty set in their
        // original order.
        assertEquals("p/A.java p.A m{1}1{}1 s{1}0{}0 c{1}0/0{}0/0\n",
                dump(read.getRunInfo(new ContextSet(bits(0)))));
        // An empty set, whether DEFAULT or a new one, gets the database itself back rather than a
        // wrapper.
        assertSame(read, read.getRunInfo(ContextSet.DEFAULT));
        assertSame(read, read.getRunInfo(new ContextSet(new BitSet())));
        assertEquals("p/A.java p.A m{0}0{1}1{0, 2}1{}1 s{0}0{1}0{0, 2}0{}0 c{0}0/0{1}0/0{0, 2}0/0{}0/0\n",
                dump(read.getRunInfo()));
    }
}
