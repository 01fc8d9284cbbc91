// Stand-in for Huawei's EMUI framework class android.common.HwFrameworkFactory (absent from AOSP):
// hands out the process's API cache manager.
package android.common;

public class HwFrameworkFactory {
    private static final IHwApiCacheManagerEx CACHE_MANAGER = new IHwApiCacheManagerEx() {
        private boolean cacheEnabled = true;

        @Override
        public void disableCache() {
            cacheEnabled = false;
        }
    };

    public static IHwApiCacheManagerEx getHwApiCacheManagerEx() {
        return CACHE_MANAGER;
    }
}
