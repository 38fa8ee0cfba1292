/*
 * Formats a byte count in 1024-byte steps: below 1024 as plain bytes, otherwise with one decimal
 * from KB up to TB, using Locale.ROOT.
 */
package app.util;

import java.util.Locale;

public final class ByteFormat {
    private static final String[] units = {"KB", "MB", "GB", "TB"};

    /**
     * A size as "512 B", "1.5 KB", "2.0 MB", ...
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes / 1024.0;
        int unit = 0;
        // For 1536 bytes size is 1.5, so the loop is skipped and the result is "1.5 KB"; the unit
        // cap keeps anything past TB in TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
    }
}
