/*
 * A developer settings screen that can hold its environment list behind a password, shows recently
 * played games, and imports an APK picked from device storage. initView connects the view model's
 * flows and LiveData to the two lists and the password field, and loadData starts the environment
 * load in the view model's scope. The content launcher registered in onCreate sends its results to
 * SdcardApkResultCallback. LoadApkCoroutine runs loadSdcardApk, which copies, parses, renames and
 * records the APK, then either checks native libraries of an installed package or hands the file
 * to the downloader.
 */
package com.meta.box.assist.ui.developer

import adapter.DeveloperItemAdapter
import adapter.MyPlayedAdapter
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.observe
import androidx.lifecycle.viewModelScope
import app.download.GameDownloaderInteractor
import app.download2.AppDataPaths
import app.net.Logger
import app.ui.diff.BaseStatusBarFragment
import app.util2.ApkInfoLoader
import app.util2.ToastUtils
import com.meta.box.assist.R
import com.meta.box.assist.data.model.MetaAppInfoEntity
import com.meta.box.assist.data.model.MyGameInfoEntity
import com.meta.box.assist.databinding.FragmentDeveloperEnvBinding
import com.meta.box.assist.util.extension.ThrottleClickListener
import com.meta.box.assist.util.property.LifecycleViewBindingProperty
import com.meta.box.assist.util.property.ViewBindingSource
import developer.env.DeveloperEnvViewModel
import developer.env.loadDeveloperEnv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import devenv.ItemClickListener
import devenv.SdcardApkResultCallback
import brilaria.delegate.KernelHolder
import brilaria.delegate.checkSoAbi
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.GlobalContext
import java.io.File
import java.io.FileOutputStream

class DeveloperEnvFragment : BaseStatusBarFragment() {
    /**
     * The property gets a BindingInflater, which builds the binding from this fragment's layout
     * inflater.
     */
    private val binding by LifecycleViewBindingProperty<DeveloperEnvFragment, FragmentDeveloperEnvBinding>(
        BindingInflater(this)
    )
    val viewModel: DeveloperEnvViewModel by viewModel()

    private val envAdapter: DeveloperItemAdapter by lazy {
        DeveloperItemAdapter()
    }

    val myPlayedAdapter: MyPlayedAdapter by lazy {
        MyPlayedAdapter()
    }
    /**
     * Stays null until onCreate registers the launcher, so any read before that sees null.
     */
    var sdcardLauncher: ActivityResultLauncher<String>? = null
    override fun inflateBinding() = binding

    override fun initOnCreate() {

    }

