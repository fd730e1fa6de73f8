/*
 * Reads a whole file into a String, optionally cutting it to a byte limit and marking the cut with
 * a suffix.
 */
package com.teltario.stylus.dataservice.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

    /**
     * Read a text file. When max > 0, keep only its first max bytes and append
     * the ellipsis (if not null) when some were cut; when max <= 0, read it whole.
     */
    public static String readTextFile(File file, int max, String ellipsis) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());

        // The limit counts bytes: a 9-byte file with max 5 and ellipsis "..." gives its first 5
        // bytes decoded plus "...", while a file of exactly max bytes comes back whole, with no
        // suffix.
        if (max > 0 && data.length > max) {
            String text = new String(data, 0, max);
            return (ellipsis != null) ? text + ellipsis : text;
        }
        return new String(data);
    }
}
