// Stand-in for the engine plugin's resource class (outside program); PluginBootstrap logs its fields.
package meta.core;

public final class R {
    public static final int version = 1;

    public static final class string {
        public static final int app_name = 0x7f100001;
    }
}
