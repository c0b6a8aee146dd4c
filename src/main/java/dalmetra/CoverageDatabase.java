/*
 * Keeps a coverage database: a gzip-compressed text registry of source files, their classes, and
 * each class's methods, statements and conditionals. Each element owns one slot in flat int hit
 * arrays and reads its count through a reference to an array plus an index. Registration calls
 * hand out those slots in order, save writes the registry, and loading adds in the hits from
 * recording files next to the database whose hex timestamps fall within span of the stored
 * version. Per-file version records map the slot offsets a recording was made with onto the
 * current ones. Several databases can be merged into one target, which is rewritten with freshly
 * packed arrays, and recorders are cached in a static map keyed by their settings.
 */
package dalmetra;

import com.cenqua.clover.Assert;
import com.cenqua.clover.CoverageDataProvider;
import com.cenqua.clover.CoverageRecording;
import com.cenqua.clover.FilteredRunInfo;
import com.cenqua.clover.Logger;
import com.cenqua.clover.ProgressListener;
import com.cenqua.clover.context.ContextSet;
import com.cenqua.clover.context.ContextStore;
import com.cenqua.clover.util.BitSetUtils;
import com.cenqua.clover.util.FileUtils;
import com.cenqua.clover.util.LruCache;
import com.cenqua.clover.util.SourcePath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The same object serves as the provider and as its own unfiltered run info, which is why
 * getRunInfo can return this.
 */
public class CoverageDatabase implements CoverageDataProvider, CoverageDataProvider.RunInfo {

    /**
     * Written as the first header line by save; checkHeader rejects any database whose first line
     * parses to a different number.
     */
    public static final long formatId = 195939070L;
    public static final String formatVersion = "1.3.10";
    /**
     * Header versions checkHeader accepts. save always writes formatVersion, so an older accepted
     * version is rewritten as the current one on the next save.
     */
    private static final HashSet knownVersions = new HashSet();

    static {
        knownVersions.add("1.3.3");
        knownVersions.add("1.3.10");
        // The later declaration of logger has no initializer, so this assignment is not
        // overwritten when static initialization reaches it.
        logger = Logger.getInstance();
    }

    private static Logger logger;
    /**
     * Guards only the lazy load of context in getContext.
     */
    private final Object lock;

    /**
     * Created on the first checksumOf call and never before. It is keyed by canonical path plus
     * modification time, so an edit that changes the time misses the cache.
     */
    private Map checksumCache;

    private static final int CHECKSUM_CACHE_SIZE = 200;

    private static final String CORRUPT_DB_MESSAGE =
            "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";
    private static final String ENCODING = "UTF8";
    /**
     * Shared by every database in the class loader. It is created by the first getRecorder call,
     * so flushRecorders must not run before any recorder was requested.
     */
    private static HashMap recorders;

    /**
     * Largest timestamp among the recordings accepted by the last loadRecordings call, or
     * dbVersion when none was accepted.
     */
    private long latestRecording;
    /**
     * The version line read from the header, which is the startTime value a previous save wrote.
     */
    private long dbVersion = 0;
    /**
     * Set to the current time when the database is opened for update or rewritten by
     * writeNormalized; save stores it as the version line.
     */
    private long startTime = 0;
    /**
     * How far back from dbVersion, in the same units as the recording timestamps, recordings are
     * still accepted.
     */
    private long span = 0;
    /**
     * Modification time of the database file at the last load; isStale compares the file against
     * it.
     */
    private long lastModified = 0;
    /**
     * Maps Integer file id to InMemoryFileInfo, while fileIndexes maps relative path to that id.
     * Both must agree on every id.
     */
    private Map fileInfos;
    private Map fileIndexes;
    /**
     * Next file id to hand out. After loading it is one more than the largest stored id, so gaps
     * in stored ids are never reused.
     */
    private int fileCount;
    private String path;
    private boolean loaded;
    /**
     * statementCount, conditionalCount and methodCount double as totals and as the next global
     * slot index handed out by the register methods.
     */
    private int statementCount;
    private int conditionalCount;
    private int methodCount;
    /**
     * Sized from the header counts by load and zero-filled there; recordings are added into them,
     * and elements read them through their own references.
     */
    private int[] methodHits;
    private int[] statementHits;
    private int[] conditionalTrueHits;
    private int[] conditionalFalseHits;
    /**
     * Stamped as the context string of each file registered after it is set.
     */
    private String sessionName;
    private ProgressListener progressListener;
    /**
     * Runs from 0 to 1 and is passed to progressListener while recordings load.
     */
    private float progress;
    /**
     * Maps each accepted recording file name to its modification time, so hasNewRecordings can
     * tell added, removed or rewritten recordings apart.
     */
    private Map recordingTimes;
    private int recordingCount;
    /**
     * Loaded on first use by getContext and kept afterwards.
     */
    private ContextStore context;


    public CoverageDatabase(String path, boolean update, long span)
            throws IOException
    {
        this(path, update, span, null);
    }

    /**
     * Opens the database in one of two modes. With update, an existing file is loaded and its
     * layout recorded as a version, and a missing file just starts empty. Without update, the file
     * must exist and recordings are loaded straight away.
     */
    public CoverageDatabase(String path, boolean update, long span, ProgressListener progressListener)
            throws IOException
    {
        this.lock = new Object();
        this.dbVersion = 0;
        this.startTime = 0;
        this.span = 0;
        this.lastModified = 0;
        this.progress = 0;
        this.fileInfos = new HashMap();
        this.fileIndexes = new HashMap();
        this.fileCount = 0;
        this.loaded = false;
        this.methodCount = 0;
        this.statementCount = 0;
        this.conditionalCount = 0;
        this.recordingTimes = new HashMap();
        this.recordingCount = 0;

        // Replacing null with the no-op listener lets loadRecordings report progress without null
        // checks.
        if (progressListener == null) {
            progressListener = ProgressListener.NULL_LISTENER;
        }
        this.span = span;
        this.progressListener = progressListener;
        this.path = path;

        logger = Logger.getInstance();
        // load returns false only when the file does not exist; a corrupt file throws instead.
        loaded = load();

        if (update) {
            // This value becomes the version line on the next save, so recordings made against the
            // saved database can be matched to it later.
            startTime = System.currentTimeMillis();
            if (loaded) {
                logger.info("Updating database at '" + this.path + "'");
                // Stores each file's current slot offsets under its recording time, so recordings
                // made against the loaded version can still be mapped after registration moves the
                // offsets.
                recordVersions();
            } else {
                logger.info("No coverage database '" + this.path + "' found. Creating a fresh one.");
            }
        } else if (loaded) {
            // Loading the registry counts as the first 20 percent; loadRecordings adds 0.1 and
            // spreads the rest over the recording files.
            progress = 0.2f;
            progressListener.handleProgress("loaded registry", progress);
            logger.debug("loading recordings for span = " + span);
            // Only recordings stamped at or after dbVersion - span count. Example: dbVersion 10000
            // and span 3000 accept timestamps from 7000 up; span 0 accepts only those at or after
            // 10000.
            recordingCount = loadRecordings(dbVersion - span, Long.MAX_VALUE);
            if (recordingCount > 0) {
                logger.info("Loaded results from " + recordingCount
                        + " coverage recording" + (recordingCount != 1 ? "s" : "") + ".");
            } else {
                logger.warn("No coverage data found for '" + this.path + "'.");
            }
        } else {
            // Neither update mode nor an existing file: reading is impossible, so the absolute
            // path is reported.
            File file = new File(this.path);
            throw new FileNotFoundException(
                    "Unable to load database at '" + file.getAbsolutePath() + "'");
        }

    }

    public CoverageDatabase(String path, long span)
            throws IOException
    {
        this(path, false, span);
    }

    public CoverageDatabase(String path, long span, ProgressListener progressListener)
            throws IOException
    {
        this(path, false, span, progressListener);
    }

    /**
     * Returns a cached checksum when the same canonical path has the same modification time.
     * Example: "/src/A.java" with time 1234 is cached under "/src/A.java1234", and changing the
     * time to 1300 forces FileUtils.checksum to run again.
     */
    public long checksumOf(File file)
            throws IOException
    {
        if (checksumCache == null) {
            checksumCache = new LruCache(CHECKSUM_CACHE_SIZE);
        }
        String key = file.getCanonicalPath() + file.lastModified();
        Long cached = (Long) checksumCache.get(key);
        if (cached != null) {
            return cached.longValue();
        }
        long checksum = FileUtils.checksum(file);
        checksumCache.put(key, new Long(checksum));
        return checksum;
    }

