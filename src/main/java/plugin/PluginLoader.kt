/*
 * Loads a plugin APK into the process under a file lock, choosing between the installed copy, a
 * downloaded hotfix archive and the archive bundled in assets. load() is the entry point. In the H
 * process it weighs timestamps and free disk space, and when the installed copy is older or
 * unusable it calls preLoad. preLoad copies the chosen archive, extracts native libraries through
 * unzipAbiLibs, checks the files and loads dex. Other processes only load the installed copy.
 * After a successful load, verifyFiles and createResources build the Resources held in res, which
 * PluginContext exposes, and load always reports its outcome in a HOTFIX_RESULT event.
 */
package plugin

import kernelevent.EventType as EventReporter
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.StatFs
import com.meta.bridge.PluginArchiveInfoContentProvider
import com.meta.p4n.tags.enums.initialize.ProcessType
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.random.Random
import org.json.JSONObject

/**
 * getHotfixKey turns the handler into the string reported as hotfix_key; load calls it in its
 * finally block.
 */
class PluginLoader(getHotfixKey: (PluginStore) -> String) {
    val moduleName = "a00.x4i.p2h.api"
    val hotfixKeyProvider: (PluginStore) -> String = getHotfixKey
    /**
     * Each lazy property is built on first access by a supplier given this loader, so nothing is
     * created until a method first touches it.
     */
    val hotfixDir by lazy(RootFileSupplier(this))

    /**
     * Threshold in bytes compared in load with the free space of the data directory; below it the
     * disk counts as low.
     */
    val minDiskSpace by lazy(MinFreeSpaceConfig)
    val handlerHolder by lazy(TrackerFactory(this))

    val lockFile by lazy(LockFileSupplier(this))
    val infoHolder by lazy(PluginInfoFactory(this))
    val assetHolder by lazy(ApiClientProvider(this))

    val cacheLock by lazy(SecondaryFactory(this))

    companion object {
        val log = getLogger("sub-loader")
    }

    val handler get() = handlerHolder

    val infoStore get() = infoHolder

    val pluginFile: File get() = handler.pluginFile

    val assetPlugin get() = assetHolder

    /**
     * Set only by createResources; reading it earlier, including through PluginContext, throws
     * because it is lateinit.
     */
    lateinit var res: Resources

    // 校验失败时上报，并重新解压 so，返回是否校验失败
    fun checkAndRepairLibs(): Boolean {
        // A file check that does not throw means nothing needs repair, so the method returns false
        // without reporting.
        runCatching { handler.verifyFiles(false) }.exceptionOrNull() ?: return false
        val e5 = EventReporter.create(EventReporter.CHECK_FILES_FAILED)
        // An unreadable version becomes an empty string so the event is still sent.
        val loadKernelVersion = runCatching { handler.pluginFile.readLibVersion() }.getOrDefault("")
        e5.putParam(loadKernelVersion, "load_kernel_version")
        e5.putParam(assetPlugin.version, "assets_kernel_version")
        EventReporter.report(e5)
        // A failed re-extraction is reported rather than thrown, so the result is true whenever
        // the check failed, whether or not the repair worked.
        runCatching { unzipAbiLibs() }.onFailure { ex ->
            val e6 = EventReporter.create(EventReporter.RELOAD_LIBS_FAILED)
            e6.putParam(ex.message ?: "", "err_msg")
            val kernelVersion = runCatching { handler.pluginFile.readLibVersion() }.getOrDefault("")
            e6.putParam(kernelVersion, "load_kernel_version")
            e6.putParam(assetPlugin.version, "assets_kernel_version")
            EventReporter.report(e6)
        }
        return true
    }