    override fun initView() {
        inflateBinding().apply {
            titleBar.setTitle("32助手开发者选项")
            titleBar.setOnBackClickedListener {
                requireActivity().finish()
            }
            recyclerView.adapter = envAdapter
        }
        // Collected in the view lifecycle scope, so collection is cancelled when the fragment's
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.devEnvStateFlow.map { it.list }.collect { items ->
                // The same list instance may come back, so copy it before clearing
                val data = envAdapter.items
                // This is an identity check, not equality: a different list with equal contents
                // still takes this branch and replaces the adapter's items.
                if (items !== data) {
                    data.clear()
                    if (!items.isNullOrEmpty()) {
                        envAdapter.items.addAll(items)
                    }
                } else if (!items.isNullOrEmpty()) {
                    val copy = ArrayList(items)
                    envAdapter.items.clear()
                    envAdapter.items.addAll(copy)
                } else {
                    envAdapter.items.clear()
                }
                // Every emission rebinds the whole list, because no diff is computed.
                envAdapter.notifyDataSetChanged()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.devEnvFlow.collect { devEnv ->
                ToastUtils.showToast(requireContext(), "选择了当前环境：${devEnv.name}")
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed check shows its message; a passed one shows the list, hides the password
            // field and dismisses the keyboard.
            viewModel.verifiedFlow.map { it.pwd }.collect { (verified, failureCount, message) ->
                if (verified) {
                    ToastUtils.showToast(requireContext(), message)
                } else {
                    inflateBinding().recyclerView.isVisible = true
                    inflateBinding().etDevLock.isVisible = false
                    val view: View = inflateBinding().etDevLock
                    val inputMethodManager =
                        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hiding needs the field's window token, and 0 passes no extra hide flags.
                    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        // With the lock flag set, the password field drives verification; without it, the list
        // shows and the field stays hidden.
        if (viewModel.devEnvStateFlow.value.pwd.first) {
            // The lock flag is read once from the current state value, so a later change to it
            // neither adds nor removes this listener.
            inflateBinding().etDevLock.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        val password = s?.trim().toString()
                        // The text is trimmed, so "  abc " sends "abc", while a blank field sends
                        // nothing and passwordFlow keeps its previous value.
                        if (password.isNotEmpty()) {
                            viewModel.passwordFlow.value = password
                        }
                    }
                })
            }
            viewLifecycleOwner.lifecycleScope.launch {
                // Waits 300 ms before taking focus and asking for the keyboard. SHOW_IMPLICIT
                // makes this an implicit request, which the system may decline.
                delay(300)
                val view: View = inflateBinding().etDevLock
                view.requestFocus()
                val inputMethodManager =
                    view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            // Without the lock, the list shows at once and the password field never gets a text
            // listener.
            inflateBinding().recyclerView.isVisible = true
            inflateBinding().etDevLock.isVisible = false
        }
        envAdapter.itemClickListener = ItemClickListener(0, this)

        inflateBinding().rvRecentlyPlayed.adapter = myPlayedAdapter
        // Fixed size tells RecyclerView that adapter changes don't alter its own dimensions, so it
        // can skip a full relayout on updates.
        inflateBinding().rvRecentlyPlayed.setHasFixedSize(true)

        myPlayedAdapter.sdcardCallback = SdcardApkResultCallback(this@DeveloperEnvFragment)
        // A row counts as ready only if loadPercent is at least 1f and KernelHolder.isInstalled is
        // true for its package, with a null name checked as empty. For example, 0.99f shows the
        // "未完成安装" toast instead of running checkSoFile.
        myPlayedAdapter.itemClickListener = ThrottleClickListener(
            delayMillis = 600,
            callback = { _, _, position ->
                val entity = myPlayedAdapter.items[position]
                if (entity.loadPercent >= 1f && KernelHolder.isInstalled(entity.packageName.orEmpty())) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        checkSoFile(entity, this@DeveloperEnvFragment)
                    }
                } else {
                    ToastUtils.showToast(requireContext(), "未完成安装")
                }
            })

