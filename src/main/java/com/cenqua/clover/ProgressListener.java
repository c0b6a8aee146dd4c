package com.cenqua.clover;

/**
 * Told how far a long task, such as loading a database and its recordings, has got.
 */
public interface ProgressListener {

    /**
     * Ignores all progress.
     */
    ProgressListener NULL_LISTENER = (description, progress) -> { };

    /**
     * progress runs from 0 to 1.
     */
    void handleProgress(String description, float progress);
}
