// Stand-in (stubs/spacemonger1): sizes as text.
package spacemonger1.service;

public final class FormatService {

    public String formatSize(long bytes) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format("%.1f %s", size, units[unit]);
    }
}