        // Each LiveData emission starts its own coroutine, and nothing cancels an earlier
        // syncPlayedGames call when a newer list arrives.
        viewModel.gameListLiveData.observe(viewLifecycleOwner) { list ->
            viewLifecycleOwner.lifecycleScope.launch {
                syncPlayedGames(this@DeveloperEnvFragment, list)
            }
        }
        // Passing progress as a payload lets notifyItemChanged rebind only part of that one row.
        viewModel.progressLiveData.observe(viewLifecycleOwner) { (position, progress) ->
            myPlayedAdapter.notifyItemChanged(position, progress)
        }
    }

    override fun loadData() {
        // Launched in viewModelScope rather than the view's scope, so the load belongs to the view
        // model and survives the fragment's view being destroyed.
        viewModel.viewModelScope.launch {
            loadDeveloperEnv(viewModel = viewModel)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Activity Result API needs registration before the fragment starts, so it happens
        // here. GetContent takes a MIME type string when launched and gives back the picked Uri,
        // or null.
        sdcardLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), SdcardApkResultCallback(this))
    }

    /**
     * Steps run in order: copy, parse, rename, record, then install or check. Each failure shows a
     * toast, deletes the copy where one exists, and returns early.
     */
    suspend fun loadSdcardApk(fileUri: Uri) {
        val inputStream = requireContext().contentResolver.openInputStream(fileUri)
        if (inputStream == null) {
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(requireContext(), "获取文件失败")
            }
            return
        }
        // Every import reuses this one temp path, so a leftover file is deleted before the new
        // content is written.
        val file = File(AppDataPaths.downloadDir, "local/temp1.apk")
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        if (file.exists()) {
            file.delete()
        }
        // use closes both streams even if copying throws, and such an exception propagates out of
        // this method.
        inputStream.use { input ->
            FileOutputStream(file).use { output ->
                input.copyTo(output)
            }
        }

        val context = requireContext()
        // An empty copy skips parsing and is handled like a parse failure.
        val apkInfo = if (file.exists() && file.length() > 0) {
            withContext(Dispatchers.IO) { ApkInfoLoader(context, file).load() }
        } else {
            null
        }
        if (apkInfo == null) {
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(requireContext(), "解析apk失败")
            }
            runCatching { file.deleteRecursively() }
            return
        }

        Logger.log("loadSdcardApk, apkInfo:${apkInfo}")
        // For example, appName "Demo" and versionName "1.2" give "Demo-1.2.apk" in the same
        // folder; a "/" in either becomes "_".
        val fileRenamed = File(file.parent, "${apkInfo.appName.replace('/', '_')}-${apkInfo.versionName.replace('/', '_')}.apk")
        file.renameTo(fileRenamed)
        // localPath is set to the renamed path before generateMetaAppInfo reads apkInfo.
        apkInfo.localPath = fileRenamed.absolutePath

        Logger.log("loadSdcardApk \n${fileRenamed}, \n${file}")
        val appInfoEntity = viewModel.generateMetaAppInfo(apkInfo)
        // A null entity from the view model stops the import before any install or check.
        if (appInfoEntity == null) {
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(requireContext(), "插入数据库失败")
            }
            runCatching { fileRenamed.deleteRecursively() }
            return
        }

        // For a package KernelHolder already reports as installed, nothing is downloaded. Its
        // native libraries are checked against "armeabi-v7a", the package is marked or a mismatch
        // is toasted, and the copied APK is removed.
        if (KernelHolder.isInstalled(appInfoEntity.packageName)) {
            val checkResult = withContext(Dispatchers.IO) {
                checkSoAbi(appInfoEntity.packageName, "armeabi-v7a")
            }
            if (checkResult) {
                KernelHolder.markSoChecked(appInfoEntity.packageName)
            } else {
                ToastUtils.showToast(requireContext(), "so文件不匹配")
            }
            runCatching { fileRenamed.deleteRecursively() }
            return
        }

        // The entity carries the renamed file's path into download. The file stays on disk until
        // the success or failure callback deletes it.
        appInfoEntity.diskApkPath = fileRenamed.absolutePath
        // The downloader is resolved from Koin's global container rather than injected.
        val downloader = GlobalContext.get().get<GameDownloaderInteractor>()
        // The callback is registered on the main thread, scoped to this fragment's lifecycle,
        // before download is called.
        withContext(Dispatchers.Main) {
            val callback = GameDownloaderInteractor.IdOrPkgDownloadCallback(appInfoEntity.id, appInfoEntity.packageName, object : GameDownloaderInteractor.EmptyDownloadCallback() {
                override fun onSucceed(infoEntity: MetaAppInfoEntity, apkFile: File, downloadMills: Int) {
                    ToastUtils.showToast(requireContext(), "安装成功: ${infoEntity.displayName}")
                    runCatching { fileRenamed.deleteRecursively() }
                }

                override fun onFailed(infoEntity: MetaAppInfoEntity, from: Int, ext: Long, errorType: String, errorMsg: String) {
                    ToastUtils.showToast(requireContext(), "安装失败: ${infoEntity.displayName} $ext, $errorType, $errorMsg")
                    runCatching { fileRenamed.deleteRecursively() }
                }
            })
            downloader.listenerBus.observe(this@DeveloperEnvFragment, callback)
        }
        downloader.download(appInfoEntity)
    }

    /**
     * Inflates with a null parent and attachToRoot false, then binds the returned root view.
     */
    private class BindingInflater(private val source: ViewBindingSource) : () -> FragmentDeveloperEnvBinding {
        override fun invoke(): FragmentDeveloperEnvBinding {
            val inflater = source.layoutInflater
            val root = inflater.inflate(R.layout.fragment_developer_env, null, false)
            return FragmentDeveloperEnvBinding.bind(root)
        }
    }

    /**
     * Invoking it launches deleteGame for the stored entity in the fragment's view lifecycle
     * scope.
     */
    class InstallLaunchAction(private val fragment: DeveloperEnvFragment, private val entity: MyGameInfoEntity) : () -> Unit {
        override fun invoke() {
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                deleteGame(entity, fragment)
            }
        }
    }

    /**
     * Ignores the scope it receives and only calls loadSdcardApk with the stored Uri, so it
     * suspends until the whole import returns.
     */
    class LoadApkCoroutine(private val fragment: DeveloperEnvFragment, private val uri: Uri) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            fragment.loadSdcardApk(uri)
        }
    }

    /**
     * Does nothing when invoked.
     */
    class EmptyCallback : () -> Unit {
        override fun invoke() {

        }
    }
}
