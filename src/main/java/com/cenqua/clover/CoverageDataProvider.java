package com.cenqua.clover;

import com.cenqua.clover.context.ContextSet;

import java.util.BitSet;

/**
 * Read access to coverage data: the files of a run, their classes, and for each method, statement
 * and conditional its context bits and its hits.
 */
public interface CoverageDataProvider {

    RunInfo getRunInfo();

    /**
     * The run without the elements whose context bits meet contexts.
     */
    RunInfo getRunInfo(ContextSet contexts);

    interface RunInfo {

        int getFileCount();

        FileInfo getFileInfo(int i);
    }

    interface FileInfo {

        String getPath();

        String getRelativePath();

        boolean isUpToDate();

        int getClassCount();

        ClassInfo getClass(int i);
    }

    interface ClassInfo {

        String getClassName();

        int getMethodCount();

        BitSet getMethodBits(int i);

        int getMethodHits(int i);

        int getStatementCount();

        BitSet getStatementBits(int i);

        int getStatementHits(int i);

        int getConditionalCount();

        BitSet getConditionalBits(int i);

        int getConditionalTrueHits(int i);

        int getConditionalFalseHits(int i);
    }
}