    /**
     * Runs the whole load inside lockFile.withFileLock. Any exception leaves the lock block and
     * propagates to the caller, but the finally block still logs, schedules cleanup in H and
     * reports the result.
     */
    fun load() {
        val e1 = EventReporter.create(EventReporter.LOAD_START)
        e1.putParam(moduleName, "module")
        EventReporter.report(e1)
        val timeStart = System.currentTimeMillis()
        var result = LoadState()
        try {
            lockFile.withFileLock {
                //只有h进程需要进行安装等操作
                if (AppInfo.processType == ProcessType.H) {
                    val dataDir = AppDirs.dataDirectory.value
                    var stat: StatFs? = null
                    try {
                        if (!dataDir.isNullOrEmpty()) {
                            stat = StatFs(dataDir)
                        }
                    } catch (ignored: Exception) {
                    }
                    // Free space is available blocks times block size, e.g. 1,000 blocks of 4,096
                    // bytes gives 4,096,000; -1 marks an unknown size, which never counts as low
                    // space.
                    val availableBytes = if (stat == null) -1L else stat.availableBlocksLong * stat.blockSizeLong
                    val isDiskSpaceInsufficient = availableBytes != -1L && availableBytes < minDiskSpace

                    // The low-space flag is passed negated, so loadCurrent gets false when space
                    // is short.
                    val isLocalPluginValid = handler.loadCurrent(!isDiskSpaceInsufficient)
                    val seq = Random.nextLong()
                    if (isDiskSpaceInsufficient) {
                        // Counted as changed when the stored host APK record cannot be restored or
                        // fails verification; the value only feeds the low-space event.
                        val isHostChangd = runCatching {
                            PluginStore(hotfixDir).apply { restore() }.hostApk!!.verify()
                        }.isFailure
                        val e2 = EventReporter.create(EventReporter.LOW_DISK_SPACE)
                        e2.putParam(moduleName, "module")
                        e2.putParam(availableBytes, "free_disk_space")
                        e2.putParam(isLocalPluginValid, "is_local_plugin_available")
                        e2.putParam(isHostChangd, "is_host_apk_changed")
                        e2.putParam(seq, "seq")
                        EventReporter.report(e2)
                    }
                    val currPluginInfo = handler.timestamp
                    val hotfixHandler = runCatching {
                        // The hotfix timestamp comes from JSON in the hotfix archive's zip
                        // comment; a missing file or bad comment gives 0, so any installed
                        // timestamp is at least as new.
                        JSONObject(infoStore.file.readZipComment()).getLong("timestamp")
                    }.getOrDefault(0L)
                    log.info("loadWhenHost isLocalPluginValid:$isLocalPluginValid, currPluginInfo:$currPluginInfo, hotfixHandler:$hotfixHandler isDiskSpaceInsufficient:$isDiskSpaceInsufficient, ")
                    // The installed plugin is reused only if it loaded, its dex loads without
                    // throwing, and it is not older than the hotfix or disk space is low. E.g.
                    // installed 100 with hotfix 120 goes to preLoad unless space is short.
                    if (isLocalPluginValid && (currPluginInfo >= hotfixHandler || isDiskSpaceInsufficient) && runCatching {
                            handler.loadDex()
                        }.getOrDefault(false)) {
                        verifyFiles()
                        createResources()
                        log.info("pre check load")
                    } else {
                        preLoad(seq, false)
                        verifyFiles()
                        createResources()
                        // saveState is tried twice before the load fails.
                        if (!handler.saveState() && !handler.saveState()) {
                            throw Exception("save info failed")
                        }
                        log.info("first load")
                        result.first = true
                        if (isDiskSpaceInsufficient) {
                            val e2 = EventReporter.create(EventReporter.FIRST_LOAD)
                            e2.putParam(moduleName, "module")
                            e2.putParam(availableBytes, "free_disk_space")
                            e2.putParam(seq, "seq")
                            EventReporter.report(e2)
                        }
                    }
                    result.succeeded = true
                } else {
                    // Processes other than H never install; they must find a valid installed
                    // plugin and load its dex, or the load fails.
                    val loaded = try {
                        if (!handler.loadCurrent(false)) {
                            throw Exception("load failed: " + handler.currentInfoFile)
                        }
                        if (!handler.loadDex()) {
                            throw Exception("load dex failed: " + handler.pluginApk)
                        }
                        true
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                        false
                    }
                    if (loaded) {
                        verifyFiles()
                        createResources()
                        log.info("pre check load")
                        result.succeeded = true
                    } else {
                        result.succeeded = false
                    }
                }
                // A failed load throws out of the lock block, so finally reports succeeded =
                // false.
                if (!result.succeeded) {
                    throw Exception("only host can writeFile")
                }
                if (AppInfo.processType != ProcessType.H) {
                    // After a successful load, non-H processes create this file on the executor
                    // without blocking the caller.
                    val noBackupLockFile = handler.getInfoFile("a4e.l2k")
                    executor.execute {
                        if (!noBackupLockFile.exists()) {
                            noBackupLockFile.createNewFile()
                        }
                    }
                }
            }

        } finally {
            val totalMs = System.currentTimeMillis() - timeStart
            log.elapsed(timeStart, "load $moduleName ${if (result.succeeded) "succeeded" else "failed"}")
            //注册回收
            runForProcess(ProcessType.H) {
                runLater(10L, TimeUnit.SECONDS) { handler.cleanup() }
                infoStore.flush()
            }
            //汇报加载结果
            val odexAbi = runCatching {
                hotfixKeyProvider(handler)
            }.getOrDefault("exception")

            val e3 = EventReporter.create(EventReporter.HOTFIX_RESULT)
            e3.putParam(moduleName, "module")
            e3.putParam(odexAbi, "hotfix_key")
            e3.putParam(result.succeeded, "succeeded")
            e3.putParam(result.first, "first")
            e3.putParam(totalMs, "time_cost_ms")
            EventReporter.report(e3)
        }
    }