    /**
     * The list must hold at least one database; the first one becomes the merge target. Each
     * database's context bitsets are first remapped to the merged canonical context, so that equal
     * bits mean the same context across inputs. The result and the canonical context are then both
     * written at path.
     */
    public static void mergeDatabases(List databases, String path)
            throws IOException
    {
        // The canonical context starts empty and is filled by ContextStore.merge from every
        // input's context.
        ContextStore canonicalContext = new ContextStore(false);
        List contexts = new ArrayList();
        for (int i = 0; i < databases.size(); i++) {
            contexts.add(((CoverageDatabase) databases.get(i)).getContext());
        }

        // The returned map is keyed by the very ContextStore instances passed in. The lookups
        // below find them again because getContext caches and returns the same instance.
        Map contextMaps = ContextStore.merge(canonicalContext, contexts);
        CoverageDatabase target = (CoverageDatabase) databases.get(0);
        // The target is remapped too, so its bits follow the canonical numbering before others are
        // merged into it.
        target.remapPaths((Map) contextMaps.get(target.getContext()));
        for (int j = 1; j < databases.size(); j++) {
            CoverageDatabase other = (CoverageDatabase) databases.get(j);
            other.remapPaths((Map) contextMaps.get(other.getContext()));
            // Databases are folded into the target in list order, so the target's record wins
            // checksum ties and the newer timestamp wins otherwise.
            target.mergeFrom(other);
        }

        // writeNormalized also switches the target's path to the new location, so later saves of
        // the target go there.
        target.writeNormalized(path);
        canonicalContext.save(new File(path));
    }

    /**
     * The lock covers only the lazy load; the field is read after the lock is released.
     */
    public ContextStore getContext()
            throws IOException
    {
        synchronized (lock) {
            if (context == null) {
                context = ContextStore.load(new File(path));
            }
        }
        return context;
    }

