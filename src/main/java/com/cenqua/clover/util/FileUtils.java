package com.cenqua.clover.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * A CRC32 of the file's bytes: from 0 to 2^32 - 1, so never -1.
     */
    public static long checksum(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return crc.getValue();
    }
}