    /**
     * Obtains the plugin's PackageInfo, points its application info at the plugin file, and asks
     * the PackageManager for matching Resources.
     */
    fun createResources() {
        val pm = AppInfo.context.packageManager
        val t1 = System.currentTimeMillis()
        val context = AppInfo.context
        val canonicalPath = pluginFile.canonicalPath
        app.net.Logger.tree.debug("getPluginArchiveInfo ${AppInfo.processType}")
        val pluginPackage: PackageInfo
        if (AppInfo.processType == ProcessType.H) {
            // h进程直接解析插件包，并按路径缓存
            val cached = PluginArchiveInfoContentProvider.packageInfo
            // H caches the parsed PackageInfo in static fields of PluginArchiveInfoContentProvider
            // keyed by canonical path, reparsing only when the path changes or nothing is cached.
            if (canonicalPath != PluginArchiveInfoContentProvider.pluginPackageName || cached == null) {
                pluginPackage = PluginArchiveInfoContentProvider.ArchiveInfoUtils.getPackageArchiveInfo2(context, canonicalPath)
                PluginArchiveInfoContentProvider.packageInfo = pluginPackage
                PluginArchiveInfoContentProvider.pluginPackageName = canonicalPath
            } else {
                pluginPackage = cached
            }
        } else {
            // 其他进程先向 h 进程查询，失败时自行解析
            pluginPackage = runCatching {
                context.contentResolver.call(
                    PluginArchiveInfoContentProvider.ArchiveInfoUtils.getArchiveInfoUri(context),
                    "METHOD_NAME_GET_PLUGIN_PACKAGE_INFO", canonicalPath, null
                )?.getParcelable<PackageInfo>("KEY_PLUGIN_PACKAGE_INFO")
            }.getOrNull() ?: PluginArchiveInfoContentProvider.ArchiveInfoUtils.getPackageArchiveInfo2(context, canonicalPath)
        }
        log.info("cost time: ${System.currentTimeMillis() - t1} ${AppInfo.processType}")
        // Resources then load from the plugin file itself, with the host's data directory and no
        // native library directory.
        pluginPackage.applicationInfo!!.dataDir = AppInfo.context.applicationInfo.dataDir
        pluginPackage.applicationInfo!!.nativeLibraryDir = null
        pluginPackage.applicationInfo!!.sourceDir = pluginFile.canonicalPath
        pluginPackage.applicationInfo!!.publicSourceDir = pluginFile.canonicalPath
        res = pm.getResourcesForApplication(pluginPackage.applicationInfo!!)
        val locales = res.assets.locales.toList()
        log.info("create resources for $moduleName: $locales")
        // Each plugin activity name is mapped to these resources in AppInfo.activityResources; a
        // failed put is ignored.
        pluginPackage.activities?.forEach {
            runCatching { AppInfo.activityResources[it.name] = res }
        }
    }

    /**
     * Runs ZipEntryChecker over the plugin archive; the archive is closed once the checker's
     * constructor returns, and any exception from it propagates.
     */
    fun verifyFiles() {
        ZipFile(pluginFile).use { zipFile ->
            ZipEntryChecker(this, zipFile)
        }
    }