    /**
     * Walks every class of every file and rewrites the element bitsets through BitSetUtils.remap
     * with the given map. The do-while with break is a plain iteration over all file records.
     */
    private void remapPaths(Map map)
    {
        Iterator iterator = fileInfos.values().iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            InMemoryFileInfo fileInfo = (InMemoryFileInfo) iterator.next();
            Iterator classIterator = InMemoryFileInfo.getClasses(fileInfo).iterator();
            while (classIterator.hasNext()) {
                ((InMemoryClassInfo) classIterator.next()).remapSourcePaths(map);
            }
        } while (true);
    }

    /**
     * Merges file records by relative path. A file both databases know is summed when the target's
     * checksum matches, or when the target has none (-1) and the timestamps match. Otherwise the
     * record with the newer timestamp is kept. A file only the other database knows is adopted
     * under the next free id.
     */
    private void mergeFrom(CoverageDatabase other)
    {
        logger.debug("Merging database '" + other.getPath() + "'");
        logger.debug(" " + other.fileIndexes.size() + " file records");
        String relativePath;
        Integer id;
        Integer otherId;
        for (Iterator iterator = other.fileIndexes.keySet().iterator(); iterator.hasNext(); )
        {
            relativePath = (String) iterator.next();
            logger.debug("Merging record for file '" + relativePath + "'");
            id = (Integer) fileIndexes.get(relativePath);
            otherId = (Integer) other.fileIndexes.get(relativePath);
            if (id != null) {
                logger.debug("Have record for file, possible merge");
                InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(id);
                InMemoryFileInfo otherFileInfo = (InMemoryFileInfo) other.fileInfos.get(otherId);
                // Only the target's checksum is tested for -1; when it has one, it is compared
                // with the other's value as is.
                boolean hasChecksum =
                        InMemoryFileInfo.getChecksumOf(fileInfo) != -1L;
                boolean checksumsEqual = hasChecksum && InMemoryFileInfo.getChecksumOf(fileInfo) == InMemoryFileInfo.getChecksumOf(otherFileInfo);
                boolean timestampsEqual = InMemoryFileInfo.getTimestampOf(fileInfo) == InMemoryFileInfo.getTimestampOf(otherFileInfo);
                if (checksumsEqual || !hasChecksum && timestampsEqual) {
                    logger.debug((checksumsEqual ? "checksums equal" : "no checksums, but timestamps equal") + ", merging coverage data");
                    // mergeCoverage refuses when class or element counts differ, and in that case
                    // only a debug message is logged.
                    if (!fileInfo.mergeCoverage(otherFileInfo)) {
                        logger.debug("Merging data for '" + relativePath + "' failed - irreconcilable differences.");
                    }
                } else if (InMemoryFileInfo.getTimestampOf(fileInfo) < InMemoryFileInfo.getTimestampOf(otherFileInfo)) {
                    logger.debug("checksums && timestamps are different, taking newer coverage data");
                    // The other database's record is adopted whole under the target's id. Its
                    // elements still point at the other database's hit arrays until
                    // writeNormalized copies the counts out.
                    otherFileInfo.setId(id.intValue());
                    fileInfos.put(id, otherFileInfo);
                } else {
                    logger.debug("checksums are different, using existing coverage data");
                }
            } else {
                logger.debug("No record for file, creating new record");
                // The adopted record keeps reading the other database's hit arrays, which is why
                // writeNormalized reads each count through the element.
                InMemoryFileInfo newFileInfo = (InMemoryFileInfo) other.fileInfos.get(otherId);
                newFileInfo.setId(fileCount);
                Integer newId = new Integer(fileCount);
                fileIndexes.put(relativePath, newId);
                fileInfos.put(newId, newFileInfo);
                fileCount++;
            }
        }

        logger.info("Merged coverage database at " + other.getPath());
    }

    /**
     * Rewrites the merged data as a fresh database at newPath. The first pass sums the file counts
     * to size new arrays. The second pass copies each element's current hits into those arrays at
     * running offsets. Only then does normalize repoint the elements, because getHitCount still
     * reads the old arrays until that call. Example: files with 3 and 2 methods give a 5-slot
     * array, with firstMethod 0 and 3.
     */
    private void writeNormalized(String newPath)
            throws IOException
    {
        logger.debug("Writing normalized database to " + newPath);
        startTime = System.currentTimeMillis();
        // From here on save and the recording write go to the new path.
        path = newPath;
        int methodOffset = 0;
        int statementOffset = 0;
        int conditionalOffset = 0;
        methodCount = 0;
        statementCount = 0;
        conditionalCount = 0;
        // First pass sums per-file counts to size the new arrays.
        for (Iterator iterator = fileInfos.keySet().iterator(); iterator.hasNext(); )
        {
            Integer id = (Integer) iterator.next();
            InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(id);
            methodCount += fileInfo.methodCount;
            statementCount += fileInfo.statementCount;
            conditionalCount += fileInfo.conditionalCount;
        }

        int[] newMethodHits = new int[methodCount];
        int[] newStatementHits = new int[statementCount];
        int[] newTrueHits = new int[conditionalCount];
        int[] newFalseHits = new int[conditionalCount];
        int nextId = 0;
        Iterator iterator = fileInfos.keySet().iterator();
        // Ids are renumbered from 0 in map iteration order, so the path index is rebuilt alongside
        // them.
        fileIndexes.clear();
        while (iterator.hasNext())
        {
            Integer id = (Integer) iterator.next();
            InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(id);
            logger.debug("Normalizing record for " + fileInfo.getPath());
            fileInfo.setId(nextId++);
            fileIndexes.put(fileInfo.getRelativePath(), new Integer(fileInfo.getId()));
            int methodIndex = methodOffset;
            int statementIndex = statementOffset;
            int conditionalIndex = conditionalOffset;
            for (int classIndex = 0; classIndex < fileInfo.getClassCount(); classIndex++) {
                InMemoryClassInfo classInfo = (InMemoryClassInfo) fileInfo.getClass(classIndex);
                int classMethods = classInfo.getMethodCount();
                int classStatements = classInfo.getStatementCount();
                int classConditionals = classInfo.getConditionalCount();
                for (int m = 0; m < classMethods; m++) {
                    newMethodHits[methodIndex++] =
                            classInfo.getMethodEntry(m).getHitCount();
                }

                for (int s = 0; s < classStatements; s++) {
                    newStatementHits[statementIndex++] =
                            classInfo.getStatement(s).getHitCount();
                }

                for (int c = 0; c < classConditionals; c++) {
                    // The conditional slot is advanced only on the false write, so both arrays
                    // share one index per conditional.
                    newTrueHits[conditionalIndex] =
                            classInfo.getConditional(c).getTrueHits();
                    newFalseHits[conditionalIndex++] =
                            classInfo.getConditional(c).getFalseHits();
                }

            }

            // normalize repoints this file's elements and sets its first offsets to the running
            // offsets before they advance past this file.
            fileInfo.normalize(newMethodHits, newStatementHits, newTrueHits, newFalseHits, methodOffset, statementOffset, conditionalOffset, startTime);
            // Offsets advance by the file's own counts, which must equal the sum of its classes'
            // element counts for the slots to line up.
            statementOffset += fileInfo.statementCount;
            methodOffset += fileInfo.methodCount;
            conditionalOffset += fileInfo.conditionalCount;
        }

        methodHits = newMethodHits;
        statementHits = newStatementHits;
        conditionalTrueHits = newTrueHits;
        conditionalFalseHits = newFalseHits;
        // The saved registry holds only layout; the hit counts are written next as a recording
        // stamped with startTime, the same value save wrote as the version line.
        save();
        // The recording name is derived from this object's hash code, the new path and the current
        // time, so a later load of the new database reads these hits back in.
        CoverageRecording.write(CoverageRecording.fileNameFor(hashCode(), newPath, System.currentTimeMillis()), startTime, System.currentTimeMillis(), methodHits, statementHits, conditionalTrueHits, conditionalFalseHits);
        logger.info("Wrote normalized database at " + newPath);
    }

    /**
     * Returns null for an id that was never registered or loaded.
     */
    public CoverageDataProvider.FileInfo getFileInfo(int id)
    {
        return (CoverageDataProvider.FileInfo) fileInfos.get(new Integer(id));
    }

    /**
     * Affects only files registered after this call.
     */
    public void setSessionName(String name)
    {
        sessionName = name;
    }

    public int getRecordingCount()
    {
        return recordingCount;
    }

    /**
     * Builds the key used in fileIndexes. Example: package "a.b" and file "/src/a/b/C.java" give
     * "a/b/C.java"; an empty package gives "C.java".
     */
    private static String relativePathFor(String packageName, File file)
    {
        String relativePath = "";
        if (packageName.length() > 0) {
            relativePath = relativePath + packageName.replace('.', '/') + '/';
        }
        relativePath = relativePath + file.getName();
        return relativePath;
    }

    /**
     * Returns the id for the file's relative path, reusing the existing id when the path is known.
     * An unchanged file (same checksum and length) keeps its record object, cleared by reset but
     * with its stored versions intact. A changed or new file gets a fresh record.
     */
    public int registerFile(File file, String packageName, long checksum, int loc, int ncloc)
            throws IOException
    {
        // Fails through Assert when the path is missing or is not a regular file; the message
        // carries both flags.
        Assert.check(
                file.exists() && file.isFile(),
                "Registering " + file + ": " +
                        "[exists=" + file.exists() +
                        " isFile=" + file.isFile() + "]"
        );
        String canonicalPath = file.getCanonicalPath();
        String relativePath = relativePathFor(packageName, file);
        long timestamp = file.lastModified();
        long length = file.length();
        Integer id = (Integer) fileIndexes.get(relativePath);
        InMemoryFileInfo fileInfo = null;
        if (id != null) {
            fileInfo = (InMemoryFileInfo) fileInfos.get(id);
            if (fileInfo != null) {
                // reset clears classes, counts and offsets but not the versions map, so layouts
                // recorded by recordVersions survive re-registration.
                if (checksum == fileInfo.getChecksum() && length == fileInfo.getLength()) {
                    InMemoryFileInfo.reset(fileInfo);
                } else {
                    fileInfo = null;
                }
            }
        } else {
            id = new Integer(fileCount);
            fileIndexes.put(relativePath, id);
            fileCount++;
        }
        if (fileInfo == null) {
            fileInfo = new InMemoryFileInfo(canonicalPath, relativePath, timestamp, length, checksum);
        }
        fileInfo.setContext(sessionName);
        fileInfo.setId(id.intValue());
        fileInfo.setLoc(loc);
        fileInfo.setNcloc(ncloc);
        // The record replaces any earlier one under the same id.
        fileInfos.put(id, fileInfo);
        return fileInfo.getId();
    }

    /**
     * fileId must come from registerFile. The returned value is the class's index within its file,
     * which the element register methods take as classIndex.
     */
    public int registerClass(int fileId, int context, BitSet contextBits, String className, String displayName, boolean enabled, int start)
    {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(new Integer(fileId));
        return fileInfo.createClass(context, contextBits, className, displayName, enabled, start);
    }

    /**
     * The global method slot is the current methodCount, so methods get consecutive slots across
     * all files in call order. Example: a file registering 3 methods first gets 0, 1 and 2, and
     * the next file starts at 3.
     */
    public int registerMethod(int fileId, int classIndex, int id, BitSet bits, int start)
    {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(new Integer(fileId));
        fileInfo.addMethod(classIndex, id, bits, start, methodCount);
        methodCount++;
        return methodCount - 1;
    }

    /**
     * Statement slots are handed out the same way as method slots, from statementCount.
     */
    public int registerStatement(int fileId, int classIndex, int id, BitSet bits, int start, int end)
    {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(new Integer(fileId));
        fileInfo.addStatement(classIndex, id, bits, start, end, statementCount);
        statementCount++;
        return statementCount - 1;
    }

    /**
     * One slot serves both the true and the false hit arrays for this conditional.
     */
    public int registerConditional(int fileId, int classIndex, int id, BitSet bits, int start, int end, boolean inverted)
    {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(new Integer(fileId));
        fileInfo.addConditional(classIndex, id, bits, start, end, inverted, conditionalCount);
        conditionalCount++;
        return conditionalCount - 1;
    }

    /**
     * Writes to path + ".tmp" and replaces the real file only after the whole write succeeded. A
     * failure leaves the previous database in place. close writes the gzip trailer before
     * checkError reports any failed write. Layout: format id, format version, the three counts,
     * startTime (read back as dbVersion), then file records up to end of file.
     */
    public void save()
            throws IOException
    {
        // Deleting a leftover temp file first lets the new write start from an empty file.
        File tmpFile = new File(path + ".tmp");
        tmpFile.delete();
        PrintWriter writer;
        try {
            writer = new PrintWriter(new OutputStreamWriter(openGzipOutput(tmpFile.getAbsolutePath()), ENCODING));
        } catch (IOException exc) {
            logger.error("Error opening '" + tmpFile + "' for writing.");
            throw exc;
        }
        writer.println(formatId);
        writer.println(formatVersion);
        writeCounts(writer);
        writer.println(startTime);
        writeFileInfos(writer);
        // Closing the writer finishes the gzip stream before checkError is read.
        writer.close();
        if (writer.checkError()) {
            tmpFile.delete();
            throw new IOException("Error writing '" + tmpFile + "'");
        }
        File dbFile = new File(path);
        // renameTo's behaviour with an existing target is platform-dependent, so the old database
        // is removed first.
        dbFile.delete();
        if (!tmpFile.renameTo(dbFile)) {
            tmpFile.delete();
            throw new IOException("Error writing '" + dbFile + "'");
        }
    }

    private void writeCounts(PrintWriter writer)
    {
        writer.println(methodCount);
        writer.println(statementCount);
        writer.println(conditionalCount);
    }

    /**
     * Reads the three count lines in the order writeCounts writes them. A missing line gives
     * parseInt a null, which throws NumberFormatException and is reported as a corrupt database.
     */
    private static ElementCounts readCounts(LineNumberReader reader)
            throws IOException
    {
        try {
            ElementCounts counts = new ElementCounts();
            counts.methodCount = Integer.parseInt(reader.readLine());
            counts.statementCount = Integer.parseInt(reader.readLine());
            counts.conditionalCount = Integer.parseInt(reader.readLine());
            return counts;
        } catch (NumberFormatException exc) {
            logger.verbose("Problem reading database. Attempting to read element counts but got ", exc);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
    }

    /**
     * Uses flush interval -1 and no threading.
     */
    public static synchronized CoverageRecorder getRecorder(char[] initString, long dbVersion)
    {
        return getRecorder(initString, dbVersion, -1, false);
    }

    public static synchronized CoverageRecorder getRecorder(char[] initString, long dbVersion, int flushInterval)
    {
        return getRecorder(initString, dbVersion, flushInterval, false);
    }

    /**
     * One recorder per init string, dbVersion, flushInterval and threaded combination. The first
     * request creates and starts it, and later requests get the same instance. The method is
     * synchronized on the class so two threads cannot create duplicates.
     */
    public static synchronized CoverageRecorder getRecorder(char[] initString, long dbVersion, int flushInterval, boolean threaded)
    {
        // Example key: init string "/db/cov.db", version 42, interval -1, not threaded gives
        // "/db/cov.db_42_-1_false".
        String key = new String(initString) + "_" + dbVersion + "_" + flushInterval + "_" + threaded;
        if (recorders == null) {
            recorders = new HashMap();
        } else {
            CoverageRecorder recorder = (CoverageRecorder) recorders.get(key);
            if (recorder != null) {
                logger.debug("[found existing recorder for " + key + "]");
                return recorder;
            }
        }
        logger.debug("[creating new recorder for " + key + "]");
        CoverageRecorder newRecorder = openRecorder(new String(initString), dbVersion, flushInterval, threaded);
        recorders.put(key, newRecorder);
        // Only newly created recorders are started; cached ones are returned as they are.
        newRecorder.startRun();
        logger.debug("[recorder started]");
        return newRecorder;
    }

    /**
     * Forces every cached recorder to flush its hits.
     */
    public static synchronized void flushRecorders()
    {
        for (Iterator iterator = recorders.values().iterator(); iterator.hasNext();) {
            CoverageRecorder recorder = (CoverageRecorder) iterator.next();
            recorder.forceFlush();
        }
    }

    /**
     * Reads only the header and counts, which size the recorder's arrays. On any IOException it
     * logs and returns a recorder with no database path and fixed counts, so callers get a
     * recorder instead of an exception.
     */
    public static CoverageRecorder openRecorder(String initString, long dbVersion, int flushInterval, boolean threaded)
    {
        try {
            File dbFile = resolveDatabaseFile(initString);
            ElementCounts counts;
            // The reader is closed before the recorder is built, whatever the outcome.
            try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(openGzipInput(dbFile), ENCODING))) {
                checkHeader(reader);
                counts = readCounts(reader);
            }
            return new CoverageRecorder(dbFile.getAbsolutePath(), dbVersion, counts.methodCount, counts.statementCount, counts.conditionalCount, flushInterval, threaded);
        } catch (IOException exc) {
            logger.error("CLOVER: Unable to load coverage database.");
            logger.error("CLOVER: No coverage data will be gathered.");
            logger.error("CLOVER: " + exc.getClass().getName());
            logger.error("CLOVER: " + exc.getMessage());
            return new CoverageRecorder(null, 0L, 100000, 300000, 100000);
        }
    }

    /**
     * Error codes: E1100 means the first line is numeric but not formatId, E1101 an unknown
     * version, and E1102 a non-numeric or missing first line (Long.parseLong(null) also throws
     * NumberFormatException). Only E1101 appends the version seen.
     */
    private static void checkHeader(LineNumberReader reader)
            throws IOException
    {
        String errorCode = null;
        String desc = "Consider deleting the database to force Clover to create a fresh database.";
        try {
            long id = Long.parseLong(reader.readLine());
            String version = reader.readLine();
            if (id != CoverageDatabase.formatId) {
                errorCode = "E1100";
            } else if (knownVersions.contains(version)) {
                return;
            } else {
                errorCode = "E1101";
                desc += " Unsuppported database format verison. Expecting '" + formatVersion + "' but got '" + version + "'.";
            }
        } catch (NumberFormatException exc) {
            errorCode = "E1102";
        }

        throw new IOException("Error reading Clover database header [" + errorCode + "]. " + desc);
    }

    /**
     * Precedence: the full override property, then the base-directory property (keeping only the
     * file name of initString), then the prefix property, then initString itself. A
     * SecurityException when reading properties falls through to initString.
     */
    private static File resolveDatabaseFile(String initString)
    {
        try {
            String override = System.getProperty("clover.initstring");
            if (override != null && override.length() > 0)
            {
                logger.verbose("overriding initstring: " + override);
                return new File(override);
            }
            String baseDir = System.getProperty("clover.initstring.basedir");
            if (baseDir != null && baseDir.length() > 0)
            {
                logger.verbose("overriding initstring basedir: " + baseDir);
                File initFile = new File(initString);
                return new File(baseDir, initFile.getName());
            }
            String prefix = System.getProperty("clover.initstring.prefix");
            if (prefix != null && prefix.length() > 0)
            {
                logger.verbose("prepending initstring prefix: " + prefix);
                String prefixed = prefix + initString;
                // Avoids a doubled separator. Example: prefix "/base/" and init string
                // "/db/cov.db" give "/base/db/cov.db" rather than "/base//db/cov.db".
                if ((prefix.endsWith("/") || prefix.endsWith("\\"))
                        && (initString.startsWith("\\") || initString.startsWith("/")))
                {
                    prefixed = prefix + initString.substring(1);
                }
                return new File(prefixed);
            }
        } catch (SecurityException exc) {
            // the properties are not accessible
        }
        // just do the default of new File( initString )
        return new File(initString);
    }

    /**
     * Replaces all file records with those in the file and zero-fills new hit arrays sized from
     * the header counts. It returns false only when the file is missing, and any read failure is
     * logged with the reader's line number and rethrown.
     */
    public boolean load()
            throws IOException
    {
        LineNumberReader reader = null;
        try {
            // The old maps are cleared and then replaced with new ones.
            fileInfos.clear();
            fileIndexes.clear();
            fileInfos = new HashMap();
            fileIndexes = new HashMap();
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            logger.debug("Loading database at " + file.getAbsolutePath());
            lastModified = file.lastModified();
            reader = new LineNumberReader(new InputStreamReader(openGzipInput(file), ENCODING));
            checkHeader(reader);
            ElementCounts counts = readCounts(reader);
            methodCount = counts.methodCount;
            statementCount = counts.statementCount;
            conditionalCount = counts.conditionalCount;
            methodHits = new int[methodCount];
            statementHits = new int[statementCount];
            conditionalTrueHits = new int[conditionalCount];
            conditionalFalseHits = new int[conditionalCount];
            // The fourth header field is the startTime written by save and becomes dbVersion,
            // which readFileInfos stamps on every file record.
            String versionLine = reader.readLine();
            try {
                dbVersion = Long.parseLong(versionLine);
                logger.debug("db version = " + dbVersion);
            } catch (NumberFormatException exc) {
                logger.debug("Expecting Database version, got '" + versionLine + "'");
                throw new IOException(CORRUPT_DB_MESSAGE);
            }
            readFileInfos(reader);
            logger.debug("Loaded " + fileInfos.size() + " file records");
            return true;
        } catch (IOException exc) {
            logger.debug("Error occured at " + path + ":" +
                    (reader == null ? "?" : "" + reader.getLineNumber()));
            logger.error("Error while loading coverage database: " + exc.getMessage());
            throw exc;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * A missing file is never stale. Otherwise a changed file time or any change in the recordings
     * within the span makes it stale.
     */
    public boolean isStale()
    {
        boolean stale = false;
        File file = new File(path);
        if (file.exists()) {
            stale = file.lastModified() != lastModified || hasNewRecordings(dbVersion - span, Long.MAX_VALUE);
        }
        return stale;
    }

    /**
     * Progress restarts at 0 here, unlike the constructor, which starts recording loads at 0.2.
     */
    public void reload()
            throws IOException
    {
        progress = 0.0f;
        loaded = load();
        if (loaded) {
            logger.info("Reading data for database at '" + path + "'");
            // load has just zero-filled the arrays, so the recordings are summed from scratch
            // rather than on top of old counts.
            recordingCount = loadRecordings(dbVersion - span, Long.MAX_VALUE);
        } else {
            throw new IOException("Unable to load database at '" + path + "'");
        }
    }

    public long getStartTime()
    {
        return startTime;
    }

    public String getPath()
    {
        return path;
    }

    public CoverageDataProvider.RunInfo getRunInfo()
    {
        return this;
    }

    /**
     * The default context set needs no filtering, so only other snapshots get a FilteredRunInfo
     * wrapper.
     */
    public CoverageDataProvider.RunInfo getRunInfo(ContextSet snapshot)
    {
        if (snapshot.equals(ContextSet.DEFAULT)) {
            return this;
        } else {
            return new FilteredRunInfo(this, snapshot);
        }
    }

    /**
     * Counts records actually held, which can be less than fileCount when stored ids have gaps.
     */
    public int getFileCount()
    {
        return fileInfos.size();
    }

    public long getLatestRecording()
    {
        return latestRecording;
    }

    public void resolveSources(SourcePath dirset)
    {
        resolveSources(dirset, false);
    }

    /**
     * With lazy set, files whose stored path still exists keep it; others are looked up by
     * relative path in dirset.
     */
    public void resolveSources(SourcePath dirset, boolean lazy)
    {
        logger.debug("resolving source files on path '" + dirset + "'");
        for (Iterator iterator = fileInfos.values().iterator(); iterator.hasNext(); ) {
            ((InMemoryFileInfo) iterator.next()).resolveSources(dirset, lazy);
        }
    }


    /**
     * Closing the returned stream closes the gzip stream beneath it, which writes the gzip
     * trailer.
     */
    static OutputStream openGzipOutput(String filename) throws IOException {
        return new BufferedOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(filename)))
        );
    }

    static InputStream openGzipInput(File f) throws IOException {
        return new BufferedInputStream(
                new GZIPInputStream(new BufferedInputStream(new FileInputStream(f)))
        );
    }


    /**
     * Lists recordings in the window through a filter whose onAccept does nothing, so checking
     * changes no state. It compares the listing with recordingTimes from the last load: a
     * differing count, an unknown name or a file modified since loading means new data, and an
     * empty listing means new data only if recordings had been loaded before.
     */
    private boolean hasNewRecordings(long minTime, long maxTime)
    {
        File file = new File(path);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir == null)
            return false;
        String name = file.getName();
        String[] names = dir.list(new DataFileFilter(name, minTime, maxTime) {

            public void onAccept(File directory, String fileName, long timestamp)
            {
            }

        });
        if (names == null || names.length <= 0)
            return recordingTimes.size() != 0;
        if (names.length != recordingTimes.size()) {
            return true;
        } else {
            for (int i = 0; i < names.length; i++) {
                Long loadedTime = (Long) recordingTimes.get(names[i]);
                if (loadedTime == null || loadedTime.longValue() < new File(dir, names[i]).lastModified()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Must follow a successful load, because hits are added to the arrays rather than assigned.
     * The filter's onAccept runs inside dir.list and fills latestRecording and recordingTimes as a
     * side effect, so both are reset first.
     */
    private int loadRecordings(long minTime, long maxTime)
            throws IOException
    {
        if (!loaded) {
            throw new IllegalStateException("Can't load coverage data because base data has not been sucessfully loaded.");
        }
        latestRecording = 0L;
        recordingTimes = new HashMap();
        File file = new File(path);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir == null)
        {
            logger.debug("unable to obtain parent directory");
            logger.error("problem reading coverage db '" + path + "'.");
            logger.error("please check that the coverage db is specified correctly");
            throw new IOException("problem reading coverage db '" + path + "'.");
        }
        String name = file.getName();
        String[] names = dir.list(new DataFileFilter(name, minTime, maxTime) {
            public void onAccept(File directory, String fileName, long timestamp)
            {
                // minTime here is loadRecordings' own parameter, captured by the anonymous filter.
                CoverageDatabase.logger.debug("including recording: " + fileName + ", ts > " + minTime);
                if (timestamp > latestRecording) {
                    latestRecording = timestamp;
                }
                recordingTimes.put(fileName, new Long((new File(directory, fileName)).lastModified()));
            }

        });
        int count = 0;
        // dir.list returns null when the directory cannot be read, which is reported as an error
        // rather than as zero recordings.
        if (names == null)
        {
            logger.error("unable to find recordings for coverage db '" + path + "'.");
            logger.error("please check that the initstring is specified correctly");
            throw new IOException("Problem finding recordings for coverage db '" + path + "'.");
        }
        // The remaining range is split evenly over the files. Example: progress 0.2 becomes 0.3,
        // and 4 recordings give a step of 0.175 each.
        progress += 0.1F;
        float step = 1.0F - progress;
        if (names.length > 0) {
            step /= names.length;
        }
        for (int j = 0; j < names.length; j++) {
            progressListener.handleProgress("loading coverage data (" + (j + 1) + " of " + names.length + ")", progress);
            progress += step;
            if (loadRecording(dir, names[j])) {
                count++;
            }
        }
        // With no accepted recordings, the database's own version is reported as the latest
        // recording.
        if (latestRecording == 0L) {
            latestRecording = dbVersion;
        }
        progress = 1.0F;
        progressListener.handleProgress("completed", progress);
        return count;
    }

    /**
     * Adds one recording's hits into the database arrays file by file. Each file looks up the
     * layout it had at the recording's version; files without one are skipped. The recording
     * counts as usable if any file matched, and a read error or index out of range skips the file
     * and returns false.
     */
    private boolean loadRecording(File parentDir, String fileName)
    {
        try {
            boolean usableRecordings = false;
            CoverageRecording rec = CoverageRecording.read(parentDir, fileName);
            for (Iterator iterator = fileInfos.values().iterator(); iterator.hasNext(); ) {
                InMemoryFileInfo fileInfo = (InMemoryFileInfo) iterator.next();
                // getVersion returns the current offsets when the recording version equals this
                // file's recording time, an older stored layout when one was recorded, and null
                // otherwise.
                FileVersionInfo version = fileInfo.getVersion(rec.dbVersion);
                if (version != null) {
                    usableRecordings = true;
                    for (int j = 0; j < fileInfo.methodCount; j++) {
                        // Example: a file now starting at method 10, recorded when it started
                        // at 4, with 3 methods, adds rec.methodHits[4..6] into methodHits[10..12].
                        methodHits[j + fileInfo.firstMethod]
                                += rec.methodHits[j + version.firstMethod];
                    }
                    for (int k = 0; k < fileInfo.statementCount; k++) {
                        statementHits[k + fileInfo.firstStatement]
                                += rec.statementHits[k + version.firstStatement];
                    }
                    for (int l = 0; l < fileInfo.conditionalCount; l++) {
                        conditionalTrueHits[l + fileInfo.firstConditional]
                                += rec.trueHits[l + version.firstConditional];
                        conditionalFalseHits[l + fileInfo.firstConditional]
                                += rec.falseHits[l + version.firstConditional];
                    }

                }
            }
            if (!usableRecordings) {
                logger.error("Coverage recording file '" + fileName +
                        "' skipped: not compatible with database version - consider deleting");
            }
            return usableRecordings;
        }
        catch (ArrayIndexOutOfBoundsException exc) {
            logger.debug("ArrayIndexOutOfBoundsException reading " + fileName);
            logger.debug(exc.getMessage());
            logger.error("Coverage recording file '" + fileName + "' corrupt. skipped");
        }
        catch (IOException exc) {
            logger.debug("IOException reading " + fileName);
            logger.debug(exc.getMessage());
            logger.error("Coverage recording file '" + fileName + "' corrupt. skipped");
        }
        return false;
    }

    /**
     * Starting at -1 leaves fileCount at 0 when the file has no records. Otherwise it ends one
     * past the largest stored id: ids 0, 3 and 5 give 6.
     */
    private void readFileInfos(BufferedReader reader)
            throws IOException
    {
        fileCount = -1;
        for (InMemoryFileInfo fileInfo = readFileInfo(reader); fileInfo != null; fileInfo = readFileInfo(reader)) {
            // Stamping dbVersion as the recording time makes getVersion(dbVersion) return the
            // offsets just read.
            fileInfo.setRecordingTime(dbVersion);
            Integer id = new Integer(fileInfo.getId());
            fileIndexes.put(fileInfo.getRelativePath(), id);
            fileInfos.put(id, fileInfo);
            if (id.intValue() > fileCount) {
                fileCount = id.intValue();
            }
        }

        fileCount++;
    }

    /**
     * Records are written in map iteration order; readFileInfos needs no order because it keys
     * everything by the stored id.
     */
    private void writeFileInfos(PrintWriter writer)
            throws IOException
    {
        for (Iterator iterator = fileInfos.values().iterator(); iterator.hasNext();) {
            InMemoryFileInfo fileInfo = (InMemoryFileInfo) iterator.next();
            fileInfo.write(writer);
        }
    }

    /**
     * The loop body assigns fileInfo and the update clause then calls recordVersion on it, so each
     * file records its current offsets once.
     */
    private void recordVersions()
    {
        InMemoryFileInfo fileInfo;
        for (Iterator iterator = fileInfos.values().iterator(); iterator.hasNext();
             fileInfo.recordVersion())
            fileInfo = (InMemoryFileInfo) iterator.next();
    }

    /**
     * Static accessors that let the inner classes and other classes in the package reach the
     * database's private state.
     */
    static long getLatestRecordingOf(CoverageDatabase database) {
        return database.latestRecording;
    }

    /**
     * Returns the value it assigned.
     */
    static long setLatestRecordingOf(CoverageDatabase database, long timestamp) {
        return database.latestRecording = timestamp;
    }

    static int[] getConditionalFalseHitsOf(CoverageDatabase database)
    {
        return database.conditionalFalseHits;
    }

    static int[] getConditionalTrueHitsOf(CoverageDatabase database)
    {
        return database.conditionalTrueHits;
    }

    static int[] getStatementHitsOf(CoverageDatabase database)
    {
        return database.statementHits;
    }

    static int[] getMethodHitsOf(CoverageDatabase database)
    {
        return database.methodHits;
    }

    static Map getRecordingTimesOf(CoverageDatabase database) {
        return database.recordingTimes;
    }

    /**
     * A null first line marks the end of the stream and ends readFileInfos; otherwise the relative
     * path line is followed by the fixed file layout that read consumes.
     */
    public InMemoryFileInfo readFileInfo(BufferedReader reader)
            throws IOException
    {
        String relativePath = reader.readLine();
        if (relativePath == null) {
            return null;
        } else {
            InMemoryFileInfo fileInfo = new InMemoryFileInfo(relativePath);
            fileInfo.read(reader);
            return fileInfo;
        }
    }

    /**
     * Reads one class in the layout InMemoryClassInfo.write produces: name, display name, start
     * line, context line, then one line each for methods, statements and conditionals. Missing
     * tokens or bad numbers are reported as a corrupt database.
     */
    public InMemoryClassInfo readClassInfo(BufferedReader reader)
            throws IOException
    {
        int start = 0;
        boolean enabled = false;
        String className = null;
        String displayName = null;
        try {
            className = reader.readLine();
            displayName = reader.readLine();
            String startLine = reader.readLine();
            // start|enabled
            StringTokenizer startTokens = new StringTokenizer(startLine, "|");
            start = Integer.parseInt(startTokens.nextToken());
            // A line with no second token leaves the class disabled.
            enabled = startTokens.hasMoreTokens() && Boolean.valueOf(startTokens.nextToken()).booleanValue();
            InMemoryClassInfo classInfo = new InMemoryClassInfo(className, displayName, enabled, start);
            String contextLine = reader.readLine();
            // The context line must hold both a number and a bitset, or nextToken throws and the
            // database is treated as corrupt.
            StringTokenizer contextTokens = new StringTokenizer(contextLine, "|");
            classInfo.setContext(Integer.parseInt(contextTokens.nextToken()));
            classInfo.setContextBits(BitSetUtils.parse(contextTokens.nextToken()));
            String methodLine = reader.readLine();
            StringTokenizer elementTokens;
            // "[", "]" and ":" all act as delimiters, so each method "[id:bits:start:index]"
            // yields four tokens, the bitset text being read as one token. An empty line yields no
            // tokens and no methods.
            for (elementTokens = new StringTokenizer(methodLine, "[]:"); elementTokens.hasMoreTokens(); classInfo.addMethod(Integer.parseInt(elementTokens.nextToken()), BitSetUtils.parse(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken())))
            ;
            String statementLine = reader.readLine();
            // Statements carry five tokens each: id, bits, start, end and slot index.
            for (elementTokens = new StringTokenizer(statementLine, "[]:"); elementTokens.hasMoreTokens(); classInfo.addStatement(Integer.parseInt(elementTokens.nextToken()), BitSetUtils.parse(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken())))
            ;
            String conditionalLine = reader.readLine();
            // Conditionals carry six tokens each: id, bits, start, end, inverted flag and slot
            // index.
            for (elementTokens = new StringTokenizer(conditionalLine, "[]:"); elementTokens.hasMoreTokens(); classInfo.addConditional(Integer.parseInt(elementTokens.nextToken()), BitSetUtils.parse(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken()), Integer.parseInt(elementTokens.nextToken()), Boolean.valueOf(elementTokens.nextToken()).booleanValue(), Integer.parseInt(elementTokens.nextToken())))
            ;
            return classInfo;
        } catch (NoSuchElementException exc) {
            logger.verbose("Problem reading database. Attempting to read class info for '"
                    + className + displayName + "' but got " + exc.getClass().getName(), exc);
            throw new IOException(CORRUPT_DB_MESSAGE);
        } catch (NumberFormatException exc) {
            logger.verbose("Problem reading database. Attempting to read class info for '"
                    + className + displayName + "' but got " + exc.getClass().getName(), exc);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
    }

    static Logger getLog()
    {
        return logger;
    }

    /**
     * Holds the three header counts between readCounts and its callers.
     */
    static class ElementCounts {
        public int methodCount = 0;
        public int statementCount = 0;
        public int conditionalCount = 0;
    }

    /**
     * Holds the start indexes of one file's methods, statements and conditionals in the global
     * arrays at one database version.
     */
    static class FileVersionInfo {
        public long timestamp;
        public int firstMethod;
        public int firstStatement;
        public int firstConditional;

        public FileVersionInfo(int firstMethod, int firstStatement, int firstConditional) {
            this.firstMethod = firstMethod;
            this.firstStatement = firstStatement;
            this.firstConditional = firstConditional;
        }
    }


    /**
     * An inner class so that new elements pick up this database's current hit arrays through
     * CoverageDatabase.this.
     */
    class InMemoryClassInfo implements CoverageDataProvider.ClassInfo {
        public boolean isEnabled() {
            return enabled;
        }

        public int getStart() {
            return start;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        private final List statements = new ArrayList();
        private final List methods = new ArrayList();
        private final List conditionals = new ArrayList();

        /**
         * Used while reading: context and bits are set afterwards by readClassInfo, and the index
         * 0 is replaced through setIndex once addClass assigns one.
         */
        InMemoryClassInfo(String className, String displayName, boolean enabled, int start) {
            this(0, new BitSet(), 0, className, displayName, enabled, start);
        }

        InMemoryClassInfo(int context, BitSet contextBits, int index, String className, String displayName, boolean enabled, int start) {
            this.className = className;
            this.displayName = displayName;
            this.start = start;
            this.context = context;
            this.contextBits = contextBits;
            this.index = index;
            this.enabled = enabled;
        }

        public String getClassName() {
            return className;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setContext(int context) {
            this.context = context;
        }

        public void setContextBits(BitSet contextBits) {
            this.contextBits = contextBits;
        }

        public int getStatementCount() {
            return statements.size();
        }

        public int getMethodCount() {
            return methods.size();
        }

        public int getMethodId(int i) {
            return ((MethodEntry) methods.get(i)).id;
        }

        public BitSet getMethodBits(int i) {
            return ((MethodEntry) methods.get(i)).bits;
        }

        public int getMethodStart(int i) {
            return ((MethodEntry) methods.get(i)).start;
        }

        public int getMethodHits(int i) {
            return ((MethodEntry) methods.get(i)).getHitCount();
        }

        public int getStatementId(int i) {
            return ((Statement) statements.get(i)).id;
        }

        public BitSet getStatementBits(int i) {
            return ((Statement) statements.get(i)).bits;
        }

        public int getStatementStart(int i) {
            return ((Statement) statements.get(i)).start;
        }

        public int getStatementEnd(int i) {
            return ((Statement) statements.get(i)).end;
        }

        public int getStatementHits(int i) {
            return ((Statement) statements.get(i)).getHitCount();
        }

        public int getConditionalCount() {
            return conditionals.size();
        }

        public int getConditionalId(int i) {
            return ((Conditional) conditionals.get(i)).id;
        }

        public BitSet getConditionalBits(int i) {
            return ((Conditional) conditionals.get(i)).bits;
        }

        public int getConditionalStart(int i) {
            return ((Conditional) conditionals.get(i)).start;
        }

        public int getConditionalEnd(int i) {
            return ((Conditional) conditionals.get(i)).end;
        }

        public int getConditionalHits(int i) {
            return ((Conditional) conditionals.get(i)).getHitCount();
        }

        public int getConditionalTrueHits(int i) {
            return ((Conditional) conditionals.get(i)).getTrueHits();
        }

        public int getConditionalFalseHits(int i) {
            return ((Conditional) conditionals.get(i)).getFalseHits();
        }

        public boolean isConditionalInverted(int i) {
            return ((Conditional) conditionals.get(i)).inverted;
        }

        public Conditional getConditional(int i) {
            return (Conditional) conditionals.get(i);
        }

        public Statement getStatement(int i) {
            return (Statement) statements.get(i);
        }

        public MethodEntry getMethodEntry(int i) {
            return (MethodEntry) methods.get(i);
        }


        /**
         * The entry keeps a reference to the methodHits array in place at this moment; normalize
         * later repoints it when the database is rewritten.
         */
        public void addMethod(int id, BitSet bits, int start, int index) {
            MethodEntry entry = new MethodEntry(getMethodHitsOf(CoverageDatabase.this),
                    id, bits, start, index);

            methods.add(entry);
        }

        public void addStatement(int id, BitSet bits, int start, int end, int index) {
            Statement statement = new Statement(getStatementHitsOf(CoverageDatabase.this),
                    id, bits, start, end, index);
            statements.add(statement);
        }

        public void addConditional(int id, BitSet bits, int start, int end, boolean inverted, int index) {
            Conditional conditional =
                    new Conditional(getConditionalTrueHitsOf(CoverageDatabase.this),
                            getConditionalFalseHitsOf(CoverageDatabase.this),
                            id, bits, start, end, inverted, index);
            conditionals.add(conditional);
        }

        public String toString() {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("ClassInfo[name=");
            stringbuffer.append(displayName).append(";");
            stringbuffer.append("start=").append(start).append(";");
            stringbuffer.append("context=").append(context).append(";");
            stringbuffer.append("meths=").append(getMethodCount()).append(";");
            stringbuffer.append("stmts=").append(getStatementCount()).append(";");
            stringbuffer.append("conds=").append(getConditionalCount()).append(";");
            stringbuffer.append("]");
            return stringbuffer.toString();
        }

        /**
         * Each element list is printed back to back and closed by println, giving exactly one line
         * per list, empty when the list is empty, which is what readClassInfo expects.
         */
        public void write(PrintWriter writer)
                throws IOException {
            writer.println(className);
            writer.println(displayName);
            writer.println(start + "|" + enabled);
            writer.println(context + "|" + BitSetUtils.asString(contextBits));
            for (Iterator iter = methods.iterator(); iter.hasNext(); ) {
                ((MethodEntry) iter.next()).write(writer);
            }
            writer.println();
            for (Iterator iter = statements.iterator(); iter.hasNext(); ) {
                ((Statement) iter.next()).write(writer);
            }
            writer.println();
            for (Iterator iter = conditionals.iterator(); iter.hasNext(); ) {
                ((Conditional) iter.next()).write(writer);
            }
            writer.println();
        }

        /**
         * Replaces each element's bitset through BitSetUtils.remap with the given map.
         */
        public void remapSourcePaths(Map map) {
            for (Iterator iter = methods.iterator(); iter.hasNext(); ) {
                MethodEntry entry = (MethodEntry) iter.next();
                entry.bits = BitSetUtils.remap(entry.bits, map);
            }

            for (Iterator iter = statements.iterator(); iter.hasNext(); ) {
                Statement statement = (Statement) iter.next();
                statement.bits = BitSetUtils.remap(statement.bits, map);
            }

            for (Iterator iter = conditionals.iterator(); iter.hasNext(); ) {
                Conditional conditional = (Conditional) iter.next();
                conditional.bits = BitSetUtils.remap(conditional.bits, map);
            }

        }

        private final String className;
        private final String displayName;
        private final int start;
        private int index;
        private int context;
        private BitSet contextBits;
        private boolean enabled;
    }

    /**
     * One source file's record. firstMethod, firstStatement and firstConditional are the global
     * slots of its first elements, and the counts give how many follow. versions keeps older
     * layouts by timestamp, and recordingTime names the version the current offsets belong to.
     */
    class InMemoryFileInfo implements CoverageDataProvider.FileInfo {

        /**
         * Used while reading; checksum stays -1 unless the length line carries one.
         */
        InMemoryFileInfo(String relativePath) {
            checksum = -1L;
            versions = new HashMap();
            this.relativePath = relativePath;
            reset();
        }

        /**
         * Used by registerFile; the checksum given replaces the -1 default.
         */
        InMemoryFileInfo(String path, String relativePath, long timestamp, long length, long checksum) {
            this.checksum = -1L;
            versions = new HashMap();
            this.path = path;
            this.relativePath = relativePath;
            this.timestamp = timestamp;
            this.length = length;
            this.checksum = checksum;
            reset();
        }

        /**
         * Reads the fields after the relative path: path; timestamp with an optional "|context";
         * length with an optional "|checksum"; a versions line; id, loc and ncloc lines; a counts
         * line; then that many classes. Missing tokens or bad numbers become a corrupt-database
         * IOException.
         */
        public void read(BufferedReader reader)
                throws IOException
        {
            try {
                path = reader.readLine();
                String timestampLine = reader.readLine();
                StringTokenizer timestampTokens = new StringTokenizer(timestampLine, "|");
                timestamp = Long.parseLong(timestampTokens.nextToken());
                context = timestampTokens.hasMoreTokens() ? timestampTokens.nextToken() : null;
                String lengthLine = reader.readLine();
                StringTokenizer lengthTokens = new StringTokenizer(lengthLine, "|");
                length = Long.parseLong(lengthTokens.nextToken());
                checksum = lengthTokens.hasMoreTokens() ? Long.parseLong(lengthTokens.nextToken()) : -1L;
                String versionsLine = reader.readLine();
                // Each version entry is "time:method:statement:conditional" closed by "|".
                // Example: "500:0:4:2|" stores offsets 0, 4 and 2 under time 500.
                StringTokenizer versionTokens = new StringTokenizer(versionsLine, ":|");
                while (versionTokens.hasMoreElements()) {
                    long versionTime = Long.parseLong(versionTokens.nextToken());
                    putVersion(versionTime, new FileVersionInfo(Integer.parseInt(versionTokens.nextToken()), Integer.parseInt(versionTokens.nextToken()), Integer.parseInt(versionTokens.nextToken())));
                }
                id = Integer.parseInt(reader.readLine());
                loc = Integer.parseInt(reader.readLine());
                ncloc = Integer.parseInt(reader.readLine());
                String countsLine = reader.readLine();
                // Letters, "=", ":" and "|" are all delimiters, so only the seven numbers remain.
                // Example: "C=2:M=10|3:S=40|12:B=5|2" gives 2 classes, methods 10 (3), statements
                // 40 (12) and conditionals 5 (2).
                StringTokenizer countTokens = new StringTokenizer(countsLine, "CMBS=:|");
                int savedClassCount = Integer.parseInt(countTokens.nextToken());
                firstMethod = Integer.parseInt(countTokens.nextToken());
                methodCount = Integer.parseInt(countTokens.nextToken());
                firstStatement = Integer.parseInt(countTokens.nextToken());
                statementCount = Integer.parseInt(countTokens.nextToken());
                firstConditional = Integer.parseInt(countTokens.nextToken());
                conditionalCount = Integer.parseInt(countTokens.nextToken());
                for (int j = 0; j < savedClassCount; j++) {
                    InMemoryClassInfo classInfo = readClassInfo(reader);
                    // addClass returns the position the class was appended at, which becomes its
                    // index.
                    classInfo.setIndex(addClass(classInfo));
                }
            } catch (NoSuchElementException exc) {
                getLog().verbose("Problem reading database. Attempting to read file  info for '"
                        + path + "' but got ", exc);
                throw new IOException(CORRUPT_DB_MESSAGE);
            } catch (NumberFormatException exc) {
                getLog().verbose("Problem reading database. Attempting to read file info for '"
                        + path + "' but got ", exc);
                throw new IOException(CORRUPT_DB_MESSAGE);
            }
        }

        /**
         * methodOffset, statementOffset and conditionalOffset are this file's first slots in the new
         * arrays. Every element is pointed at the new arrays and given consecutive indexes in class
         * order.
         */
        public void normalize(int[] meths, int[] stmts, int[] condtrue, int[] condfalse, int methodOffset, int statementOffset, int conditionalOffset, long recordingTime) {
            int methodIndex = methodOffset;
            int statementIndex = statementOffset;
            int conditionalIndex = conditionalOffset;
            for (int classIndex = 0; classIndex < getClassCount(); classIndex++) {
                InMemoryClassInfo classInfo = (InMemoryClassInfo) getClass(classIndex);
                for (int m = 0; m < classInfo.getMethodCount(); m++) {
                    MethodEntry entry = classInfo.getMethodEntry(m);
                    entry.hits = meths;
                    entry.index = methodIndex++;
                }

                for (int s = 0; s < classInfo.getStatementCount(); s++) {
                    Statement statement = classInfo.getStatement(s);
                    statement.hits = stmts;
                    statement.index = statementIndex++;
                }

                for (int c = 0; c < classInfo.getConditionalCount(); c++) {
                    Conditional conditional = classInfo.getConditional(c);
                    conditional.trueHits = condtrue;
                    conditional.falseHits = condfalse;
                    conditional.index = conditionalIndex++;
                }

            }

            firstMethod = methodOffset;
            firstStatement = statementOffset;
            firstConditional = conditionalOffset;
            clearVersions();
            setRecordingTime(recordingTime);
        }

        /**
         * Classes are paired by position, not by name, and each pair must have equal method,
         * statement and conditional counts. Hits are added into the slots this file's elements
         * point at.
         */
        public boolean mergeCoverage(InMemoryFileInfo other) {
            int count = getClassCount();
            int otherCount = other.getClassCount();
            if (count != otherCount) {
                return false;
            }
            for (int classIndex = 0; classIndex < count; classIndex++) {
                InMemoryClassInfo classInfo = (InMemoryClassInfo) getClass(classIndex);
                InMemoryClassInfo otherClassInfo = (InMemoryClassInfo) other.getClass(classIndex);
                int methods = classInfo.getMethodCount();
                int statements = classInfo.getStatementCount();
                int conditionals = classInfo.getConditionalCount();
                int otherMethods = otherClassInfo.getMethodCount();
                int otherStatements = otherClassInfo.getStatementCount();
                int otherConditionals = otherClassInfo.getConditionalCount();
                if (methods != otherMethods || statements != otherStatements || conditionals != otherConditionals) {
                    return false;
                }
                for (int m = 0; m < methods; m++) {
                    MethodEntry entry = classInfo.getMethodEntry(m);
                    entry.addHits(otherClassInfo.getMethodEntry(m).getHitCount());
                }

                for (int s = 0; s < statements; s++) {
                    Statement statement = classInfo.getStatement(s);
                    statement.addHits(otherClassInfo.getStatement(s).getHitCount());
                }

                for (int c = 0; c < conditionals; c++) {
                    Conditional conditional = classInfo.getConditional(c);
                    conditional.addTrueHits(otherClassInfo.getConditional(c).getTrueHits());
                    conditional.addFalseHits(otherClassInfo.getConditional(c).getFalseHits());
                }

            }

            return true;
        }

        /**
         * On a failed lookup or a canonicalisation error the old path is kept.
         */
        public void resolveSources(SourcePath dirset, boolean lazy) {
            if (lazy) {
                File file = new File(path);
                if (file.exists()) {
                    return;
                }
            }
            File resolved = dirset.resolveFile(relativePath);
            if (resolved != null) {
                try {
                    path = resolved.getCanonicalPath();
                } catch (IOException exc) {
                    getLog().debug("IOException trying to resolve file on path: " + exc.getMessage());
                }
            }
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getContext()
        {
            return context;
        }

        public String getPath() {
            return path;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public void setRelativePath(String relativePath) {
            this.relativePath = relativePath;
        }

        public String getPrimaryClass() {
            return primaryClass;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public long getLength() {
            return length;
        }

        public long getChecksum() {
            return checksum;
        }

        public void setRecordingTime(long recordingTime) {
            this.recordingTime = recordingTime;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }

        public int getLoc() {
            return loc;
        }

        public void setNcloc(int ncloc) {
            this.ncloc = ncloc;
        }

        public int getNcloc() {
            return ncloc;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * classCount is read before addClass increments it, so the index stored in the class
         * equals the value returned.
         */
        public int createClass(int context, BitSet contextBits, String className, String displayName, boolean enabled, int start) {
            InMemoryClassInfo classInfo = new InMemoryClassInfo(context, contextBits, classCount, className, displayName, enabled, start);
            return addClass(classInfo);
        }

        /**
         * The first class added becomes primaryClass. The returned index is 0-based and equals the
         * index createClass passed in.
         */
        public int addClass(InMemoryClassInfo classInfo) {
            // The first class added becomes primaryClass.
            classCount++;
            if (primaryClass == null) primaryClass = classInfo.getClassName();
            classes.add(classInfo);
            return classCount - 1;
        }

        public CoverageDataProvider.ClassInfo getClass(int i) {
            return (CoverageDataProvider.ClassInfo) classes.get(i);
        }

        public int getClassCount() {
            return classCount;
        }

        /**
         * A second layout under the same timestamp replaces the first.
         */
        public void putVersion(long timestamp, FileVersionInfo version) {
            versions.put(new Long(timestamp), version);
        }

        /**
         * Stores the current offsets under recordingTime, which loading sets to the database
         * version, so recordings made against that version still map after the offsets change.
         */
        public void recordVersion() {
            putVersion(recordingTime, new FileVersionInfo(firstMethod, firstStatement, firstConditional));
        }

        /**
         * Clears the layout for re-registration but keeps versions, recordingTime, paths,
         * timestamp, length and checksum.
         */
        private void reset() {
            firstMethod = -1;
            firstStatement = -1;
            firstConditional = -1;
            methodCount = 0;
            statementCount = 0;
            conditionalCount = 0;
            classCount = 0;
            id = 0;
            loc = 0;
            ncloc = 0;
            classes = new ArrayList();
        }

        public void clearVersions() {
            versions.clear();
        }

        /**
         * Returns a fresh object with the current offsets for the current recording time, a stored
         * layout for an older one, or null for an unknown time.
         */
        public FileVersionInfo getVersion(long timestamp) {
            if (timestamp == recordingTime) {
                return new FileVersionInfo(firstMethod, firstStatement, firstConditional);
            } else {
                return (FileVersionInfo) versions.get(new Long(timestamp));
            }
        }

        public String toString() {
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("FileInfo[name=");
            stringbuffer.append(path).append(";");
            stringbuffer.append("loc=").append(loc).append(";");
            stringbuffer.append("ncloc=").append(ncloc).append(";");
            stringbuffer.append("classes=").append(classCount).append("]");
            return stringbuffer.toString();
        }

        public void write(PrintWriter writer)
                throws IOException {
            writer.println(relativePath);
            writer.println(path);

            if (context == null) {
                writer.println(timestamp);
            } else {
                writer.println(timestamp + "|" + context);
            }

            writer.println(length + "|" + checksum);


            String versionText;
            FileVersionInfo version;
            // The update clause prints each entry after the body has built its text, giving
            // "time:method:statement:conditional|" per stored version, the format read parses.
            for (Iterator iterator = versions.keySet().iterator(); iterator.hasNext(); writer.print(versionText + ":" + version.firstConditional + "|")) {
                Long time = (Long) iterator.next();
                version = (FileVersionInfo) versions.get(time);
                versionText = time.longValue() + ":" + version.firstMethod + ":" + version.firstStatement;
            }

            writer.println();
            writer.println(id);
            writer.println(loc);
            writer.println(ncloc);
            // Written in the "C=…:M=…|…:S=…|…:B=…|…" form that read splits on letters and
            // separators.
            writer.print("C=" + classCount);
            writer.print(":M=" + firstMethod + "|" + methodCount);
            writer.print(":S=" + firstStatement + "|" + statementCount);
            writer.println(":B=" + firstConditional + "|" + conditionalCount);
            for (Iterator classIterator = classes.iterator(); classIterator.hasNext(); ((InMemoryClassInfo) classIterator.next()).write(writer))
                ;
        }

        /**
         * A missing file is never up to date. Otherwise the cached checksum of the file on disk
         * must equal the stored one, and an I/O error counts as out of date.
         */
        public boolean isUpToDate() {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            try {
                return checksumOf(file) == checksum;
            } catch (IOException exc) {
                return false;
            }
        }


        /**
         * firstMethod is the slot of the first method added. loadRecording reads firstMethod + j
         * for j below methodCount, so a file's later methods are expected at consecutive slots.
         */
        public void addMethod(int classIndex, int id, BitSet bits, int start, int index) {
            InMemoryClassInfo classInfo = (InMemoryClassInfo) getClass(classIndex);
            classInfo.addMethod(id, bits, start, index);
            methodCount++;
            if (firstMethod < 0) {
                firstMethod = index;
            }
        }

        public void addConditional(int classIndex, int id, BitSet bits, int start, int end, boolean inverted, int index) {
            InMemoryClassInfo classInfo = (InMemoryClassInfo) getClass(classIndex);
            classInfo.addConditional(id, bits, start, end, inverted, index);
            conditionalCount++;
            if (firstConditional < 0) {
                firstConditional = index;
            }
        }

        public void addStatement(int classIndex, int id, BitSet bits, int start, int end, int index) {
            InMemoryClassInfo classInfo = (InMemoryClassInfo) getClass(classIndex);
            classInfo.addStatement(id, bits, start, end, index);
            statementCount++;
            if (firstStatement < 0) {
                firstStatement = index;
            }
        }

        static List getClasses(InMemoryFileInfo fileInfo)
        {
            return fileInfo.classes;
        }

        static long getChecksumOf(InMemoryFileInfo fileInfo)
        {
            return fileInfo.checksum;
        }

        static long getTimestampOf(InMemoryFileInfo fileInfo)
        {
            return fileInfo.timestamp;
        }

        static void reset(InMemoryFileInfo fileInfo)
        {
            fileInfo.reset();
        }

        private String path;
        private String relativePath;
        private String primaryClass;
        private long timestamp;
        private long length;
        private long checksum;
        private int id;
        private int classCount;
        private int loc;
        private int ncloc;
        private String context;
        public int firstMethod;
        public int firstStatement;
        public int firstConditional;
        public int methodCount;
        public int statementCount;
        public int conditionalCount;
        private List classes;
        private long recordingTime;
        private final Map versions;

        public static final long NO_RECORDING_TIME = -1L;

    }

    /**
     * A method's hit count lives in hits[index], so swapping the array reference is enough to move
     * the count to new storage.
     */
    class MethodEntry {
        public int id;
        public BitSet bits;
        public int start;
        public int index;


        public MethodEntry(int[] hits, int id, BitSet bits, int start, int index) {

            this.hits = hits;
            this.id = id;
            this.bits = bits;
            this.start = start;
            this.index = index;
        }

        public void write(PrintWriter writer)
                throws IOException {
            // Prints the toString form "[id:bits:start:index]", which readClassInfo parses.
            writer.print(this);
        }

        public int getHitCount() {
            return hits[index];
        }

        public void addHits(int count) {
            hits[index] += count;
        }

        public String toString() {
            return "[" + id + ":" +
                    BitSetUtils.asString(bits) + ":" +
                    start + ":" +
                    index + "]";
        }

        public int[] hits;

    }

    /**
     * Keeps true and false counts in two arrays at the same index; getHitCount is their sum.
     */
    class Conditional {

        public Conditional(int[] trueHits, int[] falseHits, int id, BitSet bits, int start, int end, boolean inverted, int index) {

            this.trueHits = trueHits;
            this.falseHits = falseHits;
            this.id = id;
            this.bits = bits;
            this.start = start;
            this.end = end;
            this.inverted = inverted;
            this.index = index;
        }

        public int getHitCount() {
            return getTrueHits() + getFalseHits();
        }

        public int getTrueHits() {
            return trueHits[index];
        }

        public int getFalseHits() {
            return falseHits[index];
        }

        public void write(PrintWriter writer)
                throws IOException {
            // Six fields in brackets; readClassInfo reads them back in this order.
            writer.print("[" + id + ":" +
                    BitSetUtils.asString(bits) + ":" +
                    start + ":" +
                    end + ":" +
                    inverted + ":" + index + "]");
        }

        public void addTrueHits(int count) {
            trueHits[index] += count;
        }

        public void addFalseHits(int count) {
            falseHits[index] += count;
        }

        /**
         * Static setter that returns the array it assigned.
         */
        static int[] setTrueHits(Conditional conditional, int[] hits) {
            return conditional.trueHits = hits;
        }

        static int[] setFalseHits(Conditional conditional, int[] hits) {
            return conditional.falseHits = hits;
        }

        public int id;
        public BitSet bits;
        public int start;
        public int end;
        public boolean inverted;
        public int index;
        private int trueHits[];
        private int falseHits[];

    }

    /**
     * Like MethodEntry but with an end position; toString gives the "[id:bits:start:end:index]"
     * form written to the database.
     */
    class Statement {

        public Statement(int[] hits, int id, BitSet bits, int start, int end, int index) {

            this.hits = hits;
            this.id = id;
            this.bits = bits;
            this.start = start;
            this.end = end;
            this.index = index;
        }

        public int getHitCount() {
            return hits[index];
        }

        public void write(PrintWriter writer)
                throws IOException {
            writer.print(this);
        }

        public void addHits(int count) {
            hits[index] += count;
        }

        public String toString() {
            return "[" + id + ":" +
                    BitSetUtils.asString(bits) + ":" +
                    start + ":" +
                    end + ":" +
                    index + "]";
        }

        static int[] setHits(Statement statement, int[] hits) {
            return statement.hits = hits;
        }

        public int id;
        public BitSet bits;
        public int start;
        public int end;
        public int index;
        private int hits[];

    }

    /**
     * Selects recording files for a database by name: the name must start with the database file
     * name and carry a hex timestamp after its last underscore. onAccept runs for each name within
     * the time window, during the directory listing itself.
     */
    abstract class DataFileFilter implements FilenameFilter {

        public DataFileFilter(String prefix, long minTime, long maxTime) {

            this.prefix = prefix;
            this.minTime = minTime;
            this.maxTime = maxTime;
        }

        public abstract void onAccept(File dir, String name, long timestamp);

        public boolean accept(File dir, String name) {
            // The database file itself shares the prefix and is excluded by the equals test.
            boolean accepted = name.startsWith(prefix) && !name.equals(prefix);
            if (accepted) {
                try {
                    int underscore = name.lastIndexOf("_");
                    // The last underscore must sit at or after the end of the prefix and must not
                    // end the name. Example: with prefix "cov.db", "cov.db_" is rejected for its
                    // empty suffix.
                    if (underscore < prefix.length() || underscore == name.length() - 1)
                    {
                        return false;
                    }
                    if (name.endsWith(".1"))
                    {
                        return false;
                    }
                    // the recording's timestamp is the hex suffix after the last '_'
                    long timestamp = Long.parseLong(name.substring(underscore + 1), 16);
                    accepted = timestamp >= minTime && timestamp <= maxTime;
                    if (!accepted) {
                        CoverageDatabase.getLog().debug("ignoring out of date coverage recording file: " + name + ", timestamp " + (maxTime < Long.MAX_VALUE ? "not in range " + minTime + "-" + maxTime : "< " + minTime));
                    } else {
                        onAccept(dir, name, timestamp);
                    }
                }
                catch (NumberFormatException exc) {
                    return false;
                }
            }
            return accepted;
        }

        private String prefix;
        private long minTime;
        private long maxTime;

    }
}
