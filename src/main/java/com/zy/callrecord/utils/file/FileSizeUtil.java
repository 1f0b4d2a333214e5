/*
 * Formats a byte count with two decimals in a chosen unit.
 */
package com.zy.callrecord.utils.file;

import java.util.Locale;

/**
 * File sizes as text.
 */
public class FileSizeUtil {

    /**
     * size bytes in the unit sizeType names: 1 B, 2 KB, 3 MB, 4 GB; e.g. (1536000, 3) gives "1.46MB".
     */
    public static String getFormetFileSizeDescription(long size, int sizeType) {
        String[] units = {"B", "KB", "MB", "GB"};
        // sizeType is clamped to 1..4, so 0 or below gives bytes and 5 or more gives GB. For MB
        // the index is 2: 1536000 / 1024² = 1.46.
        int index = Math.max(1, Math.min(sizeType, 4)) - 1;
        // Locale.US keeps a dot as the decimal separator whatever the phone's language is.
        return String.format(Locale.US, "%.2f", size / Math.pow(1024, index)) + units[index];
    }
}