    /**
     * Installs the newest usable archive as p4n.apk and loads it. On a failed describe, extraction
     * or file check it calls itself with forceLoadFromAsset set; a failure in that second pass is
     * thrown, so the recursion is at most one level deep.
     */
    fun preLoad(seq: Long, forceLoadFromAsset: Boolean) {
        val hotfixInfo = infoStore.readJson()
        val hotfixSha1 = HotfixInfoStore.readField("hash") { key: String -> hotfixInfo.getString(key) }
        val realHotfixSha1 = runCatching { infoStore.file.sampledSha1() }.getOrDefault("unknown")
        // The hotfix file is used only if its sampled SHA-1 matches the stored hash; otherwise
        // hotfixFile and its timestamp are null.
        val hotfixFile: File? = if (hotfixSha1 == realHotfixSha1) infoStore.file else null
        val hotfixPluginTimestamp =
            hotfixFile?.let { runCatching { JSONObject(it.readZipComment()).getLong("timestamp") }.getOrDefault(0L) }

        val abiInfo = infoStore.readJson()
        val abiReader = { key: String -> abiInfo.getString(key) }
        val hotfixAbi = runCatching { abiReader("abi") }.getOrDefault("unknown")
        log.info("hotfix abi", hotfixAbi)
        log.info("current abi", AppInfo.abi)
        // "all" or the device ABI are supported; a missing abi ("unknown") is accepted only on
        // armeabi-v7a devices. E.g. a hotfix marked arm64-v8a is rejected on an armeabi-v7a
        // device.
        val hotfixAbiSupport =
            when (hotfixAbi) {
                "all" -> true
                AppInfo.abi -> true
                "unknown" -> AppInfo.abi == "armeabi-v7a"
                else -> false
            }
        log.info("preLoadNew pluginInAsset:${assetPlugin.timeStamp}, hotfixPluginTimestamp:${hotfixPluginTimestamp}, hotfixAbiSupport:$hotfixAbiSupport")
        // The hotfix wins only if it is a non-empty file, at least as new as the asset plugin, and
        // ABI-compatible; equal timestamps prefer the hotfix.
        val fromHotfix = !forceLoadFromAsset &&
                hotfixPluginTimestamp != null && hotfixFile != null &&
                hotfixFile.exists() && hotfixFile.isFile && hotfixFile.length() > 0 &&
                assetPlugin.timeStamp <= hotfixPluginTimestamp &&
                hotfixAbiSupport
        val latestPluginTs: Long
        val latestPlugin: File
        if (fromHotfix) {
            latestPluginTs = hotfixPluginTimestamp!!
            latestPlugin = hotfixFile!!
            log.info("preLoadNew use hotfix plugin file $latestPluginTs $latestPlugin")
        } else {
            // Extraction from assets is attempted twice before failing.
            if (!assetPlugin.extractFromAssets(AppInfo.context)
                && !assetPlugin.extractFromAssets(AppInfo.context)
            ) {
                throw Exception("save file failed: $assetPlugin")
            }
            latestPluginTs = assetPlugin.timeStamp
            latestPlugin = assetPlugin.file
            log.info("preLoadNew use asset plugin file $assetPlugin")
        }
        // load later reads this timestamp as the installed one when comparing against the hotfix.
        handler.timestamp = latestPluginTs
        val latestPluginFile = handler.getInfoFile("p4n.apk")
        latestPluginFile.delete()
        // A failed copy is only logged here; the following steps run on whatever is at the target
        // path.
        val copyResult = runCatching {
            if (latestPlugin.isDirectory)
                copyDir(latestPlugin, latestPluginFile)
            else copyFile(latestPlugin, latestPluginFile)
        }.getOrDefault(false)
        log.info("copy", copyResult)
        try {
            handler.describeFile(latestPluginFile)
        } catch (ex: Throwable) {
            if (forceLoadFromAsset) throw ex
            preLoad(seq, true)  // 立即再次尝试
            return
        }
        try {
            unzipAbiLibs()
        } catch (ex: Exception) {
            if (forceLoadFromAsset) throw ex
            preLoad(seq, true)  // 立即再次尝试
            return
        }

        // The host APK is described outside any retry, so a failure here propagates directly.
        handler.describeFile(AppInfo.apkFile)

        // A failed check reports FALLBACK_TO_ASSET, with is_load_from_assets 0 for a hotfix and 1
        // for the asset archive.
        try {
            handler.verifyFiles(false)
        } catch (ex: Exception) {
            val e4 = EventReporter.create(EventReporter.FALLBACK_TO_ASSET)
            e4.putParam(moduleName, "module")
            e4.putParam(seq, "seq")
            val processName = AppInfo.processName
            e4.putParam(processName, "process_name")
            e4.putParam(if (fromHotfix) 0 else 1, "is_load_from_assets")
            e4.putParam(if (forceLoadFromAsset) 1 else 0, "is_force_load_from_assets")
            val loadKernelVersion = runCatching { latestPlugin.readLibVersion() }.getOrDefault("")
            e4.putParam(loadKernelVersion, "load_kernel_version")
            e4.putParam(assetPlugin.version, "assets_kernel_version")
            e4.putParam(ex.message ?: "", "err_msg")
            EventReporter.report(e4)
            if (forceLoadFromAsset) throw Exception("checkAllFiles failed even force load from asset")
            preLoad(seq, true)
            return
        }

        // Unlike earlier steps, a dex failure here is thrown without an asset fallback.
        if (!handler.loadDex()) {
            throw Exception("load dex failed")
        }
    }

