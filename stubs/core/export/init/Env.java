// Stand-in for the engine plugin's environment class (outside program): the plugin's init file
// (assets/api/i8e in src/main/assets/p4n.apk) names init(), which the app runs in the main process.
package core.export.init;

import com.meta.p4n.tags.Environment;
import com.meta.p4n.tags.Initialize;
import com.meta.p4n.tags.enums.initialize.ProcessType;
import java.io.File;

public class Env {
    @Environment(tag = "MY_SO")
    public static File[] MY_SO = new File[0];

    public static int initCount = 0;

    @Initialize(process = ProcessType.H)
    static void init() {
        initCount++;
    }
}
