// Stand-in for the crash library's tombstone file manager (a modified xCrash FileManager): keeps
// the log directory and trims it to the newest files.
package g4;

import java.io.File;
import java.util.Arrays;

public final class d_2 {
    public static final d_2 i = new d_2();

    private String logDir;
    private int maxFiles;

    public void e(String logDir, int javaLimit, int nativeLimit, int anrLimit, int placeholderCount, int placeholderSize) {
        this.logDir = logDir;
        this.maxFiles = javaLimit + nativeLimit + anrLimit;
        if (logDir != null) new File(logDir).mkdirs();
    }

    /** Deletes the oldest tombstones beyond the limit. */
    public void f() {
        File[] files = logDir == null ? null : new File(logDir).listFiles();
        if (files == null || files.length <= maxFiles) return;
        Arrays.sort(files, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        for (int n = 0; n < files.length - maxFiles; n++) files[n].delete();
    }
}
