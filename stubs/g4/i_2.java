// Stand-in for the crash library's utilities (a modified xCrash Util): process name and logcat
// lines of this process.
package g4;

import android.app.ActivityManager;
import android.content.Context;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public final class i_2 {
    /** The name of the process with this pid, or null when the system does not list it. */
    public static String f(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = manager == null ? null : manager.getRunningAppProcesses();
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == pid) return info.processName;
            }
        }
        return null;
    }

    /** Appends the last lines of one logcat buffer for this pid at the given level and above. */
    public static void c(int pid, StringBuilder builder, String buffer, int lines, char level) {
        builder.append("--------- tail end of log ").append(buffer).append('\n');
        try {
            Process process = new ProcessBuilder("logcat", "-b", buffer, "-d", "-v", "threadtime",
                    "-t", String.valueOf(lines), "--pid", String.valueOf(pid), "*:" + level).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line).append('\n');
            }
        } catch (Exception e) {
            builder.append("(logcat unavailable: ").append(e).append(")\n");
        }
    }
}
