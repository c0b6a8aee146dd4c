/*
 * Wraps a RunInfo so that each class it hands out shows only the methods, statements and
 * conditionals whose context bits share no index with the filter. Files and classes pass through
 * unchanged in number and order. A FilteredClassInfo works out once, in its constructor, arrays of
 * the wrapped indexes it keeps, and each per-element getter maps its filtered index through them,
 * so bits and hits are still read from the wrapped data.
 */
package com.cenqua.clover;

import com.cenqua.clover.context.ContextSet;

import java.util.BitSet;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

/**
 * A view of a run that leaves out every method, statement and conditional whose context bits meet
 * a ContextSet. Index i of a filtered class is the i-th element of the wrapped class that is kept.
 */
public class FilteredRunInfo implements CoverageDataProvider.RunInfo {

    private final CoverageDataProvider.RunInfo runInfo;
    private final ContextSet filter;

    public FilteredRunInfo(CoverageDataProvider.RunInfo runInfo, ContextSet filter) {
        this.runInfo = runInfo;
        this.filter = filter;
    }

    public int getFileCount() {
        return runInfo.getFileCount();
    }

    public CoverageDataProvider.FileInfo getFileInfo(int i) {
        // Nothing is cached: each call builds a new wrapper, and each getClass call rescans every
        // element's bits.
        return new FilteredFileInfo(runInfo.getFileInfo(i));
    }

    private class FilteredFileInfo implements CoverageDataProvider.FileInfo {

        private final CoverageDataProvider.FileInfo fileInfo;

        FilteredFileInfo(CoverageDataProvider.FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        public String getPath() {
            return fileInfo.getPath();
        }

        public String getRelativePath() {
            return fileInfo.getRelativePath();
        }

        public boolean isUpToDate() {
            return fileInfo.isUpToDate();
        }

        public int getClassCount() {
            return fileInfo.getClassCount();
        }

        public CoverageDataProvider.ClassInfo getClass(int i) {
            return new FilteredClassInfo(fileInfo.getClass(i));
        }
    }

    private class FilteredClassInfo implements CoverageDataProvider.ClassInfo {

        private final CoverageDataProvider.ClassInfo classInfo;
        /**
         * methods[i] is the wrapped index of the i-th kept method, in ascending order; for element
         * bits {0}, {1}, {0,2}, {} and filter {0} it is [1, 3], so getMethodCount is 2 and
         * getMethodHits(1) reads wrapped method 3.
         */
        private final int[] methods;
        private final int[] statements;
        private final int[] conditionals;

        FilteredClassInfo(CoverageDataProvider.ClassInfo classInfo) {
            this.classInfo = classInfo;
            methods = kept(classInfo.getMethodCount(), classInfo::getMethodBits);
            statements = kept(classInfo.getStatementCount(), classInfo::getStatementBits);
            conditionals = kept(classInfo.getConditionalCount(), classInfo::getConditionalBits);
        }

        /**
         * The indexes, below count, of the elements whose bits don't meet the filter.
         */
        private int[] kept(int count, IntFunction<BitSet> bits) {
            // An empty BitSet intersects nothing, so elements without bits are always kept, and an
            // empty filter keeps every element.
            return IntStream.range(0, count).filter(i -> !filter.intersects(bits.apply(i))).toArray();
        }

        public String getClassName() {
            return classInfo.getClassName();
        }

        public int getMethodCount() {
            return methods.length;
        }

        public BitSet getMethodBits(int i) {
            // i must be below getMethodCount; a larger i fails on the methods array before the
            // wrapped class is reached.
            return classInfo.getMethodBits(methods[i]);
        }

        public int getMethodHits(int i) {
            return classInfo.getMethodHits(methods[i]);
        }

        public int getStatementCount() {
            return statements.length;
        }

        public BitSet getStatementBits(int i) {
            return classInfo.getStatementBits(statements[i]);
        }

        public int getStatementHits(int i) {
            return classInfo.getStatementHits(statements[i]);
        }

        public int getConditionalCount() {
            return conditionals.length;
        }

        public BitSet getConditionalBits(int i) {
            return classInfo.getConditionalBits(conditionals[i]);
        }

        public int getConditionalTrueHits(int i) {
            // A kept conditional's true and false hits are read through the same mapped index, so
            // the pair stays together.
            return classInfo.getConditionalTrueHits(conditionals[i]);
        }

        public int getConditionalFalseHits(int i) {
            return classInfo.getConditionalFalseHits(conditionals[i]);
        }
    }
}
