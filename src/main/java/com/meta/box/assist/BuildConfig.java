package com.meta.box.assist;

public final class BuildConfig {
    public static final String ANALYTICS_MONITOR = "https://rt-push.analytics.example/log/monitor/";
    public static final String APPLICATION_ID = "com.meta.box.assist64";
    public static final String BASE_URL = "https://api.service.example/";
    public static final String BUILD_ABI = "armeabi-v7a";
    public static final String BUILD_TIME = "2024_09_24_19_01";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String ENV_TYPE = "Online";
    public static final String FLAVOR = "app";
    public static final int VERSION_CODE = 2640001;
    public static final String VERSION_NAME = "2.64.0.1";
    public static final boolean CRASH_SHOW = false;
    public static final int ASSIT_APK_VERSION_CODE = 3590005;
    public static final boolean LOG_DEBUG = false;
    public static final String PANDORA_ENV_TYPE = "Online";
    public static final String ACTION_GAME_PAY_SUCCESS = "core.meta.metaapp.GAME_PAY";
    public static final String ACTION_GAME_PAY_FAIL = "core.meta.metaapp.GAME_PAY.FAIL";
    public static final String AD_ACTION_INTERSTITIAL = "com.meta.box.assist64.interstitial.ad";
    public static final String AD_ACTION_ADS_REPLACE = "com.meta.box.assist64.ads.STARTER";
    public static final String AD_ACTION_ADS_EMPTY = "com.meta.box.assist64.ads.EMPTY";
    public static final String AD_ACTION_MPG_WRAPPER = "com.meta.mpg.cm.wrapper";
    public static final String AD_ACTION_MPG_WRAPPER_NEW = "com.meta.box.assist64.mpg.cm.wrapper";
    public static final boolean IS_BUILD_64 = false;
    public static final String ASSIT_APK_VERSION_NAME = "3.59.0.5";
    public static final boolean IS_AUTO_TEST = false;
    public static final String REAL_APK_VERSION_NAME = "2.64.0.1";
    public static final int REAL_APK_VERSION_CODE = 2640001;
    public static final boolean IS_DOWNLOAD_FULL_LIB = false;
    public static final String HOST_APPLICATION_ID = "com.meta.box";
    public static final String HOST_APP_ID = "com.meta.box";
    public static final int META_VERSION_CODE = 3590005;
    public static final String META_VERSION_NAME = "3.59.0.5";
    public static final String PANDORA_APP_KEY = "YOUR_PANDORA_APP_KEY";

    public BuildConfig() {
    }
}
