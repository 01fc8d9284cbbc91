// Stand-in for Huawei's EMUI framework interface android.common.IHwApiCacheManagerEx (absent from
// AOSP): the package-manager API cache, which can be turned off.
package android.common;

public interface IHwApiCacheManagerEx {
    void disableCache();
}