    @Throws(Exception::class)
    fun unzipAbiLibs() {
        // Only entries under lib/<abi>/ for the asset plugin's ABI are extracted, e.g.
        // lib/arm64-v8a/libx.so.
        val libPrefix = "lib/${assetPlugin.abi}/"
        log.info("abi", libPrefix)
        val file = handler.pluginFile
        handler.soFiles.clear()
        var fis: FileInputStream? = null
        try {
            // The first pass streams the archive. If it throws, the archive is extracted again
            // through ZipFile, and if that also fails the original streaming exception is
            // rethrown.
            try {
                fis = FileInputStream(file)
                val zis = ZipInputStream(BufferedInputStream(fis))
                var ze = zis.nextEntry
                while (ze != null) {
                    if (ze.name.startsWith(libPrefix)) {
                        val targetFile = resolveLibFile(ze.name, libPrefix)
                        zis.writeStream(targetFile, false)
                        handler.describeFile(targetFile)
                        log.info("unzip file succeed ", ze.name)
                    }
                    ze = zis.nextEntry
                }
                runCatching { zis.close() }
            } catch (ex: Exception) {
                log.info("retry unzip by zipFile")
                val zipFileUnzip = runCatching {
                    ZipFile(file).use {
                        val entries = it.entries()
                        while (entries.hasMoreElements()) {
                            val entry = entries.nextElement()
                            if (entry.name.startsWith(libPrefix)) {
                                val targetFile = resolveLibFile(entry.name, libPrefix)
                                it.getInputStream(entry).use { input ->
                                    input.writeStream(targetFile, false)
                                }
                                handler.describeFile(targetFile)
                                log.info("unzip file succeed ", entry.name)
                            }
                        }
                    }
                }
                if (zipFileUnzip.isFailure) {
                    throw ex
                }
            }
        } finally {
            // The stream is closed in every case; a close failure is ignored.
            runCatching { fis?.close() }
        }
    }

    /**
     * Maps an entry name to the file handler.getInfoFile gives for it and rejects names that
     * resolve outside the prefix directory, e.g. lib/x86/../../a.so fails the canonical-path
     * check.
     */
    private fun resolveLibFile(entryName: String, libPrefix: String): File {
        val baseDir = handler.getInfoFile(libPrefix).canonicalFile
        val targetFile = handler.getInfoFile(entryName)
        if (!targetFile.canonicalPath.startsWith(baseDir.path + File.separator)) {
            throw Exception("invalid zip entry: $entryName")
        }
        return targetFile
    }

    /**
     * Wraps the application context but serves the plugin's resources and assets from res.
     * getApplicationContext returns the wrapper itself, so lookups through the application context
     * still see plugin resources. res must be set by createResources first.
     */
    inner class PluginContext : ContextWrapper(AppInfo.context) {
        override fun getAssets(): AssetManager {
            return res.assets
        }

        override fun getResources(): Resources {
            return this@PluginLoader.res
        }

        override fun getApplicationContext(): Context {
            return this
        }
    }

    inner class Holder

    /**
     * Result flags set inside the lock and read in load's finally block; first is set only when
     * preLoad installed a new copy.
     */
    class LoadState {
        var succeeded = false
        var first = false
    }

}
