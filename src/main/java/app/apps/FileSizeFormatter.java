package app.apps;

import java.util.Locale;

public class FileSizeFormatter {

    /**
     * A size for people to read: with si, steps of 1000 (kB, MB, ...), else of 1024 (KiB, MiB,
     * ...). Under one step it is in bytes, e.g. "999 B"; above, one decimal, e.g. "1.5 MB".
     */
    public static String format(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        double value = bytes;
        int exp = 0;
        while (value >= unit) {
            value /= unit;
            exp++;
        }
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", value, prefix);
    }
}
